/*
 * Wraps an R5 ValueSet compose component so its include and exclude concept sets can be read
 * through version-neutral accessors. Each concept set is turned into an accessor by the shared
 * accessor cache passed to the constructor, and each getter call builds a fresh immutable list in
 * source order.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.ValueSet;

@EqualsAndHashCode(callSuper = true)
public final class ValueSetComposeComponentAccessorR5 extends BackboneElementAccessorR5
        implements IValueSetComposeComponentAccessor {

    @Getter(AccessLevel.PRIVATE)
    private final ValueSet.ValueSetComposeComponent composeComponent;

    /**
     * The same component goes to the superclass and is kept here in its R5 type, so the getters
     * can reach the include and exclude lists without casting.
     */
    public ValueSetComposeComponentAccessorR5(IAccessorCache cache, ValueSet.ValueSetComposeComponent composeComponent) {
        super(cache, composeComponent);
        this.composeComponent = composeComponent;
    }

    @Override
    public ImmutableList<IConceptSetComponentAccessor> getInclude() {
        return this.composeComponent.getInclude()
                .stream()
                .map(include -> this.getCache().getAccessor(include, IConceptSetComponentAccessor.class))
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public ImmutableList<IConceptSetComponentAccessor> getExclude() {
        return this.composeComponent.getExclude()
                .stream()
                .map(exclude -> this.getCache().getAccessor(exclude, IConceptSetComponentAccessor.class))
                .collect(ImmutableList.toImmutableList());
    }
}
