/*
 * Specializes the R4 URI type accessor for canonical values, keeping the same object under its
 * narrower type to read its value. Equality compares that field plus the superclass fields.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4.model.CanonicalType;

@EqualsAndHashCode(of = {"canonicalType"}, callSuper = true)
public final class CanonicalTypeAccessorR4
    extends UriTypeAccessorR4
    implements ICanonicalTypeAccessor {
    private final CanonicalType canonicalType;

    public CanonicalTypeAccessorR4(IAccessorCache cache, CanonicalType canonicalType) {
        super(cache, canonicalType);
        this.canonicalType = canonicalType;
    }

    @Override
    public Optional<String> getValue() {
        // Without a value the result is empty, since Optional.of would throw on a null value.
        if (canonicalType.hasValue()) {
            return Optional.of(canonicalType.getValue());
        }
        return Optional.empty();
    }
}
