/*
 * Exposes an R5 value set filter through the version-neutral filter accessor. The operator is
 * translated from the library enum to the project's FilterOperator, and property and value are
 * returned as optionals. The constructor hands the cache and element to the backbone element
 * parent.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r5.model.ValueSet;

/**
 * Accessor for {@link org.hl7.fhir.r5.model.ValueSet.ConceptSetFilterComponent} values.
 */
@EqualsAndHashCode(callSuper = true)
public final class ConceptSetFilterComponentAccessorR5
    extends BackboneElementAccessorR5
    implements IConceptSetFilterComponentAccessor
{
  /**
   * Held with its concrete type so the getters can call the filter methods without a cast.
   */
  private final ValueSet.ConceptSetFilterComponent filter;

  /**
   * Creates a new {@code ConceptSetFilterComponentAccessorR5}.
   *
   * @param cache to use.
   * @param filter to access.
   */
  public ConceptSetFilterComponentAccessorR5(
      final IAccessorCache cache, final ValueSet.ConceptSetFilterComponent filter)
  {
    super(cache, filter);
    this.filter = filter;
  }

  @Override
  public Optional<FilterOperator> getOp()
  {
    // Without an operator the result is empty, so callers never receive the library enum.
    if (this.filter.hasOp())
    {
      // Each library constant maps to the FilterOperator of the same name. With no default branch
      // the switch must name every R5 constant, so a new constant in the library stops compilation
      // here.
      return switch (this.filter.getOp())
      {
        case EQUAL -> Optional.of(FilterOperator.EQUAL);
        case ISA -> Optional.of(FilterOperator.ISA);
        case DESCENDENTOF -> Optional.of(FilterOperator.DESCENDENTOF);
        case ISNOTA -> Optional.of(FilterOperator.ISNOTA);
        case REGEX -> Optional.of(FilterOperator.REGEX);
        case IN -> Optional.of(FilterOperator.IN);
        case NOTIN -> Optional.of(FilterOperator.NOTIN);
        case GENERALIZES -> Optional.of(FilterOperator.GENERALIZES);
        case EXISTS -> Optional.of(FilterOperator.EXISTS);
        // CHILDOF and DESCENDENTLEAF appear only in this R5 mapping, not in the R4 and R4B
        // accessors.
        case CHILDOF -> Optional.of(FilterOperator.CHILDOF);
        case DESCENDENTLEAF -> Optional.of(FilterOperator.DESCENDENTLEAF);
        // NULL maps to empty, the same result as an unset operator.
        case NULL -> Optional.empty();
      };
    }
    else
    {
      return Optional.empty();
    }
  }

  @Override
  public Optional<String> getProperty()
  {
    return (this.filter.hasProperty())
        ? Optional.of(this.filter.getProperty())
        : Optional.empty();
  }

  @Override
  public Optional<String> getValue()
  {
    return (this.filter.hasValue())
        ? Optional.of(this.filter.getValue())
        : Optional.empty();
  }
}
