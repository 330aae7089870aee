package de.dranorel.fhir.elements;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * An instance of an element tree based on a single structure definition representing the derivative.
 * <p>
 * The tree supports iteration over all its nodes down the tree.
 * </p>
 * <p>
 * Nodes can be looked up by their snapshot element, by their differential element if present, or by their ID.
 * </p>
 */
@EqualsAndHashCode
public final class ElementTree implements IElementTree {

	private static final XLogger logger = XLoggerFactory.getXLogger(ElementTree.class);

	/**
	 * The structure definition accessor the tree is rooted at.
	 */
	@Getter
	private final IStructureDefinitionAccessor structureDefinition;

	/**
	 * The base structure definition supplied with the derivative structure definition.
	 */
	@Getter
	private final Optional<IStructureDefinitionAccessor> baseStructureDefinition;

	/**
	 * Root of the tree created from the given structure definitions.
	 */
	@Getter
	@Setter(value = AccessLevel.PACKAGE)
	private IElementTreeNode rootNode;

	/**
	 * Left out of equals and hashCode because it is derived from the root node. It is memoized and
	 * built on the first lookup, so the root node must be set before any getNode call. Later root
	 * changes are not reindexed.
	 */
	@EqualsAndHashCode.Exclude
	private final Supplier<Map<IElementDefinitionAccessor, IElementTreeNode>> indexByElementSupplier = Suppliers.memoize(() -> {
		logger.entry();
		var result = new HashMap<IElementDefinitionAccessor, IElementTreeNode>();

		// Snapshot and differential elements of a node both map to that node. If two nodes share
		// an equal element key, the one visited later in breadth-first order wins.
		visitAllNodes(node -> {
			result.put(node.getSnapshotElement(), node);
			var differentialElement = node.getDifferentialElement();
			if (differentialElement.isPresent()) {
				result.put(differentialElement.get(), node);
			}
		});

		return logger.exit(result);
	});

	@EqualsAndHashCode.Exclude
	private final Supplier<Map<String, IElementTreeNode>> indexByIdSupplier = Suppliers.memoize(() -> {
		logger.entry();
		var result = new HashMap<String, IElementTreeNode>();

		visitAllNodes((node) -> {
			// If IDs repeat, the node visited last in breadth-first order replaces earlier
			// entries.
			result.put(node.getId(), node);
		});

		return logger.exit(result);
	});

	/**
	 * Constructor for no base information.
	 * @param structureDefinition accessor to the structure definition the tree is built on
	 */
	public ElementTree(final IStructureDefinitionAccessor structureDefinition) {
		this.structureDefinition = structureDefinition;
		this.baseStructureDefinition = Optional.empty();
	}

	/**
	 * Constructor for complete base information.
	 * @param structureDefinition accessor to the structure definition the tree is built on
	 * @param baseStructureDefinition the base structure definition to consider for base information about elements
	 */
	public ElementTree(final IStructureDefinitionAccessor structureDefinition,
			final IStructureDefinitionAccessor baseStructureDefinition) {
		this.structureDefinition = structureDefinition;
		this.baseStructureDefinition = Optional.of(baseStructureDefinition);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IElementTreeNode getNode(final IElementDefinitionAccessor element) throws IllegalArgumentException {
		logger.entry(element);

		var index = indexByElementSupplier.get();
		// An unknown element is rejected with an exception, while an unknown ID yields an empty
		// Optional.
		if (index.containsKey(element)) {
			return logger.exit(index.get(element));
		}

		throw logger.throwing(new IllegalArgumentException("Element is not part of the element tree"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<IElementTreeNode> getNode(final String id) {
		logger.entry(id);

		var index = indexByIdSupplier.get();
		if (index.containsKey(id)) {
			return logger.exit(Optional.of(index.get(id)));
		}

		return logger.exit(Optional.empty());
	}

	/**
	 * Visits all nodes of the tree breadth-first, starting at the root node, including children and slices.
	 * @param visitor the consumer applied to each node
	 */
	void visitAllNodes(final Consumer<IElementTreeNode> visitor) {
		logger.entry();

		// The root node must be set before this runs. A null root is queued, and its getChildren
		// call then fails.
		Deque<IElementTreeNode> remainingNodes = new LinkedList<>();
		remainingNodes.add(rootNode);

		while (!remainingNodes.isEmpty()) {
			var node = remainingNodes.removeFirst();
			// Children are queued before slices, so a node's children are visited before its
			// slices at the next level.
			remainingNodes.addAll(node.getChildren());
			remainingNodes.addAll(node.getSlices());

			visitor.accept(node);
		}

		logger.exit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "ElementTree [structureDefinitionAccessor=" + structureDefinition + ", rootNode=" + rootNode + "]";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<IElementTreeNode> iterator() {
		return new ElementTreeIterator(rootNode);
	}

}
