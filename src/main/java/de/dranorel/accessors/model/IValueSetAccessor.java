package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a FHIR value set.
 */
public interface IValueSetAccessor extends IMetadataResourceAccessor {

    /**
     * A natural language name identifying the value set. This name should be usable as an identifier for the module by machine
     * processing applications such as code generation.
     *
     * @return The {@code name} field of the {@code ValueSet} resource.
     */
    Optional<String> getName();

    /**
     * An absolute URL that is used to identify this value set when it is referenced in a specification, model, design or an
     * instance (should be globally unique).
     *
     * @return The {@code url} field of the {@code ValueSet} resource.
     */
    Optional<String> getUrl();

    /**
     * A free text natural language description of the value set from the consumer's perspective.
     *
     * @return The {@code description} field of the {@code ValueSet} resource.
     */
    Optional<String> getDescription();

    /**
     * A set of criteria that define the content logical definition of the value set by including or excluding codes from
     * outside this value set.
     *
     * @return The {@code compose} field of the {@code ValueSet} resource.
     */
    Optional<IValueSetComposeComponentAccessor> getCompose();

}
