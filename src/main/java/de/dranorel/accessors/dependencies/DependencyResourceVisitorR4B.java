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
import org.hl7.fhir.r4b.model.CanonicalType;
import org.hl7.fhir.r4b.model.CodeSystem;
import org.hl7.fhir.r4b.model.ElementDefinition;
import org.hl7.fhir.r4b.model.Enumerations;
import org.hl7.fhir.r4b.model.StructureDefinition;
import org.hl7.fhir.r4b.model.ValueSet;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Reports the references held by R4B StructureDefinition, ValueSet and CodeSystem resources to the
 * collector, each tagged with an Origin that says where it was found. Other resource types yield
 * nothing. Only element type references are made absolute.
 */
class DependencyResourceVisitorR4B implements IDependencyResourceVisitor {
    private static final XLogger logger = XLoggerFactory.getXLogger(DependencyResourceVisitorR4B.class);

    /**
     * Creates a new instance of the {@link DependencyResourceVisitorR4B}.
     */
    public DependencyResourceVisitorR4B() {
    }

    @Override
    public void visit(
            final IBaseResource resource,
            final IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(resource);
        // A null resource throws NullPointerException here, because there is no null case. Unknown
        // types reach default and are only logged.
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
            // The base definition is passed on unchanged, even when it is relative.
            collector.collect(
                    structureDefinition.getBaseDefinition(),
                    IDependency.Origin.BASE_DEFINITION
            );
        }
        // visit contextInvariant
        if (structureDefinition.hasContextInvariant()) {
            // The expressions are only reported. Dependencies inside them are not collected.
            logger.warn(
                    "Unchecked structure property ContextInvariant = {}, dependency graph may be incomplete",
                    structureDefinition.getContextInvariant()
            );
        }
        // differential
        if (structureDefinition.hasDifferential()) {
            // An unset id prints as "null" in this label. The label is only used in messages.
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
            // Both the differential and the snapshot are walked, so the same reference can be
            // collected twice.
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
            final ElementDefinition elementDefinition,
            final IDependencyCollector collector,
            final String parentLocation
    ) throws DependencyException {
        logger.entry(elementDefinition.getName());
        final String location =
                String.format(
                        "%s/ElementDefinition[%s]",
                        parentLocation,
                        elementDefinition.getId()
                );
        // binding
        if (elementDefinition.hasBinding()) {
            final ElementDefinition.ElementDefinitionBindingComponent binding = elementDefinition.getBinding();
            // NULL stands in for a missing strength so the switch never sees null.
            final Enumerations.BindingStrength strength =
                    binding.hasStrength()
                    ?
                    binding.getStrength()
                    :
                    Enumerations.BindingStrength.NULL;
            switch (strength) {
                case NULL -> logger.warn(
                        "{}.binding.strength is not set, ignoring binding",
                        location
                );
                // Example bindings are skipped. Every other strength collects its value set, or
                // logs when there is none.
                case EXAMPLE -> logger.debug("Ignoring example binding of {}.binding", location);
                default -> {
                    if (binding.hasValueSet()) {
                        final String valueSet = binding.getValueSet();
                        logger.debug(
                                "Found dependency: {}.binding ValueSet {}",
                                location,
                                valueSet
                        );
                        // The value set canonical is collected as written, without normalisation.
                        collector.collect(
                                valueSet,
                                IDependency.Origin.BINDING_VALUE_SET
                        );
                    } else {
                        logger.warn(
                                "Unchecked {}.binding with strength {} without ValueSet, dependency graph may be incomplete",
                                location,
                                strength
                        );
                    }
                }
            }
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
            for (final ElementDefinition.TypeRefComponent typeRefComponent : elementDefinition.getType()) {
                // A missing code only logs. Profiles and target profiles are still visited.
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
        }
        logger.exit();
    }

    /**
     * The ignore list is checked against the raw value before normalisation. Only exact,
     * case-sensitive matches are skipped.
     */
    private void visitElementDefinitionType(
            final String type,
            final String location,
            final String subAttribute,
            final IDependency.Origin origin,
            final IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(
                type,
                location,
                subAttribute,
                origin
        );
        // The supplier builds the set once per instance, on the first call, and reuses it
        // afterwards.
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
                // A malformed reference aborts the whole visit. References collected earlier are
                // not withdrawn.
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
    private void visitValueSet(
            final ValueSet valueSet,
            final IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(valueSet);
        // Includes and excludes both yield dependencies.
        if (valueSet.hasCompose()) {
            final ValueSet.ValueSetComposeComponent valueSetCompose = valueSet.getCompose();
            if (valueSetCompose.hasInclude()) {
                visitValueSetComponents(
                        collector,
                        valueSetCompose.getInclude(),
                        "include"
                );
            }
            if (valueSetCompose.hasExclude()) {
                // Excluded systems and value sets are reported with the same Origin as included
                // ones.
                visitValueSetComponents(
                        collector,
                        valueSetCompose.getExclude(),
                        "exclude"
                );
            }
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
            List<ValueSet.ConceptSetComponent> components,
            String mode
    ) throws DependencyException {
        for (final ValueSet.ConceptSetComponent component : components) {
            // A component can report both a system and value sets. A component with neither
            // reports nothing.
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
            final CodeSystem codeSystem,
            final IDependencyCollector collector
    ) throws DependencyException {
        logger.entry(codeSystem);
        if (codeSystem.hasSupplements()) {
            final String supplements = codeSystem.getSupplements();
            logger.debug("Found dependency: CodeSystem.valueSet = {}", supplements);
            // The supplements canonical is collected as written.
            collector.collect(
                    supplements,
                    IDependency.Origin.CODE_SYSTEM_SUPPLEMENTS
            );
        }
        logger.exit();
    }

    // Helpers

    /**
     * Make a fhir type reference an absolute URI
     *
     * @param typeReference Type reference to make absolute, if necessary
     * @return An absolute URI
     * @throws URISyntaxException Thrown if the type is not a valid URI
     */
    private String makeAbsoluteTypeReference(final String typeReference) throws URISyntaxException {
        logger.entry(typeReference);
        // Invalid URI text throws URISyntaxException. isAbsolute is true only when a scheme is
        // present. A version after a vertical bar is not part of the URI and is kept as it is.
        final String uriPart = typeReference.split("\\|", 2)[0];
        URI typeCodeURI = new URI(uriPart);
        if (!typeCodeURI.isAbsolute()) {
            // The relative text is appended unchanged, including any path segments.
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
