/*
 * Extends the R5 domain resource accessor for canonical resources. The object is passed to the
 * superclass and also kept here under its narrower type. Because callSuper is set, equality
 * includes the superclass fields and this field.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.CanonicalResource;

@EqualsAndHashCode(callSuper = true)
public class CanonicalResourceAccessorR5
    extends DomainResourceAccessorR5
    implements ICanonicalResourceAccessor {
    @Getter(AccessLevel.PRIVATE)
    private final CanonicalResource canonicalResource;

    public CanonicalResourceAccessorR5(IAccessorCache cache, CanonicalResource canonicalResource) {
        super(cache, canonicalResource);
        this.canonicalResource = canonicalResource;
    }
}
