package de.dranorel.fhir.dependencies;

import com.palantir.javapoet.TypeName;

import de.dranorel.packages.FhirResourceType;

import java.net.URI;
import java.util.Optional;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * Represents a node within the dependency graph representing a resource the iteration depends on.
 */
public interface IDependencyNode {

	/**
	 * URI of the resource the node represents.
	 */
	URI getResourceURI();

	/**
	 * If the node is associated to a specific instance of a FHIR resource, not just a URI, the instance.
	 */
	public Optional<IBaseResource> getResource();

	/**
	 * If the node is associated to a specific resource type, the resource type.
	 */
	public Optional<FhirResourceType> getResourceType();

	/**
	 * If the node is associated to a specific resource type, the resource type in the used FHIR framework.
	 */
	Optional<TypeName> getFrameworkType();

}
