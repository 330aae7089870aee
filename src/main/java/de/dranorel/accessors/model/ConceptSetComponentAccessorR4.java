/*
 * Exposes an R4 ValueSet.ConceptSetComponent through IConceptSetComponentAccessor. The system
 * comes back as an Optional, and value-set references, filters and concepts come back as immutable
 * lists whose accessors the shared cache supplies rather than this class building them.
 */
package de.dranorel.accessors.model;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.ValueSet;

/**
 * Accessor for {@link org.hl7.fhir.r4.model.ValueSet.ConceptSetComponent} values.
 */
@EqualsAndHashCode(callSuper = true)
public final class ConceptSetComponentAccessorR4
    extends BackboneElementAccessorR4
    implements IConceptSetComponentAccessor {
    @Getter(AccessLevel.PRIVATE)
    private final ValueSet.ConceptSetComponent conceptSet;

    public ConceptSetComponentAccessorR4(IAccessorCache cache, ValueSet.ConceptSetComponent conceptSet) {
        super(cache, conceptSet);
        this.conceptSet = conceptSet;
    }

    @Override
    public Optional<String> getSystem() {
        // hasSystem guards the call, so a missing system yields Optional.empty instead of passing
        // null to Optional.of, which would throw.
        return conceptSet.hasSystem() ? Optional.of(conceptSet.getSystem()) : Optional.empty();
    }

    @Override
    public ImmutableList<ICanonicalTypeAccessor> getValueSet() {
        // Each canonical reference is looked up in the cache by its accessor interface; the list
        // keeps the model's order, and Guava's collector rejects a null element.
        return conceptSet.getValueSet().stream()
            .map(valueSet -> getCache().getAccessor(valueSet, ICanonicalTypeAccessor.class))
            .collect(toImmutableList());
    }

    @Override
    public ImmutableList<IConceptSetFilterComponentAccessor> getFilter() {
        return conceptSet.getFilter().stream()
            .map(filter -> getCache().getAccessor(filter, IConceptSetFilterComponentAccessor.class))
            .collect(toImmutableList());
    }

    @Override
    public ImmutableList<IConceptReferenceComponentAccessor> getConcept() {
        // Works the same way as the other list getters: one cache lookup per concept, in model
        // order.
        return conceptSet.getConcept().stream()
            .map(concept -> getCache().getAccessor(concept, IConceptReferenceComponentAccessor.class))
            .collect(toImmutableList());
    }
}
