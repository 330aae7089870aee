/*
 * Presents an R4 element definition through the version-neutral element definition accessor.
 * Simple fields such as id, path, cardinality, definition and short text are returned as
 * optionals, each guarded by its matching has check. Nested structures (fixed and pattern values,
 * the binding and the type references) are turned into accessors by the cache inherited from the
 * parent. Callers therefore get only project interfaces back, never R4 model classes.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.ElementDefinition;

/**
 * Accessor for {@link org.hl7.fhir.r4.model.ElementDefinition} values.
 */
@EqualsAndHashCode(callSuper = true)
public final class ElementDefinitionAccessorR4
    extends BackboneTypeAccessorR4
    implements IElementDefinitionAccessor
{
  /**
   * The lombok getter is private, and the methods read the field directly.
   */
  @Getter(AccessLevel.PRIVATE)
  private final ElementDefinition elementDefinition;

  /**
   * Creates a new {@code ElementDefinitionAccessorR4}.
   *
   * @param cache to use.
   * @param elementDefinition to access.
   */
  public ElementDefinitionAccessorR4(final IAccessorCache cache, final ElementDefinition elementDefinition)
  {
    super(cache, elementDefinition);
    this.elementDefinition = elementDefinition;
  }

  @Override
  public Optional<String> getId()
  {
    return (this.elementDefinition.hasId())
        ? Optional.of(this.elementDefinition.getId())
        : Optional.empty();
  }

  @Override
  public Optional<String> getPath()
  {
    return (this.elementDefinition.hasPath())
        ? Optional.of(this.elementDefinition.getPath())
        : Optional.empty();
  }

  @Override
  public Optional<Integer> getMin()
  {
    // The library's int is boxed into an Integer. An unset min gives an empty optional rather than
    // zero.
    return (this.elementDefinition.hasMin())
        ? Optional.of(this.elementDefinition.getMin())
        : Optional.empty();
  }

  @Override
  public Optional<String> getMax()
  {
    // In FHIR, max is a string because it holds either a number or an asterisk for unbounded, so
    // it is passed through unparsed.
    return (this.elementDefinition.hasMax())
        ? Optional.of(this.elementDefinition.getMax())
        : Optional.empty();
  }

  @Override
  public Optional<String> getDefinition()
  {
    return (this.elementDefinition.hasDefinition())
        ? Optional.of(this.elementDefinition.getDefinition())
        : Optional.empty();
  }

  @Override
  public Optional<String> getShort()
  {
    return (this.elementDefinition.hasShort())
        ? Optional.of(this.elementDefinition.getShort())
        : Optional.empty();
  }

  @Override
  public Optional<ITypeAccessor> getFixed()
  {
    // The fixed value can be of any data type, so the cache is asked for an accessor by the
    // general ITypeAccessor interface rather than a concrete one.
    return (this.elementDefinition.hasFixed())
        ? Optional.of(this.getCache().getAccessor(this.elementDefinition.getFixed(),
            ITypeAccessor.class))
        : Optional.empty();
  }

  @Override
  public Optional<ITypeAccessor> getPattern()
  {
    // A pattern is resolved the same way as a fixed value, through the cache and the general type
    // interface.
    return (this.elementDefinition.hasPattern())
        ? Optional.of(this.getCache().getAccessor(this.elementDefinition.getPattern(),
            ITypeAccessor.class))
        : Optional.empty();
  }

  @Override
  public Optional<IElementDefinitionBindingComponentAccessor> getBinding()
  {
    // The binding is wrapped by the cache only when present. An absent binding yields an empty
    // optional, never a call to the cache.
    return (this.elementDefinition.hasBinding())
        ? Optional.of(this.getCache().getAccessor(this.elementDefinition.getBinding(),
            IElementDefinitionBindingComponentAccessor.class))
        : Optional.empty();
  }

  @Override
  public ImmutableList<IElementTypeRefComponentAccessor> getType()
  {
    // Each type reference is mapped to an accessor in list order. With no types the result is an
    // empty immutable list, not an empty optional.
    return this.elementDefinition.getType().stream().map(
                        component -> this.getCache().getAccessor(component,
                            IElementTypeRefComponentAccessor.class))
                .collect(ImmutableList.toImmutableList());
  }
}
