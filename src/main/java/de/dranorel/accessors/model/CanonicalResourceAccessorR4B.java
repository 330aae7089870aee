/*
 * Extends the R4B domain resource accessor for canonical resources. The same object goes to the
 * superclass and is also kept here under its narrower type. Because callSuper is set, equality
 * includes the superclass fields and this field.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.CanonicalResource;

@EqualsAndHashCode(callSuper = true)
public class CanonicalResourceAccessorR4B
    extends DomainResourceAccessorR4B
    implements ICanonicalResourceAccessor {
    @Getter(AccessLevel.PRIVATE)
    private final CanonicalResource canonicalResource;

    public CanonicalResourceAccessorR4B(IAccessorCache cache, CanonicalResource canonicalResource) {
        super(cache, canonicalResource);
        this.canonicalResource = canonicalResource;
    }
}
