package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR code system.
 */
public interface ICodeSystemAccessor extends IMetadataResourceAccessor {

    /**
     * A natural language name identifying the code system. This name should be usable as an identifier for the module by machine
     * processing applications such as code generation.
     *
     * @return The {@code name} field of the {@code CodeSystem} resource.
     */
    Optional<String> getName();

    /**
     * The uri that identifies the code system. This is used in CodeableConcept when the code system is asserted in lieu of using a
     * local id for the code system.
     *
     * @return The {@code url} field of the {@code CodeSystem} resource.
     */
    Optional<String> getUrl();

    /**
     * A free text natural language description of the use of the code system - reason for definition, conditions of use, etc. A
     * system may have multiple uses, and regardless of the use, the free text description should be sufficient for a person to be
     * able to understand what the code system means.
     *
     * @return The {@code description} field of the {@code CodeSystem} resource.
     */
    Optional<String> getDescription();

    /**
     * Concepts that are in the code system. The concept definitions are inherently hierarchical, but the definitions must be
     * consulted to determine what the meanings of the hierarchical relationships are. (current = any definition; historical =
     * original definition unchanged by later editing).
     *
     * @return The {@code concept} field of the {@code CodeSystem} resource.
     */
    ImmutableList<IConceptDefinitionComponentAccessor> getConcept();

}
