package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR structure definition differential component.
 */
public interface IStructureDefinitionDifferentialComponentAccessor extends IBackboneElementAccessor {

    /**
     * Captures constraints on each element within the resource.
     *
     * @return The {@code element} field of the {@code DifferentialComponent} resource.
     */
    ImmutableList<IElementDefinitionAccessor> getElement();

}
