/*
 * Wraps an R4B Element as an IElementAccessor; BackboneElementAccessorR4B and TypeAccessorR4B
 * build on it.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.Element;

/**
 * Accessor for {@link org.hl7.fhir.r4b.model.Element} values.
 */
@EqualsAndHashCode(callSuper = true)
public class ElementAccessorR4B
    extends BaseAccessorR4B
    implements IElementAccessor {
    /**
     * A narrowed reference to the object passed to BaseAccessorR4B, included in equals and
     * hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final Element element;

    public ElementAccessorR4B(IAccessorCache cache, Element element) {
        super(cache, element);
        this.element = element;
    }
}
