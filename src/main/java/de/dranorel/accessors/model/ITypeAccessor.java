package de.dranorel.accessors.model;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any general FHIR type.
 */
public interface ITypeAccessor extends IElementAccessor {
}
