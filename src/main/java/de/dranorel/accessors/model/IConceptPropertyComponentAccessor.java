package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR concept property component.
 */
public interface IConceptPropertyComponentAccessor extends IBackboneElementAccessor {

    /**
     * A code that is a reference to CodeSystem.property.code.
     *
     * @return The {@code code} field of the {@code ConceptPropertyComponent} resource.
     */
    Optional<String> getCode();

    /**
     * The value of this property.
     *
     * @return The {@code value} field of the {@code ConceptPropertyComponent} resource.
     */
    Optional<ITypeAccessor> getValue();
}
