/*
 * Builds an element tree from a structure definition, optionally against a base structure
 * definition.
 */
package de.dranorel.fhir.elements;

import de.dranorel.accessors.model.IStructureDefinitionAccessor;

public interface IElementTreeBuilder {
	IElementTree buildElementTree(IStructureDefinitionAccessor structureDefinition);

	IElementTree buildElementTree(IStructureDefinitionAccessor structureDefinition, IStructureDefinitionAccessor baseStructureDefinition);
}
