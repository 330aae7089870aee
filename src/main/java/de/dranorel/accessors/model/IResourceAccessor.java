package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR resource.
 */
public interface IResourceAccessor extends IBaseAccessor {

    /**
     * Gets the logical id of this resource. If none was provided or no corresponding field is present in this resource instance, an empty optional is provided.
     *
     * @return The logical id of a resource.
     */
    Optional<String> getId();
}
