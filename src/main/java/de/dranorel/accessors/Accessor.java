package de.dranorel.accessors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Base of all accessors. Every accessor keeps the cache that created it, so the objects it hands
 * out are wrapped through the same cache.
 */
@EqualsAndHashCode
public abstract class Accessor implements IAccessor {

  @Getter(AccessLevel.PROTECTED)
  private final IAccessorCache cache;

  protected Accessor(IAccessorCache cache) {
    this.cache = cache;
  }
}
