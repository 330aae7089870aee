package de.dranorel.process.config;

/**
 * Whether a generated class is abstract or concrete.
 */
public enum StructureClassInstantiation {
	CONCRETE,
	ABSTRACT
}
