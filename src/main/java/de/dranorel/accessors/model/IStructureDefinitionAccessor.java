package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR structure definition.
 */
public interface IStructureDefinitionAccessor extends IMetadataResourceAccessor {
    /**
     * A natural language name identifying the structure definition. This name should be usable as an identifier for the module by
     * machine processing applications such as code generation.
     *
     * @return The {@code name} field of the {@code StructureDefinition} resource.
     */
    Optional<String> getName();

    /**
     * The uri that identifies the structure definition.
     *
     * @return The {@code url} field of the {@code StructureDefinition} resource.
     */
    Optional<String> getUrl();

    /**
     * A free text natural language description of the use of this structure - reason for definition, conditions of use, etc. A
     * system may have multiple uses, and regardless of the use, the free text description should be sufficient for a person to be
     * able to understand what this structure means.
     *
     * @return The {@code description} field of the {@code StructureDefinition} resource.
     */
    Optional<String> getDescription();

    /**
     * The type this structure describes.
     *
     * @return The {@code type} field of the {@code StructureDefinition} resource.
     */
    Optional<String> getType();

    /**
     * An absolute URL that specifies a structure definition either inheriting from (in the case of type = specialization) or
     * further constraining (in the case of type = constraint) another structure definition.
     *
     * @return The {@code baseDefinition} field of the {@code StructureDefinition} resource.
     */
    Optional<String> getBaseDefinition();

    /**
     * A snapshot view is expressed in a standalone form that can be used and interpreted without considering the base structure
     * definition.
     *
     * @return The {@code snapshot} field of the {@code StructureDefinition} resource.
     */
    Optional<IStructureDefinitionSnapshotComponentAccessor> getSnapshot();

    /**
     * A differential view is expressed relative to the base structure definition.
     *
     * @return The {@code differential} field of the {@code StructureDefinition} resource.
     */
    Optional<IStructureDefinitionDifferentialComponentAccessor> getDifferential();

    /**
     * The extensions of this structure definition.
     *
     * @return The {@code extension} field of the {@code StructureDefinition} resource.
     */
    ImmutableList<IExtensionAccessor> getExtensions();

    /**
     * The modifier extensions of this structure definition.
     *
     * @return The {@code modifierExtension} field of the {@code StructureDefinition} resource.
     */
    ImmutableList<IExtensionAccessor> getModifierExtensions();

}
