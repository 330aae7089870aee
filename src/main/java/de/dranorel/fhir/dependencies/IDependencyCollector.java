package de.dranorel.fhir.dependencies;

/**
 * Public API to allow for user supplied implementations detecting dependencies based on resource instances.
 * <p>
 * Dependencies must be collected and recorded using the methods of the instance implementing this interface during the dependency
 * analysis of a resource. The more accurate any implementation describes the origin of a dependency using the provided methods, the
 * better it can be resolved.
 * </p>
 * <p>
 * Note that dependencies are unidirectional. It must be declared how the analyzed resource depends on other resources not vice versa.
 * </p>
 */
public interface IDependencyCollector {

	/**
	 * Records a resource identified by URI on which the resource under analysis explicitly depends. The most generic method for any
	 * resource.
	 * @param dependencyURI a unique resolvable URI to a resource on which the resource under analysis depends
	 */
	void collect(String dependencyURI, IDependency.Origin origin) throws DependencyException;

	/**
	 * Records a code system identified by URI on which the resource under analysis explicitly depends based on a code.
	 * @param dependencyCodeSystemURI a unique resolvable URI to a code system on which the resource under analysis depends
	 */
	void collect(String dependencyCodeSystemURI, IDependency.Origin dependencyOrigin, String codeId) throws DependencyException;

}
