package de.dranorel.accessors.model;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks a general FHIR uri type.
 */
public interface IUriTypeAccessor extends IPrimitiveTypeAccessor {
}
