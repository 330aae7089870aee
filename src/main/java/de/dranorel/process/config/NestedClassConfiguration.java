package de.dranorel.process.config;

import lombok.Getter;
import lombok.Setter;

/**
 * An element of a StructureDefinition to generate a nested class for.
 */
@Getter
@Setter
public class NestedClassConfiguration {

	private String elementId;
	private String className;
	/**
	 * Fully qualified name of the class the nested class extends.
	 */
	private String superClass;
	private StructureClassInstantiation instantiation;
}
