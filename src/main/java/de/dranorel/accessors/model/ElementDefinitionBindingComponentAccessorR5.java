/*
 * Presents an R5 ElementDefinition binding through IElementDefinitionBindingComponentAccessor. The
 * strength is converted from R5's enum into the release-independent BindingStrength. Missing
 * strength or value set comes back as an empty Optional.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r5.model.ElementDefinition;
import org.hl7.fhir.r5.model.Enumerations;

@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public final class ElementDefinitionBindingComponentAccessorR5 extends ElementAccessorR5 implements IElementDefinitionBindingComponentAccessor {

  @EqualsAndHashCode.Include private final ElementDefinition.ElementDefinitionBindingComponent bindingComponent;

  public ElementDefinitionBindingComponentAccessorR5(IAccessorCache cache, ElementDefinition.ElementDefinitionBindingComponent bindingComponent) {
    super(cache, bindingComponent);
    this.bindingComponent = bindingComponent;
  }

  @Override
  public Optional<Boolean> isRequired() {
    // With no strength set the answer is unknown, so it is empty rather than false; with one set,
    // only REQUIRED gives true, e.g. PREFERRED gives Optional.of(false).
    if(this.bindingComponent.hasStrength()){
      return Optional.of(this.bindingComponent.getStrength() == Enumerations.BindingStrength.REQUIRED);
    }
    return Optional.empty();
  }

  @Override
  public Optional<BindingStrength> getStrength() {
    if (this.bindingComponent.hasStrength()) {
      switch (this.bindingComponent.getStrength()) {
        case EXAMPLE:
          return Optional.of(BindingStrength.EXAMPLE);
        case EXTENSIBLE:
          return Optional.of(BindingStrength.EXTENSIBLE);
        case PREFERRED:
          return Optional.of(BindingStrength.PREFERRED);
        case REQUIRED:
          return Optional.of(BindingStrength.REQUIRED);
        // NULL and any other unmatched constant leave the switch without returning and end at the
        // empty result below.
        case NULL:
        default:
      }
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getValueSet(){
    // The canonical reference to the value set is returned as plain text and is not resolved.
    if(this.bindingComponent.hasValueSet()){
      return Optional.of(this.bindingComponent.getValueSet());
    }
    return Optional.empty();
  }
}
