/*
 * Walks one FHIR R5 conformance resource and reports each canonical reference it depends on to an
 * IDependencyCollector, tagged with an IDependency.Origin that says where the reference was found.
 * visit dispatches by resource type. StructureDefinitions descend into every differential and
 * snapshot element, whose bindings and type references become dependencies. ValueSets yield their
 * compose systems and value sets, and CodeSystems yield their supplements. Parts the walk does not
 * interpret are logged as warnings instead of failing.
 */
package de.dranorel.accessors.dependencies;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;

import de.dranorel.fhir.dependencies.DependencyException;
import de.dranorel.fhir.dependencies.IDependency;
import de.dranorel.fhir.dependencies.IDependencyCollector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r5.model.CanonicalType;
import org.hl7.fhir.r5.model.CodeSystem;
import org.hl7.fhir.r5.model.ElementDefinition;
import org.hl7.fhir.r5.model.Enumerations;
import org.hl7.fhir.r5.model.StructureDefinition;
import org.hl7.fhir.r5.model.ValueSet;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds no per-walk state, so one instance can be reused across resources; results go only to the
 * collector passed into each call.
 */
class DependencyResourceVisitorR5 implements IDependencyResourceVisitor {
    
    private static final XLogger logger = XLoggerFactory.getXLogger(DependencyResourceVisitorR5.class);
    
    public DependencyResourceVisitorR5() {}
    
    /**
     * Dispatches with a pattern switch, so a null resource throws NullPointerException after the
     * entry log. An unsupported resource type only logs a warning and leaves the collector
     * untouched, so the caller gets no signal that it was skipped.
     */
    @Override
    public void visit(IBaseResource resource, IDependencyCollector collector) throws DependencyException {
        logger.entry(resource);
        
        //based on the base resource use specific visit(SubClass, collector) methods to collect it's content
        switch (resource) {
            case StructureDefinition structureDefinition -> visitStructureDefinition(structureDefinition, collector);
            case ValueSet vs -> visitValueSet(vs, collector);
            case CodeSystem codeSystem -> visitCodeSystem(codeSystem, collector);
            default -> logger.warn("Unknown resource implementation {} is not checked for dependencies", resource.getClass().getCanonicalName());
        }
        
        logger.exit();
    }
    
    /**
     * Collects the base definition first, then visits the differential elements, then the snapshot
     * elements. An element present in both lists is visited twice, so the collector may receive
     * the same reference more than once. The location prefix carries the resource id into every
     * log message, e.g. StructureDefinition[abc].differential, and a missing id prints as null. A
     * DependencyException from the collector stops the walk at that point.
     */
    private void visitStructureDefinition(StructureDefinition structureDefinition, IDependencyCollector collector) throws DependencyException {
        logger.entry(structureDefinition);
        
        //process base elements
        if (structureDefinition.hasBaseDefinition()) {
            logger.debug("Found dependency: base type {}", structureDefinition.getBaseDefinition());
            collector.collect(structureDefinition.getBaseDefinition(), IDependency.Origin.BASE_DEFINITION);
        }
        
        // Context invariants are not parsed for references; their presence is only reported as a
        // possible gap.
        if (structureDefinition.hasContextInvariant()) {
            logger.warn("Unchecked structure property ContextInvariant = {}, dependency graph may be incomplete", structureDefinition.getContextInvariant());
        }
        
        //process definition elements
        if (structureDefinition.hasDifferential()) {
            String location = String.format("StructureDefinition[%s].differential", structureDefinition.getId());
            
            for (ElementDefinition differentialElement : structureDefinition.getDifferential().getElement()) {
                visitElementDefinition(differentialElement, collector, location);
            }
        }
        
        if (structureDefinition.hasSnapshot()) {
            String location = String.format("StructureDefinition[%s].snapshot", structureDefinition.getId());
            
            for (ElementDefinition snapshotElement : structureDefinition.getSnapshot().getElement()) {
                visitElementDefinition(snapshotElement, collector, location);
            }
        }
        
        logger.exit();
    }
    
    private void visitElementDefinition(ElementDefinition elementDefinition, IDependencyCollector collector, String parentLocation) throws DependencyException {
        logger.entry(elementDefinition.getName());
        
        // Builds the per-element location, e.g.
        // StructureDefinition[abc].snapshot/ElementDefinition[Patient.name], which is used only in
        // log and error messages.
        String location = String.format("%s/ElementDefinition[%s]", parentLocation, elementDefinition.getId());
        
        //process binding elements
        if (elementDefinition.hasBinding()) {
            ElementDefinition.ElementDefinitionBindingComponent binding = elementDefinition.getBinding();
            // A missing strength is mapped to the NULL constant so that the switch always gets a
            // non-null value, since switching on a null enum would throw NullPointerException.
            Enumerations.BindingStrength strength = binding.hasStrength() ? binding.getStrength() : Enumerations.BindingStrength.NULL;
            
            switch (strength) {
                case NULL:
                    logger.warn("{}.binding.strength is not set, ignoring binding", location);
                    
                    break;
                case EXAMPLE:
                    logger.debug("Ignoring example binding of {}.binding", location);
                    
                    break;
                // The break sits inside the if. A required, extensible or preferred binding that
                // has a ValueSet is collected and stops here, while one without a ValueSet drops
                // into default.
                case REQUIRED, EXTENSIBLE, PREFERRED:
                    if (binding.hasValueSet()) {
                        String valueSet = binding.getValueSet();
                        
                        logger.debug("Found dependency: {}.binding ValueSet {}", location, valueSet);
                        collector.collect(valueSet, IDependency.Origin.BINDING_VALUE_SET);
                        
                        break;
                    }
                    //without a ValueSet, fall through to the warning below
                    
                default:
                    logger.warn("Unchecked {}.binding with strength {} without ValueSet, dependency graph may be incomplete", location, strength);
                    
                    break;
            }
        }
        
        //process code element
        if (elementDefinition.hasCode()) {
            // Element codes are never turned into dependencies; their presence is only logged.
            logger.warn("Unchecked {}.Code = {}, dependency graph may be incomplete", location, elementDefinition.getCode());
        }
        
        //process type elements
        if (elementDefinition.hasType()) {
            // Each type entry can yield three kinds of dependency, each with its own Origin: its
            // code, each profile and each targetProfile. A missing code only logs a warning, and
            // that entry's profiles are still processed.
            for (ElementDefinition.TypeRefComponent typeRefComponent : elementDefinition.getType()) {
                if (!typeRefComponent.hasCode()) {
                    logger.warn("ElementDefinition {} does not have a type.code set.", elementDefinition.getId());
                } else {
                    visitElementDefinitionType(typeRefComponent.getCode(), location, "type.code", IDependency.Origin.TYPE_CODE, collector);
                }
                for (CanonicalType profile : typeRefComponent.getProfile()) {
                    visitElementDefinitionType(profile.getValue(), location, "type.profile", IDependency.Origin.TYPE_PROFILE, collector);
                }
                for (CanonicalType targetProfile : typeRefComponent.getTargetProfile()) {
                    visitElementDefinitionType(targetProfile.getValue(), location, "type.targetProfile", IDependency.Origin.TYPE_TARGET_PROFILE, collector);
                }
            }
        }
        
        logger.exit();
    }
    
    /**
     * Primitive and FHIRPath system types are filtered on the raw string before any URI handling,
     * so, for example, string is dropped while Quantity becomes an absolute StructureDefinition
     * URI. A malformed reference is wrapped in a DependencyException that names the value and
     * location, logged by logger.throwing, and thrown.
     */
    private void visitElementDefinitionType(String type, String location, String subAttribute, IDependency.Origin origin, IDependencyCollector collector) throws DependencyException {
        logger.entry(type, location, subAttribute, origin);
        
        if (ignoredTypesSupplier.get().contains(type)) {
            logger.debug("Ignored {}.{} because of type {}", location, subAttribute, type);
        } else {
            try {
                String typeURI = makeAbsoluteTypeReference(type);
                
                logger.debug("Found dependency: {}.{} = {}", location, subAttribute, typeURI);
                collector.collect(typeURI, origin);
            } catch (URISyntaxException e) {
                throw logger.throwing(new DependencyException(String.format("Invalid URI %s in %s.%s", type, location, subAttribute), e));
            }
        }
        
        logger.exit();
    }
    
    /**
     * Includes are walked before excludes, and both use the same collector origins, so an excluded
     * system or value set still counts as a dependency. A ValueSet without compose yields nothing.
     */
    private void visitValueSet(ValueSet valueSet, IDependencyCollector collector) throws DependencyException {
        logger.entry(valueSet);
        
        if (valueSet.hasCompose()) {
            ValueSet.ValueSetComposeComponent valueSetCompose = valueSet.getCompose();
            
            //visit includes
            if (valueSetCompose.hasInclude()) {
                visitValueSetComponents(collector, valueSetCompose.getInclude(), "include");
            }
            
            //visit excludes
            if (valueSetCompose.hasExclude()) {
                visitValueSetComponents(collector, valueSetCompose.getExclude(), "exclude");
            }
        }
        
        logger.exit();
    }
    
    /**
     * Reports each component's system and every canonical in its valueSet list, and one component
     * can contribute both. mode only changes the log text.
     */
    private void visitValueSetComponents(IDependencyCollector collector, List<ValueSet.ConceptSetComponent> components, String mode) throws DependencyException {
        for (ValueSet.ConceptSetComponent component : components) {
            if (component.hasSystem()) {
                logger.debug("Found dependency: ValueSet.compose.{}.system {}", mode, component.getSystem());
                collector.collect(component.getSystem(), IDependency.Origin.COMPOSE_CODE_SYSTEM);
            }
            
            if (component.hasValueSet()) {
                for (CanonicalType vs : component.getValueSet()) {
                    logger.debug("Found dependency: ValueSet.compose.{}.valueSet{}", mode, vs.getValue());
                    collector.collect(vs.getValue(), IDependency.Origin.COMPOSE_VALUE_SET);
                }
            }
        }
    }
    
    /**
     * Only the supplements canonical is read; a CodeSystem without it adds no dependencies.
     */
    private void visitCodeSystem(CodeSystem codeSystem, IDependencyCollector collector) throws DependencyException {
        logger.entry(codeSystem);
        
        if (codeSystem.hasSupplements()) {
            String supplements = codeSystem.getSupplements();
            logger.debug("Found dependency: CodeSystem.valueSet = {}", supplements);
            collector.collect(supplements, IDependency.Origin.CODE_SYSTEM_SUPPLEMENTS);
        }
        
        logger.exit();
    }
    
    /**
     * Prefixes a relative reference with the core StructureDefinition base URL and keeps absolute
     * ones as they are. For Quantity the URI has no scheme, so the result is the base URL followed
     * by Quantity. For an absolute reference ending in |x, uriPart stops before the bar and is
     * already absolute, so the result is uriPart with |x appended back, which equals the input.
     */
    private String makeAbsoluteTypeReference(String typeReference) throws URISyntaxException {
        logger.entry(typeReference);
        // Throws URISyntaxException for malformed input such as a string containing spaces. A
        // version after a vertical bar is not part of the URI and is kept as it is.
        String uriPart = typeReference.split("\\|", 2)[0];
        URI typeCodeURI = new URI(uriPart); //use URI for the base check
        
        // A URI without a scheme is treated as a core type name, and the prefixed string is parsed
        // again, which can also throw.
        if (!typeCodeURI.isAbsolute()) {
            typeCodeURI = new URI("http://hl7.org/fhir/StructureDefinition/" + uriPart);
        }
        
        return logger.exit(typeCodeURI + typeReference.substring(uriPart.length()));
    }
    
    /**
     * Built lazily on first use and then reused for this visitor's lifetime. Entries are matched
     * against the raw, unprefixed type string, so core primitives appear by bare name while
     * FHIRPath system types appear as full URIs.
     */
    private final Supplier<ImmutableSet<String>> ignoredTypesSupplier = Suppliers.memoize(
        () -> ImmutableSet.of(
            //FHIR Primitive Data Types
            "boolean",
            "integer",
            "string",
            "decimal",
            "uri",
            "url",
            "canonical",
            "base64Binary",
            "instant",
            "date",
            "dateTime",
            "time",
            "code",
            "oid",
            "id",
            "markdown",
            "unsignedInt",
            "positiveInt",
            "uuid",
            //FHIRPath system types
            "http://hl7.org/fhirpath/System.Boolean",
            "http://hl7.org/fhirpath/System.String",
            "http://hl7.org/fhirpath/System.Integer",
            "http://hl7.org/fhirpath/System.Long",
            "http://hl7.org/fhirpath/System.Decimal",
            "http://hl7.org/fhirpath/System.Date",
            "http://hl7.org/fhirpath/System.DateTime",
            "http://hl7.org/fhirpath/System.Time"
        )
    );
    
}
