/*
 * Wraps an R5 BackboneType as an IBackboneTypeAccessor and takes everything else from
 * TypeAccessorR5.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.BackboneType;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.BackboneType} values.
 */
@EqualsAndHashCode(callSuper = true)
public class BackboneTypeAccessorR5
    extends TypeAccessorR5
    implements IBackboneTypeAccessor {
    /**
     * Holds the object also passed to the superclass, narrowed to BackboneType; it takes part in
     * the generated equals and hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final BackboneType backboneType;

    public BackboneTypeAccessorR5(IAccessorCache cache, BackboneType backboneType) {
        super(cache, backboneType);
        this.backboneType = backboneType;
    }
}
