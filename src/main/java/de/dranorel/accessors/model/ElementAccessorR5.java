/*
 * Wraps an R5 Element as an IElementAccessor; BackboneElementAccessorR5 and TypeAccessorR5 build
 * on it.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.Element;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.Element} values.
 */
@EqualsAndHashCode(callSuper = true)
public class ElementAccessorR5
    extends BaseAccessorR5
    implements IElementAccessor {
    /**
     * A narrowed reference to the object passed to BaseAccessorR5, included in equals and
     * hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final Element element;

    public ElementAccessorR5(IAccessorCache cache, Element element) {
        super(cache, element);
        this.element = element;
    }
}
