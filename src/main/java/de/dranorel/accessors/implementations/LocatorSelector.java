/*
 * Presents a single IFrameworkTypeLocator that forwards every call to a locator chosen from the
 * context provider's FHIR version. The delegate is created on the first call to any method and
 * reused afterwards. The FHIR version must therefore be set in the context provider by the time
 * the selector is first used, not merely when it is injected.
 */
package de.dranorel.accessors.implementations;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableCollection;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.UnsupportedFHIRVersionException;
import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.PrimitiveDatatype;
import de.dranorel.process.IContextProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Dynamically selects the version-specific locator implementation
 */
@Named
@EqualsAndHashCode
public class LocatorSelector implements IFrameworkTypeLocator {
	private static final XLogger logger = XLoggerFactory.getXLogger(LocatorSelector.class);

	/**
	 * The lambda below reads the provider through this getter because a blank final field may not
	 * be read by simple name in an initializer before it is assigned. By the time the lambda runs,
	 * the constructor has set it.
	 */
	@Getter(value = AccessLevel.PRIVATE)
	private final IContextProvider contextProvider;

	/**
	 * Guava's memoize runs this lambda on the first get() and returns the same locator afterwards,
	 * also across threads.
	 */
	private final Supplier<IFrameworkTypeLocator> locatorSupplier = Suppliers.memoize(() -> {
		logger.entry();

		// Throws NoSuchElementException if the context provider has no FHIR version yet.
		final var fhirVersion = getContextProvider().getFhirVersion().orElseThrow();

		// R4 is the only supported version; any other throws UnsupportedFHIRVersionException to
		// whichever caller triggered creation.
		switch (fhirVersion) {
			case R4:
				final var result = new FrameworkTypeLocatorR4(getContextProvider());

				return logger.exit(result);
			default:
				throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
		}
	});

	@Inject
	public LocatorSelector(IContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public Optional<TypeName> determineType(URI resourceURI) {
		// Each method forwards unchanged to the memoized delegate, so any of them may be the call
		// that triggers version selection and its exceptions.
		return locatorSupplier.get().determineType(resourceURI);
	}

	@Override
	public ImmutableCollection<IMappedType> determineModelTypes(IElementDefinitionAccessor element) throws TypeLocatorException {
		return locatorSupplier.get().determineModelTypes(element);
	}

	@Override
	public ImmutableCollection<IMappedType> determineModelTypes(IElementDefinitionAccessor element, Function<URI, Optional<TypeName>> preferredTypeMapper) throws TypeLocatorException {
		return locatorSupplier.get().determineModelTypes(element, preferredTypeMapper);
	}

	@Override
	public TypeName getPrimitiveType(PrimitiveDatatype type) {
		return locatorSupplier.get().getPrimitiveType(type);
	}

	@Override
	public TypeName getConfigurationType() {
		return locatorSupplier.get().getConfigurationType();
	}

	@Override
	public TypeName getBackboneElementType() {
		return locatorSupplier.get().getBackboneElementType();
	}

	@Override
	public TypeName getExtensionType() {
		return locatorSupplier.get().getExtensionType();
	}

	@Override
	public TypeName getBaseType() {
		return locatorSupplier.get().getBaseType();
	}

	@Override
	public TypeName getGenericType() {
		return locatorSupplier.get().getGenericType();
	}

	@Override
	public TypeName getCodingType() {
		return locatorSupplier.get().getCodingType();
	}

	@Override
	public TypeName getPropertyType() {
		return locatorSupplier.get().getPropertyType();
	}

	@Override
	public boolean isDerivedFromPrimitiveType(TypeName type) {
		return locatorSupplier.get().isDerivedFromPrimitiveType(type);
	}

	@Override
	public Optional<String> getBaseCastingMethod(TypeName targetType) {
		return locatorSupplier.get().getBaseCastingMethod(targetType);
	}

	@Override
	public URI makeAbsoluteStructureDefinitionReference(String reference) throws URISyntaxException {
		return locatorSupplier.get().makeAbsoluteStructureDefinitionReference(reference);
	}

	@Override
	public URI makeAbsoluteValueSetReference(String reference) throws URISyntaxException {
		return locatorSupplier.get().makeAbsoluteValueSetReference(reference);
	}

	@Override
	public Optional<TypeName> determinePrimitiveType(TypeName frameworkType) {
		return locatorSupplier.get().determinePrimitiveType(frameworkType);
	}
}
