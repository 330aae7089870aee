package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessor;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR property.
 */
public interface IPropertyAccessor extends IAccessor {

    /**
     * @return Name of this property.
     */
    String getName();

    /**
     * @return Simplified, generalized type code of this property.
     */
    String getTypeCode();

    /**
     * @return The element definition for this property.
     */
    String getDefinition();

    /**
     * @return The minimum cardinality of this property.
     */
    int getMinCardinality();

    /**
     * @return The maximum cardinality of this property.
     */
    int getMaxCardinality();

    /**
     * @return List of values contained within this property or an empty list if there is no present value.
     */
    ImmutableList<IBaseAccessor> getValues();

    /**
     * @return True, if there are values stored within this property. Otherwise false.
     */
    boolean hasValues();

    /**
     * @return True, if value holding collection is a list. Otherwise false.
     */
    boolean isList();

}
