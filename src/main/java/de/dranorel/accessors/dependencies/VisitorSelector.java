/*
 * Picks the FHIR-version-specific dependency visitor and forwards each visit call to it. The
 * version is read from the injected context provider only on the first visit. The chosen visitor
 * is then kept for the life of this selector, so later changes to the provider's version are not
 * picked up.
 */
package de.dranorel.accessors.dependencies;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.dranorel.accessors.UnsupportedFHIRVersionException;
import de.dranorel.fhir.dependencies.DependencyException;
import de.dranorel.fhir.dependencies.IDependencyCollector;
import de.dranorel.process.IContextProvider;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@EqualsAndHashCode
@Named
public final class VisitorSelector implements IDependencyResourceVisitor {
    
    private static final XLogger logger = XLoggerFactory.getXLogger(VisitorSelector.class);
    
    @Getter(AccessLevel.PRIVATE)
    private final IContextProvider contextProvider;
    private final Supplier<IDependencyResourceVisitor> visitorSupplier = Suppliers.memoize(() -> {
        logger.entry();
        
        // An empty version Optional makes orElseThrow throw NoSuchElementException, and versions
        // other than R4, R4B and R5 throw UnsupportedFHIRVersionException. Either exception
        // surfaces from the first visit call, not from construction.
        final FhirVersionEnum fhirVersion = getContextProvider().getFhirVersion().orElseThrow();
        final IDependencyResourceVisitor result;
        
        switch (fhirVersion) {
            case R4 -> result = new DependencyResourceVisitorR4();
            case R4B -> result = new DependencyResourceVisitorR4B();
            case R5 -> result = new DependencyResourceVisitorR5();
            default -> throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
        }
        
        return logger.exit(result);
    });
    
    @Inject
    public VisitorSelector(IContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }
    
    @Override
    public void visit(IBaseResource resource, IDependencyCollector collector) throws DependencyException {
        logger.entry(resource);
        visitorSupplier.get().visit(resource, collector);
        logger.exit();
    }

}
