/*
 * Wraps an R4 ValueSet ConceptReferenceComponent, a code with an optional display, and exposes
 * both as Optional strings that are empty when the element is unset.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4.model.ValueSet;

@EqualsAndHashCode(callSuper = true)
public final class ConceptReferenceComponentAccessorR4 extends BackboneElementAccessorR4
    implements IConceptReferenceComponentAccessor {

  /**
   * Unlike its sibling accessors, this field has no generated getter. It is read directly and
   * takes part in equals and hashCode together with the base state.
   */
  private final ValueSet.ConceptReferenceComponent component;

  /**
   * Instantiate a new ConceptReferenceComponent wrapper.
   *
   * @param cache to use, not null
   * @param component to wrap
   */
  public ConceptReferenceComponentAccessorR4(
      IAccessorCache cache, ValueSet.ConceptReferenceComponent component) {
    super(cache, component);
    this.component = component;
  }

  @Override
  public Optional<String> getCode() {
    // A component with display text but no code still gives an empty Optional here, because each
    // element is checked on its own.
    if (component.hasCode()) {
      return Optional.of(component.getCode());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getDisplay() {
    if (component.hasDisplay()) {
      return Optional.of(component.getDisplay());
    }
    return Optional.empty();
  }
}
