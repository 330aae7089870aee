package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessor;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR base type.
 */
public interface IBaseAccessor extends IAccessor {

    /**
     * @return The properties of this element.
     */
    ImmutableList<IPropertyAccessor> children();

    /**
     * @param name Name of the property to look up.
     * @return The property with the given name, if present.
     */
    Optional<IPropertyAccessor> getChildByName(String name);

}
