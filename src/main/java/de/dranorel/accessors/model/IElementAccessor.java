package de.dranorel.accessors.model;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR element.
 */
public interface IElementAccessor extends IBaseAccessor {
}
