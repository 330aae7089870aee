/*
 * Read access to an element tree built for a structure definition, with an optional base
 * definition, its root node, iteration over its nodes, and lookup of nodes by element definition
 * or name.
 */
package de.dranorel.fhir.elements;

import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;

import java.util.Optional;

public interface IElementTree extends Iterable<IElementTreeNode> {
	IStructureDefinitionAccessor getStructureDefinition();
	
	Optional<IStructureDefinitionAccessor> getBaseStructureDefinition();

	IElementTreeNode getRootNode();

	/**
	 * Declares IllegalArgumentException, used when the given element has no node in this tree.
	 */
	IElementTreeNode getNode(IElementDefinitionAccessor element) throws IllegalArgumentException;

	Optional<IElementTreeNode> getNode(String name);
}
