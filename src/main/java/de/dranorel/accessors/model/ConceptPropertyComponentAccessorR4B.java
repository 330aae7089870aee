/*
 * Adapts an R4B concept property to IConceptPropertyComponentAccessor. The code is returned as an
 * Optional string, and the value is returned as an Optional type accessor obtained from the cache.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.CodeSystem;

@EqualsAndHashCode(callSuper = true)
public final class ConceptPropertyComponentAccessorR4B extends BackboneElementAccessorR4B
    implements IConceptPropertyComponentAccessor {

  /**
   * This is the R4B-typed property, read directly by the getters below.
   */
  @Getter(AccessLevel.PRIVATE)
  private final CodeSystem.ConceptPropertyComponent property;

  /**
   * Instantiate a new ConceptPropertyComponent wrapper.
   *
   * @param cache to use, not null
   * @param property to wrap
   */
  public ConceptPropertyComponentAccessorR4B(
      IAccessorCache cache, CodeSystem.ConceptPropertyComponent property) {
    super(cache, property);
    this.property = property;
  }

  @Override
  public Optional<String> getCode() {
    if (property.hasCode()) {
      return Optional.of(property.getCode());
    }
    return Optional.empty();
  }

  @Override
  public Optional<ITypeAccessor> getValue() {
    // Without the hasValue check, an unset value would be sent to the cache. With it, a missing
    // value gives Optional.empty().
    if (property.hasValue()) {
      return Optional.of(getCache().getAccessor(property.getValue(), ITypeAccessor.class));
    }
    return Optional.empty();
  }
}
