package de.dranorel.fhir.dependencies;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.Optional;

/**
 * An instance of a dependency graph wraps a collection of dependencies with nodes referred to by dependencies. The collection must be
 * complete to provide a valid order for the creation of resources by specification provided dependencies. Therefore, this data structure
 * is not extendable. Use an {@link de.dranorel.fhir.dependencies.IDependencyGraphBuilder} to create a dependancy graph.
 */
public interface IDependencyGraph {

	/**
	 * Returns all nodes referred to by the dependencies of this graph.
	 * <p>
	 * The returned list is not ordered by dependencies. Use {@link #getOrderedNodeList()} to get a list ordered by dependencies.
	 * </p>
	 * @return list of nodes
	 */
	ImmutableList<IDependencyNode> getNodes();

	/**
	 * Returns a node by a URL if existing.
	 * @param url The URL of the node to return
	 * @return An optional node for the given URL
	 */
	Optional<IDependencyNode> getNode(URI url);

	/**
	 * Returns all dependencies within the dependency graph. The dependencies are given in random order.
	 * @return list of dependencies
	 */
	ImmutableList<IDependency> getDependencies();

	/**
	 * Returns all dependencies of the dependent node within the dependency graph. The dependencies are given in random order.
	 * @param dependent node for which to return all direct dependencies
	 * 
	 * @return list of dependencies
	 */
	ImmutableList<IDependency> getDependencies(IDependencyNode dependent);

	/**
	 * Returns all dependencies on the given node within the dependency graph. The dependencies are given in random order.
	 * @param dependency node for which to return all direct dependents
	 * 
	 * @return list of dependencies
	 */
	ImmutableList<IDependency> getDependents(IDependencyNode dependency);

	/**
	 * Returns the origins of all dependents of the given node within the dependency graph.
	 * @param dependency node for which to return the origins of all dependencies
	 * 
	 * @return set of origins of the dependencies on the given node
	 */
	ImmutableSet<IDependency.Origin> getDependentOrigins(IDependencyNode dependency);

	/**
	 * Returns a list of nodes ordered by dependencies.
	 * <p>
	 * The order ensures that no node depends on a later node allowing for graph traversal from depended to dependants.
	 * </p>
	 * @return a list ordered by dependencies between nodes
	 * @throws IllegalStateException when there is no order complying with all dependencies in the graph
	 */
	ImmutableList<IDependencyNode> getOrderedNodeList() throws IllegalStateException;

}
