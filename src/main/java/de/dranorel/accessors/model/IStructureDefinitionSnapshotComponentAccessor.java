package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR structure definition snapshot component.
 */
public interface IStructureDefinitionSnapshotComponentAccessor extends IBackboneElementAccessor {

    /**
     * Captures constraints on each element within the resource.
     *
     * @return The {@code element} field of the {@code SnapshotComponent} resource.
     */
    ImmutableList<IElementDefinitionAccessor> getElement();

}
