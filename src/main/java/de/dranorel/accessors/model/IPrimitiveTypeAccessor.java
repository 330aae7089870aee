package de.dranorel.accessors.model;

import de.dranorel.accessors.UnsupportedTypeException;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a general FHIR primitive type.
 */
public interface IPrimitiveTypeAccessor extends ITypeAccessor {

    /**
     * Checks if type of this value corresponds to a provided type.
     *
     * @param type Given check type.
     * @return True, if given type corresponds to type of this primitive. Otherwise false.
     */
    boolean isType(PrimitiveDatatype type);

    /**
     * Returns this primitive as equivalent stringified value. Can be used for generation of object tree.
     *
     * @return The string constructs of this stringified primitive type or {@code empty} if this primitive value is empty. May
     * not be supported in some situations.
     * @throws UnsupportedTypeException The type of this primitive is not supported via this method.
     */
    Optional<StringifiedValue> getStringifiedValue() throws UnsupportedTypeException;

}
