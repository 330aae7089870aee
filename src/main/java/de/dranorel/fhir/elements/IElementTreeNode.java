/*
 * Read-only view of one node in an element tree: its id and names, its snapshot element with
 * optional differential and base elements, and its links to parent, children and slices. Children
 * are looked up by local name, slices by slice name.
 */
package de.dranorel.fhir.elements;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.model.IElementDefinitionAccessor;

import java.util.Optional;

public interface IElementTreeNode {
	IElementTree getTree();

	String getId();
	
	String getLocalName();

	Optional<String> getSliceName();

	IElementDefinitionAccessor getSnapshotElement();

	Optional<IElementDefinitionAccessor> getDifferentialElement();

	Optional<IElementDefinitionAccessor> getBaseElement();

	ElementBaseRelationship getBaseRelationship();

	Optional<IElementTreeNode> getParent();

	boolean hasChildren();
	ImmutableList<IElementTreeNode> getChildren();
	Optional<IElementTreeNode> getChild(String localName);
	
	boolean hasSlices();
	ImmutableList<IElementTreeNode> getSlices();
	Optional<IElementTreeNode> getSlice(String name);
}
