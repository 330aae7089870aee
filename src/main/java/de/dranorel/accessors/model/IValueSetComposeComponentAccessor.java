package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR value set compose component.
 */
public interface IValueSetComposeComponentAccessor extends IBackboneElementAccessor {

    /**
     * A set of criteria that define the contents of the value set.
     *
     * @return The {@code exclude} field of the {@code ComposeComponent} resource.
     */
    ImmutableList<IConceptSetComponentAccessor> getExclude();

    /**
     * Include one or more codes from a code system or other value set(s).
     *
     * @return The {@code include} field of the {@code ComposeComponent} resource.
     */
    ImmutableList<IConceptSetComponentAccessor> getInclude();

}
