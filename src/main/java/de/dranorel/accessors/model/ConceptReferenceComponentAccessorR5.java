/*
 * Wraps an R5 value set concept reference so callers read its code and display as optionals
 * through the version-neutral interface. The constructor hands the cache and element to the
 * backbone element parent.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r5.model.ValueSet;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.ValueSet.ConceptReferenceComponent} values.
 */
@EqualsAndHashCode(callSuper = true)
public final class ConceptReferenceComponentAccessorR5
    extends BackboneElementAccessorR5
    implements IConceptReferenceComponentAccessor
{
  /**
   * Held with its concrete type so the getters can reach code and display without a cast.
   */
  private final ValueSet.ConceptReferenceComponent component;

  /**
   * Creates a new {@code ConceptReferenceComponentAccessorR5}.
   *
   * @param cache to use.
   * @param component to access.
   */
  public ConceptReferenceComponentAccessorR5(
      final IAccessorCache cache, final ValueSet.ConceptReferenceComponent component)
  {
    super(cache, component);
    this.component = component;
  }

  @Override
  public Optional<String> getCode()
  {
    // Checking hasCode first keeps a missing code away from Optional.of, which throws on null.
    return (this.component.hasCode())
        ? Optional.of(this.component.getCode())
        : Optional.empty();
  }

  @Override
  public Optional<String> getDisplay()
  {
    // An unset display gives an empty optional, the same pattern as the code.
    return (this.component.hasDisplay())
        ? Optional.of(this.component.getDisplay())
        : Optional.empty();
  }
}
