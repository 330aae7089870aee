/*
 * Wraps an R4 Type as an ITypeAccessor; BackboneTypeAccessorR4 and ExtensionAccessorR4 extend it.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.Type;

/**
 * Accessor for {@link org.hl7.fhir.r4.model.Type} values.
 */
@EqualsAndHashCode(callSuper = true)
public class TypeAccessorR4
    extends ElementAccessorR4
    implements ITypeAccessor {
    /**
     * The object also handed to ElementAccessorR4, typed as Type and part of equals and hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final Type type;

    public TypeAccessorR4(IAccessorCache cache, Type type) {
        super(cache, type);
        this.type = type;
    }
}
