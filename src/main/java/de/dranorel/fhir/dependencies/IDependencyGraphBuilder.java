package de.dranorel.fhir.dependencies;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * A builder to created instances of a dependency graph from a collection of evaluated resources.
 */
public interface IDependencyGraphBuilder {

	/**
	 * Adds a resource from which a part of the dependency graph can be built.
	 * <p>
	 * Note that the resource has to be analyzed and resolved, an more specifically be explored with a resource explorer, before adding
	 * the resource.
	 * </p>
	 * @param resource for which to add a new dependency graph to existing ones
	 */
	void addResource(IBaseResource resource) throws DependencyException;

	/**
	 * Returns an instance of a dependency graph built from resources added to the builder.
	 * <p>
	 * Performs dependency resolution and validation of the structural correctness of the graph. Shall therefore only be called if all
	 * resources have been added.
	 * </p>
	 * @return an instance of a dependency graph
	 */
	IDependencyGraph build() throws DependencyException;

}
