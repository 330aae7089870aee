/*
 * Wraps an R4 BackboneElement for code that works through IBackboneElementAccessor, adding no
 * behaviour beyond ElementAccessorR4.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.BackboneElement;

/**
 * Accessor for {@link org.hl7.fhir.r4.model.BackboneElement} values.
 */
@EqualsAndHashCode(callSuper = true)
public class BackboneElementAccessorR4
    extends ElementAccessorR4
    implements IBackboneElementAccessor {
    /**
     * The same object the superclass holds, kept under its specific type; Lombok's equals and
     * hashCode include it along with the superclass fields.
     */
    @Getter(AccessLevel.PRIVATE)
    private final BackboneElement backboneElement;

    public BackboneElementAccessorR4(IAccessorCache cache, BackboneElement backboneElement) {
        super(cache, backboneElement);
        this.backboneElement = backboneElement;
    }
}
