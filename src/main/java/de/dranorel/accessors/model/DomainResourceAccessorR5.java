package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.DomainResource;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.DomainResource} values.
 */
@EqualsAndHashCode(callSuper = true)
public class DomainResourceAccessorR5
    extends ResourceAccessorR5
    implements IDomainResourceAccessor
{
  /**
   * The Lombok getter is private, and with callSuper = true this field takes part in equals and
   * hashCode along with the superclass state.
   */
  @Getter(AccessLevel.PRIVATE)
  private final DomainResource domainResource;

  /**
   * Creates a new {@code DomainResourceAccessorR5}.
   *
   * @param cache to use.
   * @param resource to access.
   */
  public DomainResourceAccessorR5(
      final IAccessorCache cache, final DomainResource resource)
  {
    super(cache, resource);
    this.domainResource = resource;
  }
}
