/*
 * Specializes the R4B URI type accessor for canonical values. The same object is passed up to the
 * superclass and also kept here under its narrower type, and getValue reads from that reference.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.CanonicalType;

@EqualsAndHashCode(callSuper = true)
public final class CanonicalTypeAccessorR4B
    extends UriTypeAccessorR4B
    implements ICanonicalTypeAccessor {
    @Getter(AccessLevel.PRIVATE)
    private final CanonicalType canonicalType;

    public CanonicalTypeAccessorR4B(IAccessorCache cache, CanonicalType canonicalType) {
        super(cache, canonicalType);
        this.canonicalType = canonicalType;
    }

    @Override
    public Optional<String> getValue() {
        // Checking hasValue first avoids passing a null value to Optional.of, which would throw.
        if (canonicalType.hasValue()) {
            return Optional.of(canonicalType.getValue());
        }
        return Optional.empty();
    }
}
