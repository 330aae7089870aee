/*
 * Holds an immutable list of dependency nodes and the dependencies between them, checks at
 * construction that every dependency refers only to listed nodes, and answers queries over them.
 * The lookup by resource URI, the dependency-first ordering and the per-node dependency, dependent
 * and origin lists are computed lazily on first use and then kept, each derived from the two
 * lists. Equality and hash code cover only the two lists, so the derived caches never affect
 * comparison. The ordering throws IllegalStateException when the graph contains a cycle.
 */
package de.dranorel.fhir.dependencies;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.XSlf4j;

/**
 * Encapsulation of the dependency graph built from a set of dependencyNodes.
 */
@EqualsAndHashCode
@XSlf4j
public final class DependencyGraph implements IDependencyGraph {

    private final ImmutableList<IDependencyNode> dependencyNodes;
    /**
     * Fixed at construction; checkConsistency guarantees that every dependent, dependency and
     * fallback is contained in the node list.
     */
    private final ImmutableList<IDependency> dependencies;

    /**
     * Index from resource URI to nodes, built once on the first getNode call; a multimap keeps
     * several nodes sharing one URI so that getNode can detect them instead of one silently
     * replacing another.
     */
    @EqualsAndHashCode.Exclude
    private final Supplier<Multimap<URI, IDependencyNode>> indexByResourceURISupplier = Suppliers.memoize(() -> {
        logger.entry();
        Multimap<URI, IDependencyNode> map = MultimapBuilder.hashKeys().arrayListValues().build();
        for (IDependencyNode node : getNodes()) {
            map.put(node.getResourceURI(), node);
        }
        return logger.exit(map);
    });

    /**
     * Dependency-first ordering, built once on the first getOrderedNodeList call by repeated
     * passes that each peel off the nodes that are no longer the dependent of any remaining
     * dependency.
     */
    @EqualsAndHashCode.Exclude
    private final Supplier<ImmutableList<IDependencyNode>> orderedListSupplier = Suppliers.memoize(() -> {
        logger.entry();
        List<IDependencyNode> result = new ArrayList<>();
        List<IDependencyNode> remainingNodes = new ArrayList<>(getNodes());
        List<IDependency> remainingDependencies = new ArrayList<>(getDependencies());
        while (!remainingNodes.isEmpty()) {
            // The dependent set is computed once per pass, so a node freed by removals in this
            // pass is emitted only in the next one; e.g. with A depending on B, pass one emits B
            // and drops A->B, and pass two emits A, giving [B, A].
            Set<IDependencyNode> dependentNodes = remainingDependencies.stream().map(IDependency::getDependent)
                    .collect(Collectors.toSet());
            Set<IDependencyNode> processedNodes = new HashSet<>();
            for (IDependencyNode node : remainingNodes) {
                if (!dependentNodes.contains(node)) {
                    // Remove all remaining dependencies pointing to this node
                    remainingDependencies.removeIf(dep -> dep.getDependency() == node);
                    result.add(node);
                    processedNodes.add(node);
                }
            }
            remainingNodes.removeAll(processedNodes);
            // A pass that emits nothing means every remaining node is still the dependent of some
            // remaining dependency, which only a cycle or nodes depending on one can cause; the
            // leftovers are logged before the exception reaches the caller.
            if (processedNodes.isEmpty()) {
                logUnresolvedDependencies(remainingNodes, remainingDependencies);
                throw logger.throwing(new IllegalStateException(
                        "Unable to resolve any more dependencies - is the dependency graph acyclic?"));
            }
        }
        return logger.exit(ImmutableList.copyOf(result));
    });

    /**
     * Per-node list of dependencies in which that node is the dependent, filled on first request
     * by scanning all dependencies and matching by reference.
     */
    @EqualsAndHashCode.Exclude
    private final LoadingCache<IDependencyNode, ImmutableList<IDependency>> nodeDependenciesCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<IDependencyNode, ImmutableList<IDependency>>() {
                @Override
                public ImmutableList<IDependency> load(IDependencyNode dependencyNode) throws Exception {
                    return ImmutableList
                            .copyOf(dependencies.stream().filter(d -> d.getDependent() == dependencyNode).toList());
                }
            });

    /**
     * Per-node list of dependencies in which that node is the dependency, i.e. its dependents,
     * found the same way.
     */
    @EqualsAndHashCode.Exclude
    private final LoadingCache<IDependencyNode, ImmutableList<IDependency>> nodeDependentsCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<IDependencyNode, ImmutableList<IDependency>>() {
                @Override
                public ImmutableList<IDependency> load(IDependencyNode dependencyNode) throws Exception {
                    return ImmutableList
                            .copyOf(dependencies.stream().filter(d -> d.getDependency() == dependencyNode).toList());
                }
            });

    /**
     * Per-node set of distinct origins across the node's dependents; it is derived from the
     * dependents cache, so that scan is done only once.
     */
    @EqualsAndHashCode.Exclude
    private final LoadingCache<IDependencyNode, ImmutableSet<IDependency.Origin>> nodeDependentsOriginsCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<IDependencyNode, ImmutableSet<IDependency.Origin>>() {
                @Override
                public ImmutableSet<IDependency.Origin> load(IDependencyNode dependencyNode) throws Exception {
                    return ImmutableSet.copyOf(
                            nodeDependentsCache.get(dependencyNode).stream().map(d -> d.getOrigin()).collect(Collectors.toSet()));
                }
            });

    /**
     * Package-private; it copies both collections and validates them immediately, so an
     * inconsistent graph is never constructed.
     */
    DependencyGraph(Collection<IDependencyNode> dependencyNodes, Collection<IDependency> dependencies) {
        this.dependencyNodes = ImmutableList.copyOf(dependencyNodes);
        this.dependencies = ImmutableList.copyOf(dependencies);
        checkConsistency();
    }

    @Override
    public ImmutableList<IDependencyNode> getNodes() {
        return dependencyNodes;
    }

    @Override
    public Optional<IDependencyNode> getNode(URI resourceURI) {
        logger.entry(resourceURI);
        Multimap<URI, IDependencyNode> index = indexByResourceURISupplier.get();
        if (index.containsKey(resourceURI)) {
            Collection<IDependencyNode> entries = index.get(resourceURI);
            // More than one node under a URI breaks the graph's invariant and raises
            // IllegalStateException rather than returning one of them arbitrarily.
            switch (entries.size()) {
            case 0:
                return logger.exit(Optional.empty());
            case 1:
                return logger.exit(entries.stream().findAny());
            default:
                throw new IllegalStateException(
                        "Multiple dependencyNodes found for a single resource - something went wrong during the construction of the dependency graph");
            }
        }
        return logger.exit(Optional.empty());
    }

    @Override
    public ImmutableList<IDependency> getDependencies() {
        return dependencies;
    }

    /**
     * Membership is tested with equals against the node list, and the first violating dependency
     * aborts construction; a dependency without a fallback skips the third check.
     */
    private void checkConsistency() {
        for (IDependency dep : dependencies) {
            if (!dependencyNodes.contains(dep.getDependency())) {
                throw new IllegalStateException(String
                        .format("%s contains dependency node that is not in the node list", dep));
            }
            if (!dependencyNodes.contains(dep.getDependent())) {
                throw new IllegalStateException(String
                        .format("%s contains dependent node that is not in the node list", dep));
            }
            Optional<IDependencyNode> fallback = dep.getFallback();
            if (fallback.isPresent() && !dependencyNodes.contains(fallback.get())) {
                throw new IllegalStateException(String
                        .format("%s contains fallback node that is not in the node list", dep));
            }
        }
    }

    /**
     * Logs the sequences for which no "resolution" was possible, i.e. the remaining nodes and dependencies of the dependency graph.
     */
    private void logUnresolvedDependencies(List<IDependencyNode> remainingNodes,
            List<IDependency> remainingDependencies) {
        logger.entry();
        logger.error("Unable to resolve any more dependencies - is the dependency graph acyclic?");
        // Log the nodes and determine the maximum URI length
        logger.info("Remaining dependencyNodes:");
        // The widest URI among the remaining nodes sets the column width, so the arrows in the
        // dependency lines below line up.
        int maxURILength = 0;
        for (IDependencyNode node : remainingNodes) {
            logger.info("  {}", node.getResourceURI());
            maxURILength = Math.max(maxURILength, node.getResourceURI().toString().length());
        }
        logger.info("Remaining dependencies:");
        // Sorts the caller's list in place by dependent URI, then by dependency URI, so that the
        // edges of one node are grouped together; the caller throws right afterwards, so the
        // reordering is not seen elsewhere.
        remainingDependencies.sort((o1, o2) -> {
            int c1 = o1.getDependent().getResourceURI().compareTo(o2.getDependent().getResourceURI());
            if (c1 == 0) {
                return o1.getDependency().getResourceURI().compareTo(o2.getDependency().getResourceURI());
            }
            return c1;
        });
        for (IDependency dependency : remainingDependencies) {
            logger.info("  {} --> {}",
                    padString(dependency.getDependent().getResourceURI().toString(), maxURILength),
                    dependency.getDependency().getResourceURI().toString());
        }
        logger.exit();
    }

    @Override
    public ImmutableList<IDependencyNode> getOrderedNodeList() throws IllegalStateException {
        // The first call runs the ordering and later calls return the same list; on a cycle the
        // IllegalStateException propagates from here.
        return orderedListSupplier.get();
    }

    @Override
    public ImmutableList<IDependency> getDependencies(IDependencyNode dependencyNode) {
        // The cache runs its loader on the first request for a node; a checked failure in the
        // loader arrives as ExecutionException and is logged and turned into an empty list.
        try {
            return nodeDependenciesCache.get(dependencyNode);
        } catch (ExecutionException e) {
            logger.error("Error determining dependencies of {}", dependencyNode.getResourceURI(), e);
            return ImmutableList.of();
        }
    }

    @Override
    public ImmutableList<IDependency> getDependents(IDependencyNode dependencyNode) {
        try {
            // Same caching and failure handling as getDependencies, using the dependents cache.
            return nodeDependentsCache.get(dependencyNode);
        } catch (ExecutionException e) {
            logger.error("Error determining dependents of {}", dependencyNode.getResourceURI(), e);
            return ImmutableList.of();
        }
    }

    @Override
    public ImmutableSet<IDependency.Origin> getDependentOrigins(IDependencyNode dependencyNode) {
        try {
            return nodeDependentsOriginsCache.get(dependencyNode);
        } catch (ExecutionException e) {
            logger.error("Error determining origins of {}", dependencyNode.getResourceURI(), e);
            return ImmutableSet.of();
        }
    }

    /**
     * Returns the input string right-aligned to {@code length} characters, padded with leading spaces if it is
     * shorter and truncated if it is longer.
     */
    private String padString(String input, int length) {
        // For length 20 this builds %20.20s: the width pads on the left and the precision cuts, so
        // "abc" becomes 17 spaces plus "abc", and a 25-character input keeps only its first 20
        // characters.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("%");
        stringBuilder.append(length);
        stringBuilder.append(".");
        stringBuilder.append(length);
        stringBuilder.append("s");
        return String.format(stringBuilder.toString(), input);
    }
}
