package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR concept reference component.
 */
public interface IConceptReferenceComponentAccessor extends IBackboneElementAccessor {

    /**
     * A human readable string that is the recommended default way to present this concept to a user.
     *
     * @return The {@code display} field of the {@code ConceptReferenceComponent} resource.
     */
    Optional<String> getDisplay();

    /**
     * A code that is a reference to CodeSystem.concept.code or an identifier for a concept that is not defined in a terminology
     * where each concept has a code.
     *
     * @return The {@code code} field of the {@code ConceptReferenceComponent} resource.
     */
    Optional<String> getCode();

}
