/*
 * Wraps one R5 HAPI Property so callers can use it through the version-neutral property accessor
 * interface. Name, type code, definition, cardinalities, value presence and list status are read
 * directly from the property. getValues instead turns each raw value into an accessor by way of
 * the shared cache.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.Accessor;
import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.Property;

@EqualsAndHashCode(callSuper = true)
public final class PropertyAccessorR5 extends Accessor implements IPropertyAccessor {

  @Getter(AccessLevel.PRIVATE)
  private final Property property;

  public PropertyAccessorR5(
      IAccessorCache accessorCache,
      Property property
  ) {
    super(accessorCache);
    this.property = property;
  }

  @Override
  public String getName() {
    return property.getName();
  }

  @Override
  public String getTypeCode() {
    return property.getTypeCode();
  }

  @Override
  public String getDefinition() {
    return property.getDefinition();
  }

  @Override
  public int getMinCardinality() {
    return property.getMinCardinality();
  }

  @Override
  public int getMaxCardinality() {
    return property.getMaxCardinality();
  }

  @Override
  public ImmutableList<IBaseAccessor> getValues() {
    // The property's value order is preserved. The cache supplies an IBaseAccessor for each value,
    // and an empty value list maps to an empty result. The immutable collector rejects null
    // elements.
    return property.getValues()
        .stream()
        .map(value -> getCache().getAccessor(value, IBaseAccessor.class))
        .collect(ImmutableList.toImmutableList());
  }

  @Override
  public boolean hasValues() {
    return property.hasValues();
  }

  @Override
  public boolean isList() {
    return property.isList();
  }

  @Override
  public String toString() {
    return property.toString();
  }
}
