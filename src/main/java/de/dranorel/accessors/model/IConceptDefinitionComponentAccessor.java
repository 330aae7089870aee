package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR concept definition component.
 */
public interface IConceptDefinitionComponentAccessor extends IBackboneElementAccessor {
    /**
     * A human readable string that is the recommended default way to present this concept to a user.
     *
     * @return The {@code display} field of the {@code ConceptDefinitionComponent} resource.
     */
    Optional<String> getDisplay();

    /**
     * A code that identifies the concept within the code system.
     *
     * @return The {@code code} field of the {@code ConceptDefinitionComponent} resource.
     */
    Optional<String> getCode();

    /**
     * A property that is defined by the code system for the concept.
     *
     * @return The {@code property} field of the {@code ConceptDefinitionComponent} resource.
     */
    ImmutableList<IConceptPropertyComponentAccessor> getProperty();

    /**
     * Definitions that define the children of a concept.
     *
     * @return The {@code concept} field of the {@code ConceptDefinitionComponent} resource.
     */
    ImmutableList<IConceptDefinitionComponentAccessor> getChildConcept();
}
