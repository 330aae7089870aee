package de.dranorel.accessors.model;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR canonical resource.
 */
public interface ICanonicalResourceAccessor extends IDomainResourceAccessor {
}
