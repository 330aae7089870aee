/*
 * Exposes an R4 TypeRefComponent through IElementTypeRefComponentAccessor. The type code comes
 * back as an Optional, and each profile canonical is wrapped by the cache as an
 * ICanonicalTypeAccessor.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4.model.ElementDefinition;

@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public final class ElementTypeRefComponentAccessorR4 extends ElementAccessorR4 implements IElementTypeRefComponentAccessor {

  @EqualsAndHashCode.Include private final ElementDefinition.TypeRefComponent typeRefComponent;

  public ElementTypeRefComponentAccessorR4(IAccessorCache cache, ElementDefinition.TypeRefComponent typeRefComponent) {
    super(cache, typeRefComponent);
    this.typeRefComponent = typeRefComponent;
  }

  @Override
  public Optional<String> getCode() {
    if(this.typeRefComponent.hasCode()){
      return Optional.of(this.typeRefComponent.getCode());
    }
    return Optional.empty();
  }

  @Override
  public ImmutableList<ICanonicalTypeAccessor> getProfile() {
    // Without profiles an empty list comes back; otherwise every profile is mapped in its original
    // order, and ImmutableList.copyOf throws if the cache yields null.
    if(typeRefComponent.hasProfile()) {
      return ImmutableList.copyOf(this.typeRefComponent
          .getProfile()
          .stream()
          .map(profile ->
              getCache().getAccessor(profile, ICanonicalTypeAccessor.class))
          .toList());
    }
    return ImmutableList.of();
  }
}
