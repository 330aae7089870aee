/*
 * A node in an element tree that holds a snapshot element definition, optional differential and
 * base definitions, its parent, and growing lists of child and slice nodes. Reads go through Guava
 * loading caches: getChildren and getSlices return an immutable copy cached per list. getChild and
 * getSlice search that copy by local name or slice name and cache the Optional result, including
 * empty ones. addChild and addSlice append a node, then drop the cached copy and the cached lookup
 * for that node's name, so later reads see it. The id is read from the snapshot element on first
 * request and memoized.
 */
package de.dranorel.fhir.elements;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.model.IElementDefinitionAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Immutable value apart from the child and slice lists, which grow only through the
 * package-private addChild and addSlice. The tree, the two lists and the lookup caches are
 * excluded from equals and hashCode, so neither walks back into a node it came from and the hash
 * stays the same as children are added.
 */
@Value
@Builder(builderClassName = "ElementTreeNodeBuilder", buildMethodName = "build", setterPrefix = "with")
public class ElementTreeNode implements IElementTreeNode {
	private static final XLogger logger = XLoggerFactory.getXLogger(ElementTreeNode.class);

	@EqualsAndHashCode.Exclude
	private final IElementTree tree;
	private final IElementDefinitionAccessor snapshotElement;
	private final String localName;
	@Default
	private final Optional<String> sliceName = Optional.empty();
	@Default
	private final Optional<IElementDefinitionAccessor> differentialElement = Optional.empty();
	@Default
	private final Optional<IElementDefinitionAccessor> baseElement = Optional.empty();
	private final ElementBaseRelationship baseRelationship;
	@Default
	private final Optional<IElementTreeNode> parent = Optional.empty();

	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final List<IElementTreeNode> childNodes = new ArrayList<>();
	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final List<IElementTreeNode> sliceNodes = new ArrayList<>();

	/**
	 * Suppliers.memoize runs the lambda on the first get and returns the stored id after that. A
	 * missing id throws and nothing is stored, so each later call checks again and throws again.
	 */
	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final Supplier<String> idSupplier = Suppliers.memoize(() -> {
		logger.entry();
		Optional<String> id = getSnapshotElement().getId();
		if (id.isPresent()) {
			return logger.exit(id.get());
		}
		throw logger.throwing(new IllegalStateException("Element.id is missing"));
	});

	@Override
	public String getId() {
		return idSupplier.get();
	}

	@Override
	public boolean hasChildren() {
		return !childNodes.isEmpty();
	}

	@Override
	public ImmutableList<IElementTreeNode> getChildren() {
		logger.entry();
		try {
			// The copy is made on the first call after the last addChild, so repeated calls return
			// the same list instance until another child is added.
			return logger.exit(nodeListCache.get(NodeListKey.CHILDREN));
		} catch (ExecutionException e) {
			throw logger.throwing(new RuntimeException("Unable to create immutable list of children", e));
		}
	}

	@Override
	public Optional<IElementTreeNode> getChild(String localName) {
		logger.entry(localName);
		try {
			// Misses are cached as Optional.empty, so a name looked up before its child exists
			// stays empty until addChild invalidates that name.
			return logger.exit(childByLocalNameCache.get(localName));
		} catch (ExecutionException e) {
			throw logger.throwing(new RuntimeException("Unable to access cache of children by localName", e));
		}
	}

	void addChild(IElementTreeNode node) {
		logger.entry(node);
		childNodes.add(node);
		// invalidate caches
		nodeListCache.invalidate(NodeListKey.CHILDREN);
		childByLocalNameCache.invalidate(node.getLocalName());
		logger.exit();
	}

	@Override
	public boolean hasSlices() {
		return !sliceNodes.isEmpty();
	}

	@Override
	public ImmutableList<IElementTreeNode> getSlices() {
		logger.entry();
		try {
			return logger.exit(nodeListCache.get(NodeListKey.SLICES));
		} catch (ExecutionException e) {
			throw logger.throwing(new RuntimeException("Unable to create immutable list of slices", e));
		}
	}

	@Override
	public Optional<IElementTreeNode> getSlice(String name) {
		logger.entry(name);
		try {
			return logger.exit(sliceByNameCache.get(name));
		} catch (ExecutionException e) {
			throw logger.throwing(new RuntimeException("Unable to access cache of slices by name", e));
		}
	}

	void addSlice(IElementTreeNode node) {
		logger.entry(node);
		// The slice name is checked before anything changes, so a rejected node leaves the list
		// and caches untouched.
		String nodeSliceName = node.getSliceName().orElseThrow(
				() -> new IllegalArgumentException("Nodes added as slice must have a slice name set"));
		sliceNodes.add(node);
		// invalidate caches
		nodeListCache.invalidate(NodeListKey.SLICES);
		// Keyed by the slice name, matching what getSlice looks up, so an earlier miss for this
		// name is cleared.
		sliceByNameCache.invalidate(nodeSliceName);
		logger.exit();
	}

	@Override
	public String toString() {
		return "ElementTreeNode [snapshotElement=" + snapshotElement + ", localName=" + localName + ", sliceName="
				+ sliceName + "]";
	}

	/**
	 * Holds at most one entry per NodeListKey, each an immutable snapshot of the matching list at
	 * load time.
	 */
	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final LoadingCache<NodeListKey, ImmutableList<IElementTreeNode>> nodeListCache = CacheBuilder
			.newBuilder().build(new CacheLoader<>() {
				@Override
				public ImmutableList<IElementTreeNode> load(NodeListKey key) throws Exception {
					logger.entry(key);
					switch (key) {
					case CHILDREN:
						return logger.exit(ImmutableList.copyOf(childNodes));
					case SLICES:
						return logger.exit(ImmutableList.copyOf(sliceNodes));
					// Reached only if NodeListKey gets a constant without a case here.
					default:
						throw logger.throwing(new IllegalArgumentException());
					}
				}
			});

	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final LoadingCache<String, Optional<IElementTreeNode>> childByLocalNameCache = CacheBuilder
			.newBuilder().build(new CacheLoader<>() {
				@Override
				public Optional<IElementTreeNode> load(String key) throws Exception {
					logger.entry(key);
					// Searches the cached children list, so the first child in insertion order
					// with a matching local name wins. A later duplicate name never replaces it.
					return logger.exit(getChildren().stream().filter(n -> n.getLocalName().equals(key))
							.findFirst());
				}
			});

	@Getter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	private final LoadingCache<String, Optional<IElementTreeNode>> sliceByNameCache = CacheBuilder
			.newBuilder().build(new CacheLoader<>() {
				@Override
				public Optional<IElementTreeNode> load(String key) throws Exception {
					logger.entry(key);
					// As with children, the first slice added under a name is the one returned.
					return logger.exit(getSlices().stream()
							.filter(n -> n.getSliceName().orElse("").equals(key)).findFirst());
				}
			});

	/**
	 * Keys nodeListCache: one entry for the children copy and one for the slices copy.
	 */
	private enum NodeListKey {
		CHILDREN, SLICES;
	}
}
