package de.dranorel.fhir.elements;

/**
 * A relationship of an {@link IElementTreeNode} to a base structure definition. The relationship defines how an element deviates from
 * its base if it existed and its base structure definition has been provided.
 */
public enum ElementBaseRelationship {
	/**
	 * The first three values describe deviation from the base; NO_BASE has none.
	 */
	ADDED, CHANGED, UNCHANGED, NO_BASE
}
