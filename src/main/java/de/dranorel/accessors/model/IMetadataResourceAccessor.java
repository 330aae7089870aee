package de.dranorel.accessors.model;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR metadata resource.
 */
public interface IMetadataResourceAccessor extends ICanonicalResourceAccessor {
}
