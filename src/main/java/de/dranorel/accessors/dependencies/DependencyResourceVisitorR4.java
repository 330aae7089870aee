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
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.ElementDefinition;
import org.hl7.fhir.r4.model.Enumerations;
import org.hl7.fhir.r4.model.StructureDefinition;
import org.hl7.fhir.r4.model.ValueSet;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Reports the references held by R4 StructureDefinition, ValueSet and CodeSystem resources to the
 * collector, each tagged with an Origin that says where it was found. Any other resource type is
 * accepted but yields no dependencies. Only element type references are made absolute. Every other
 * reference is passed on exactly as written.
 */
class DependencyResourceVisitorR4 implements IDependencyResourceVisitor {
    private static final XLogger logger = XLoggerFactory.getXLogger(DependencyResourceVisitorR4.class);

    /**
     * Creates a new instance of the {@link DependencyResourceVisitorR4}.
     */
    public DependencyResourceVisitorR4() {
    }

    @Override
    public void visit(
            final IBaseResource resource,
            final IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(resource);
        // This is a pattern switch with no null case, so a null resource throws
        // NullPointerException. The three cases are unrelated classes, so their order does not
        // matter. Any other type reaches default, which only logs and does not fail the visit.
        switch (resource) {
            case StructureDefinition structureDefinition -> visitStructureDefinition(
                    structureDefinition,
                    collector
            );
            case ValueSet valueSet -> visitValueSet(valueSet, collector);
            case CodeSystem codeSystem -> visitCodeSystem(codeSystem, collector);
            default -> logger.warn(
                    "Unknown resource implementation {} is not checked for dependencies",
                    resource.getClass().getCanonicalName()
            );
        }
        logger.exit();
    }

    /**
     * Performs a dependency analysis for a StructureDefinition. This considers the differential,
     * snapshot and baseDefinition properties of the StructureDefinition.
     * <em>Does not consider the contextInvariant property.</em>
     *
     * @param structureDefinition StructureDefinition to analyze
     * @param collector           Dependency Collector for the resource.
     * @throws DependencyException Thrown if the StructureDefinition can not be parsed to obtain the
     *                             dependencies.
     */
    private void visitStructureDefinition(
            final StructureDefinition structureDefinition,
            final IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(structureDefinition);
        // visit baseDefinition
        if (structureDefinition.hasBaseDefinition()) {
            logger.debug("Found dependency: base type {}", structureDefinition.getBaseDefinition());
            // The base definition skips both the ignore list and makeAbsoluteTypeReference. A
            // relative value reaches the collector as written.
            collector.collect(
                    structureDefinition.getBaseDefinition(),
                    IDependency.Origin.BASE_DEFINITION
            );
        }
        // visit contextInvariant
        if (structureDefinition.hasContextInvariant()) {
            // Only reported, never parsed. References inside these expressions are not collected.
            logger.warn(
                    "Unchecked structure property ContextInvariant = {}, dependency graph may be incomplete",
                    structureDefinition.getContextInvariant()
            );
        }
        // differential
        if (structureDefinition.hasDifferential()) {
            // If the id is unset, String.format writes "null", giving e.g.
            // "StructureDefinition[null].differential". The location only labels log and exception
            // messages.
            final String location = String.format(
                    "StructureDefinition[%s].differential",
                    structureDefinition.getId()
            );
            for (final ElementDefinition differentialElement : structureDefinition
                    .getDifferential()
                    .getElement()) {
                visitElementDefinition(
                        differentialElement,
                        collector,
                        location
                );
            }
        }
        // snapshot
        if (structureDefinition.hasSnapshot()) {
            // The snapshot is walked as well as the differential. An element present in both
            // reports its references twice, so the collector receives duplicates.
            final String location = String.format(
                    "StructureDefinition[%s].snapshot",
                    structureDefinition.getId()
            );
            for (final ElementDefinition snapshotElement : structureDefinition
                    .getSnapshot()
                    .getElement()) {
                visitElementDefinition(
                        snapshotElement,
                        collector,
                        location
                );
            }
        }
        logger.exit();
    }

    /**
     * Performs a dependency analysis for the ElementDefinition. This considers the following attributes of the
     * ElementDefinition:
     * <ul>
     * <li>type</li>
     * <li>code</li>
     * <li>binding</li>
     * </ul>
     *
     * @param elementDefinition ElementDefinition to analyze
     * @param collector         DependencyCollector for the resource
     * @param parentLocation    Parent hierarchy of the ElementDefinition, used to construct the location of the
     *                          ElementDefinition.
     * @throws DependencyException DependencyException Thrown if the ElementDefinition can not be parsed to obtain the
     *                             dependencies.
     */
    private void visitElementDefinition(
            ElementDefinition elementDefinition,
            IDependencyCollector collector,
            String parentLocation
    ) throws
                                            DependencyException {
        // Only the name is logged here. The location below uses the id instead.
        logger.entry(elementDefinition.getName());
        String location =
                String.format(
                        "%s/ElementDefinition[%s]",
                        parentLocation,
                        elementDefinition.getId()
                );
        // binding
        if (elementDefinition.hasBinding()) {
            visitElementDefinitionBinding(elementDefinition, collector, location);
        }

        // code
        if (elementDefinition.hasCode()) {
            logger.warn(
                    "Unchecked {}.Code = {}, dependency graph may be incomplete",
                    location,
                    elementDefinition.getCode()
            );
        }

        // type
        if (elementDefinition.hasType()) {
            // Each type entry can yield up to three kinds of reference: code, profile and
            // targetProfile.
            visitElementDefinitionType(elementDefinition, collector, location);
        }
        logger.exit();
    }

    /**
     * Visit the binding attribute of the elementDefinition to collect dependencies.
     *
     * @param elementDefinition ElementDefinition to examine
     * @param collector         Dependency Collector to report any found dependencies to
     * @param location          Hierarchical location of the ElementDefinition
     * @throws DependencyException Thrown if the ElementDefinition can not be parsed to obtain the
     *                             dependencies.
     */
    public void visitElementDefinitionBinding(
            ElementDefinition elementDefinition,
            IDependencyCollector collector,
            String location
    ) throws
                                             DependencyException {
        logger.entry(elementDefinition);
        final ElementDefinition.ElementDefinitionBindingComponent binding = elementDefinition.getBinding();
        // A missing strength is mapped to the NULL constant so that the switch never receives
        // null. Switching on a null enum would throw NullPointerException.
        final Enumerations.BindingStrength strength =
                binding.hasStrength()
                ?
                binding.getStrength()
                :
                Enumerations.BindingStrength.NULL;
        switch (strength) {
            case NULL -> logger.warn("{}.binding.strength is not set, ignoring binding", location);
            // Example bindings are skipped. Every other strength, including required, extensible
            // and preferred, falls to default.
            case EXAMPLE -> logger.debug("Ignoring example binding of {}.binding", location);
            default -> {
                if (binding.hasValueSet()) {
                    final String valueSet = binding.getValueSet();
                    logger.debug("Found dependency: {}.binding ValueSet {}", location, valueSet);
                    // The value set canonical is collected as written. It is neither made absolute
                    // nor checked against the ignore list.
                    collector.collect(
                            valueSet,
                            IDependency.Origin.BINDING_VALUE_SET
                    );
                } else {
                    // A bound strength without a value set has nothing to collect, so this branch
                    // only logs.
                    logger.warn(
                            "Unchecked {}.binding with strength {} without ValueSet, dependency graph may be incomplete",
                            location,
                            strength
                    );
                }
            }
        }
        logger.exit();
    }

    /**
     * Visit the type attribute of the elementDefinition to collect dependencies.
     *
     * @param elementDefinition ElementDefinition to examine
     * @param collector         Dependency Collector to report any found dependencies to
     * @param location          Hierarchical location of the ElementDefinition
     * @throws DependencyException Thrown if the ElementDefinition can not be parsed to obtain the
     *                             dependencies.
     */
    public void visitElementDefinitionType(
            ElementDefinition elementDefinition,
            IDependencyCollector collector,
            String location
    ) throws
                                            DependencyException {
        logger.entry(elementDefinition);
        for (ElementDefinition.TypeRefComponent typeRefComponent : elementDefinition.getType()) {
            // A missing code only logs. The profiles and target profiles of the same entry are
            // still visited.
            if (!typeRefComponent.hasCode()) {
                logger.warn(
                        "ElementDefinition {} does not have a type.code set.",
                        elementDefinition.getId()
                );
            } else {
                visitElementDefinitionType(
                        typeRefComponent.getCode(),
                        location,
                        "type.code",
                        IDependency.Origin.TYPE_CODE,
                        collector
                );
            }
            // handle type profile
            for (final CanonicalType profile : typeRefComponent.getProfile()) {
                // Each profile on the entry is collected separately, after the code.
                visitElementDefinitionType(
                        profile.getValue(),
                        location,
                        "type.profile",
                        IDependency.Origin.TYPE_PROFILE,
                        collector
                );
            }
            // handle type targetProfile
            for (final CanonicalType targetProfile : typeRefComponent.getTargetProfile()) {
                visitElementDefinitionType(
                        targetProfile.getValue(),
                        location,
                        "type.targetProfile",
                        IDependency.Origin.TYPE_TARGET_PROFILE,
                        collector
                );
            }
        }
        logger.exit();
    }

    private void visitElementDefinitionType(
            String type,
            String location,
            String subAttribute,
            IDependency.Origin origin,
            IDependencyCollector collector
    ) throws
                                                              DependencyException {
        logger.entry(
                type,
                location,
                subAttribute,
                origin
        );
        if (ignoredTypesSupplier.get().contains(type)) {
            logger.debug(
                    "Ignored {}.{} because of type {}",
                    location,
                    subAttribute,
                    type
            );
        } else {
            try {
                final String typeURI = makeAbsoluteTypeReference(type);
                logger.debug(
                        "Found dependency: {}.{} = {}",
                        location,
                        subAttribute,
                        typeURI
                );
                collector.collect(typeURI, origin);
            } catch (final URISyntaxException e) {
                // throwing logs the exception and returns it, so it can be thrown in one
                // statement. The first malformed reference aborts the whole visit. Anything
                // collected before it stays with the collector.
                throw logger.throwing(new DependencyException(
                        String.format(
                                "Invalid URI %s in %s.%s",
                                type,
                                location,
                                subAttribute
                        ),
                        e
                ));
            }
        }
        logger.exit();
    }

    /**
     * Visits a ValueSet for possible dependencies.
     * Possible dependencies of a ValueSet are either a compose.include or a compose.exclude attribute with either a
     * system or a valueSet sub-attribute. Collected dependencies are added to the collector
     *
     * @param valueSet  ValueSet to check
     * @param collector Dependency Collector for the ValueSet
     * @throws DependencyException Thrown if the ValueSet can not be parsed to obtain the dependencies.
     */
    private void visitValueSet(ValueSet valueSet, IDependencyCollector collector) throws DependencyException {
        logger.entry(valueSet);
        if (valueSet.hasCompose()) {
            // A ValueSet without compose has no references to collect.
            visitValueSetCompose(valueSet, collector);
        }
        logger.exit();
    }

    /**
     * Visit the compose attribute of the ValueSet to collect dependencies.
     * Calls {@link #visitValueSetComponents(IDependencyCollector, List, String)} To visit the Components.
     * {@link #visitValueSetComponents(IDependencyCollector, List, String)} is not visible outside the class.
     *
     * @param valueSet  ValueSet to analyze.
     * @param collector Dependency Collector of the ValueSet.
     * @throws DependencyException Thrown if the ValueSet can not be parsed to obtain the dependencies.
     */
    public void visitValueSetCompose(
            ValueSet valueSet,
            IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(valueSet);
        // This relies on its callers to check hasCompose first. The method itself does no such
        // check.
        final ValueSet.ValueSetComposeComponent valueSetCompose = valueSet.getCompose();
        if (valueSetCompose.hasInclude()) {
            visitValueSetComponents(
                    collector,
                    valueSetCompose.getInclude(),
                    "include"
            );
        }
        // Excludes are collected just like includes, with the same Origin values. The mode only
        // changes the log text.
        if (valueSetCompose.hasExclude()) {
            visitValueSetComponents(
                    collector,
                    valueSetCompose.getExclude(),
                    "exclude"
            );
        }
        logger.exit();
    }

    /**
     * Visit each component of the list and handle any found dependencies.
     *
     * @param collector  Dependency Collector of the ValueSet.
     * @param components List of Components to visit
     * @param mode       "include" or "exclude" - For log messages.
     * @throws DependencyException Thrown if the ValueSet can not be parsed to obtain the dependencies.
     */
    private void visitValueSetComponents(
            final IDependencyCollector collector,
            final List<ValueSet.ConceptSetComponent> components,
            final String mode
    ) throws DependencyException {
        for (final ValueSet.ConceptSetComponent component : components) {
            // System and valueSet are checked independently. A component with both reports both,
            // and a component with neither reports nothing.
            if (component.hasSystem()) {
                logger.debug(
                        "Found dependency: ValueSet.compose.{}.system {}",
                        mode,
                        component.getSystem()
                );
                collector.collect(
                        component.getSystem(),
                        IDependency.Origin.COMPOSE_CODE_SYSTEM
                );
            }
            if (component.hasValueSet()) {
                for (final CanonicalType vs : component.getValueSet()) {
                    logger.debug(
                            "Found dependency: ValueSet.compose.{}.valueSet{}",
                            mode,
                            vs.getValue()
                    );
                    // Value set canonicals are collected as written, without normalisation.
                    collector.collect(
                            vs.getValue(),
                            IDependency.Origin.COMPOSE_VALUE_SET
                    );
                }
            }
        }
    }

    /**
     * Visit the codeSystem to get any dependencies. For CodeSystems this is just the supplements
     * attribute.
     *
     * @param codeSystem CodeSystem to visit
     * @param collector  Dependency Collector of the CodeSystem
     */
    private void visitCodeSystem(
            CodeSystem codeSystem,
            IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(codeSystem);
        if (codeSystem.hasSupplements()) {
            final String supplements = codeSystem.getSupplements();
            logger.debug("Found dependency: CodeSystem.valueSet = {}", supplements);
            // The supplemented code system is collected as written.
            collector.collect(
                    supplements,
                    IDependency.Origin.CODE_SYSTEM_SUPPLEMENTS
            );
        }
        logger.exit();
    }

    // Helpers
    private String makeAbsoluteTypeReference(String typeReference) throws URISyntaxException {
        logger.entry(typeReference);
        // Throws URISyntaxException for text that is not a valid URI, for example one containing a
        // space. isAbsolute is true only when a scheme is present. A version after a vertical bar
        // is not part of the URI and is kept as it is.
        final String uriPart = typeReference.split("\\|", 2)[0];
        URI typeCodeURI = new URI(uriPart);
        if (!typeCodeURI.isAbsolute()) {
            typeCodeURI = new URI("http://hl7.org/fhir/StructureDefinition/" + uriPart);
        }
        return logger.exit(typeCodeURI + typeReference.substring(uriPart.length()));
    }

    /**
     * Set of types to be ignored during type collection.
     */
    private final Supplier<ImmutableSet<String>> ignoredTypesSupplier =
            Suppliers.memoize(
                    () -> ImmutableSet.of(
                            // FHIR primitive types and System types
                            "boolean",
                            "integer",
                            "string",
                            "decimal",
                            "uri",
                            "url", // url = uri with pattern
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
                            // FHIRPath System type names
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
