/*
 * Wraps an R4B DataType as an ITypeAccessor; BackboneTypeAccessorR4B and ExtensionAccessorR4B
 * extend it.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.DataType;

/**
 * Accessor for {@link org.hl7.fhir.r4b.model.DataType} values.
 */
@EqualsAndHashCode(callSuper = true)
public class TypeAccessorR4B
    extends ElementAccessorR4B
    implements ITypeAccessor {
    /**
     * The object also handed to ElementAccessorR4B, typed as DataType and part of equals and
     * hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final DataType type;

    public TypeAccessorR4B(IAccessorCache cache, DataType type) {
        super(cache, type);
        this.type = type;
    }
}
