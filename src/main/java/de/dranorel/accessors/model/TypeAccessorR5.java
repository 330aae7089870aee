/*
 * Wraps an R5 DataType as an ITypeAccessor; BackboneTypeAccessorR5 and ExtensionAccessorR5 extend
 * it.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.DataType;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.DataType} values.
 */
@EqualsAndHashCode(callSuper = true)
public class TypeAccessorR5
    extends ElementAccessorR5
    implements ITypeAccessor {
    /**
     * The object also handed to ElementAccessorR5, typed as DataType and part of equals and
     * hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final DataType type;

    public TypeAccessorR5(IAccessorCache cache, DataType type) {
        super(cache, type);
        this.type = type;
    }
}
