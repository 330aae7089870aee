/*
 * Wraps an R4 Element as an IElementAccessor; BackboneElementAccessorR4 and TypeAccessorR4 build
 * on it.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.Element;

/**
 * Accessor for {@link org.hl7.fhir.r4.model.Element} values.
 */
@EqualsAndHashCode(callSuper = true)
public class ElementAccessorR4
    extends BaseAccessorR4
    implements IElementAccessor {
    /**
     * A narrowed reference to the object passed to BaseAccessorR4, included in equals and
     * hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final Element element;

    public ElementAccessorR4(IAccessorCache cache, Element element) {
        super(cache, element);
        this.element = element;
    }
}
