/*
 * Wraps an R5 CodeSystem concept definition so version-neutral code can read its code, display,
 * properties and child concepts. Unset strings become Optional.empty(). The list getters build a
 * new immutable list on each call by asking the cache held by the base accessor for an accessor of
 * the requested interface type for each element.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.CodeSystem;

@EqualsAndHashCode(callSuper = true)
public final class ConceptDefinitionComponentAccessorR5 extends BackboneElementAccessorR5
    implements IConceptDefinitionComponentAccessor {

  /**
   * This is the R5-typed concept, given to both the base class and this field, so both sides see
   * the same object.
   */
  @Getter(AccessLevel.PRIVATE)
  private final CodeSystem.ConceptDefinitionComponent concept;

  /**
   * Instantiate a new ConceptDefinitionComponent wrapper.
   *
   * @param cache to use, not null
   * @param concept to wrap
   */
  public ConceptDefinitionComponentAccessorR5(
      IAccessorCache cache, CodeSystem.ConceptDefinitionComponent concept) {
    super(cache, concept);
    this.concept = concept;
  }

  @Override
  public Optional<String> getDisplay() {
    if (concept.hasDisplay()) {
      return Optional.of(concept.getDisplay());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getCode() {
    if (concept.hasCode()) {
      return Optional.of(concept.getCode());
    }
    return Optional.empty();
  }

  @Override
  public ImmutableList<IConceptPropertyComponentAccessor> getProperty() {
    // Properties are mapped in source order. For example, a concept with properties "status" and
    // "parent" gives two accessors in that order.
    return concept.getProperty().stream()
        .map(component -> getCache().getAccessor(component, IConceptPropertyComponentAccessor.class))
        .collect(ImmutableList.toImmutableList());
  }

  @Override
  public ImmutableList<IConceptDefinitionComponentAccessor> getChildConcept() {
    // This returns the direct children only, and it gives an empty list when the concept has no
    // nested concepts.
    return concept.getConcept().stream()
        .map(component -> getCache().getAccessor(component, IConceptDefinitionComponentAccessor.class))
        .collect(ImmutableList.toImmutableList());
  }
}
