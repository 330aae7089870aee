/*
 * Wraps an R4 HAPI FHIR Base element as an IBaseAccessor and exposes its child properties as
 * accessors obtained from the cache inherited from Accessor. Equality and hash code use the
 * wrapped element plus the superclass fields.
 */
package de.dranorel.accessors.model;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.Accessor;
import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.Base;

@EqualsAndHashCode(of = {"base"}, callSuper = true)
public class BaseAccessorR4
    extends Accessor
    implements IBaseAccessor {
    @Getter(AccessLevel.PRIVATE)
    private final Base base;

    public BaseAccessorR4(IAccessorCache cache, Base base) {
        super(cache);
        this.base = base;
    }

    @Override
    public String toString() {
        return base.toString();
    }

    @Override
    public ImmutableList<IPropertyAccessor> children() {
        // Each property returned by children() is handed to the cache in the element's own order,
        // and the result is collected into an immutable list.
        return base.children()
            .stream()
            .map(child -> getCache().getAccessor(child, IPropertyAccessor.class))
            .collect(toImmutableList());
    }

    @Override
    public Optional<IPropertyAccessor> getChildByName(String name) {
        var child = base.getChildByName(name);
        // A null result for an unknown name becomes an empty Optional, so the cache is only asked
        // for properties that exist.
        return child == null
            ? Optional.empty()
            : Optional.of(getCache().getAccessor(child, IPropertyAccessor.class));
    }
}
