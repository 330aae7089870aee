/*
 * Wraps an R5 Extension as an IExtensionAccessor; as a TypeAccessorR5 subclass it also serves
 * wherever a type accessor is expected.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.Extension;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.Extension} values.
 */
@EqualsAndHashCode(callSuper = true)
public class ExtensionAccessorR5
    extends TypeAccessorR5
    implements IExtensionAccessor {
    /**
     * The same Extension the superclass receives, kept under its own type and counted in equals
     * and hashCode.
     */
    @Getter(AccessLevel.PRIVATE)
    private final Extension extension;

    public ExtensionAccessorR5(IAccessorCache cache, Extension extension) {
        super(cache, extension);
        this.extension = extension;
    }
}
