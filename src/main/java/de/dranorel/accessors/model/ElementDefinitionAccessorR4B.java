/*
 * Wraps an R4B ElementDefinition in the version-neutral IElementDefinitionAccessor view. Scalar
 * fields come back as Optionals that are empty when the element holds no value, rather than HAPI's
 * defaulted values. Nested parts (fixed value, pattern, binding and type references) are not
 * handed out raw. Each is turned into a further accessor through getCache(), so callers walk the
 * whole tree through the same interfaces.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.ElementDefinition;

@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public final class ElementDefinitionAccessorR4B extends BackboneTypeAccessorR4B implements IElementDefinitionAccessor {

  /**
   * Only this element, together with whatever the superclass compares, takes part in equals and
   * hashCode; the getter is private, which keeps the raw HAPI object off the public accessor API.
   */
  @EqualsAndHashCode.Include @Getter(AccessLevel.PRIVATE)
  private final ElementDefinition elementDefinition;

  public ElementDefinitionAccessorR4B(IAccessorCache cache, ElementDefinition elementDefinition) {
    super(cache, elementDefinition);
    this.elementDefinition = elementDefinition;
  }

  @Override
  public Optional<String> getId() {
    if (elementDefinition.hasId()) {
      return Optional.of(elementDefinition.getId());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getPath() {
    if (elementDefinition.hasPath()) {
      return Optional.of(elementDefinition.getPath());
    }
    return Optional.empty();
  }

  @Override
  public Optional<Integer> getMin() {
    // The has-check is needed because HAPI's getMin alone reports 0 for an unset minimum, which
    // would look like an explicit zero; here an unset minimum becomes Optional.empty().
    if (elementDefinition.hasMin()) {
      return Optional.of(elementDefinition.getMin());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getMax() {
    // Max stays a String because it holds either a number or "*" for unbounded, e.g. "1" or "*".
    if (elementDefinition.hasMax()) {
      return Optional.of(elementDefinition.getMax());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getDefinition() {
    if (elementDefinition.hasDefinition()) {
      return Optional.of(elementDefinition.getDefinition());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getShort() {
    if (elementDefinition.hasShort()) {
      return Optional.of(elementDefinition.getShort());
    }
    return Optional.empty();
  }

  @Override
  public Optional<ITypeAccessor> getFixed() {
    // The fixed value can be any datatype, so the cache wraps it as a generic ITypeAccessor.
    if (elementDefinition.hasFixed()) {
      return Optional.of(
          getCache().getAccessor(this.elementDefinition.getFixed(), ITypeAccessor.class));
    }
    return Optional.empty();
  }

  @Override
  public Optional<ITypeAccessor> getPattern() {
    if (elementDefinition.hasPattern()) {
      return Optional.of(
          getCache().getAccessor(this.elementDefinition.getPattern(), ITypeAccessor.class));
    }
    return Optional.empty();
  }

  @Override
  public Optional<IElementDefinitionBindingComponentAccessor> getBinding() {
    if (elementDefinition.hasBinding()) {
      return Optional.of(
          getCache()
              .getAccessor(
                  this.elementDefinition.getBinding(),
                  IElementDefinitionBindingComponentAccessor.class));
    }
    return Optional.empty();
  }

  @Override
  public ImmutableList<IElementTypeRefComponentAccessor> getType() {
    // No has-check is done, because HAPI's getType creates an empty list when none is set, so an
    // element without types yields an empty ImmutableList. Type references keep their order, and
    // toImmutableList throws if the cache returns null for any of them.
    return elementDefinition.getType().stream()
        .map(
            component ->
                getCache().getAccessor(component, IElementTypeRefComponentAccessor.class))
        .collect(ImmutableList.toImmutableList());
  }
}
