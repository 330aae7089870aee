package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR concept set filter component.
 */
public interface IConceptSetFilterComponentAccessor extends IBackboneElementAccessor {

    /**
     * A code that identifies a property defined in the code system.
     *
     * @return The {@code property} field of the {@code ConceptSetFilterComponent} resource.
     */
    Optional<String> getProperty();

    /**
     * The kind of operation to perform as a part of the filter criteria.
     *
     * @return The {@code op} field of the {@code ConceptSetFilterComponent} resource.
     */
    Optional<FilterOperator> getOp();

    /**
     * The match value may be either a code defined by the system, or a string value which is used a regex match on the literal
     * string of the property value.
     *
     * @return The {@code value} field of the {@code ConceptSetFilterComponent} resource.
     */
    Optional<String> getValue();

}
