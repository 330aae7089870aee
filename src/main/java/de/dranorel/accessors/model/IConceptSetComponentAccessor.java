package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR concept set component.
 */
public interface IConceptSetComponentAccessor extends IBackboneElementAccessor {

    /**
     * An absolute URI which is the code system from which concepts are included, excluded or chosen.
     *
     * @return The {@code system} field of the {@code ConceptSetComponent} resource.
     */
    Optional<String> getSystem();

    /**
     * An absolute URI array that identifies value sets from which concepts are included, excluded, or chosen.
     *
     * @return The {@code valueSet} field of the {@code ConceptSetComponent} resource.
     */
    ImmutableList<ICanonicalTypeAccessor> getValueSet();

    /**
     * Filters select concepts by specifying criteria based on properties (including concept status) or relationships.
     *
     * @return The {@code filter} field of the {@code ConceptSetComponent} resource.
     */
    ImmutableList<IConceptSetFilterComponentAccessor> getFilter();

    /**
     * Specifies a list of concepts to be included or excluded.
     *
     * @return The {@code concept} field of the {@code ConceptSetComponent} resource.
     */
    ImmutableList<IConceptReferenceComponentAccessor> getConcept();

}
