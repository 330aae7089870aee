package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR element type ref component.
 */
public interface IElementTypeRefComponentAccessor extends IElementAccessor {

    /**
     * Data type or resource (reference to the defining structure).
     *
     * @return The {@code code} field of the {@code TypeRefComponent} resource.
     */
    Optional<String> getCode();

    /**
     * Identifies a profile structure or implementation guide that applies to the data type this element refers to.
     *
     * @return The {@code profile} field of the {@code TypeRefComponent} resource.
     */
    ImmutableList<ICanonicalTypeAccessor> getProfile();

}
