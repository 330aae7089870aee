package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR canonical type.
 */
public interface ICanonicalTypeAccessor extends IUriTypeAccessor {

    /**
     * Returns the canonical reference as text, empty when the element holds none.
     */
    Optional<String> getValue();

}
