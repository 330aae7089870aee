package de.dranorel.fhir.dependencies;

import com.palantir.javapoet.TypeName;

import de.dranorel.packages.FhirResourceType;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Value;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * A node within the dependency graph representing a resource the iteration depends on.
 */
@Value
@Builder(setterPrefix = "with")
public class DependencyNode implements IDependencyNode {

	/**
	 * URI of the resource the node represents.
	 */
	URI resourceURI;

	/**
	 * If the node is associated to a specific instance of a FHIR resource, not just a URI, the instance.
	 */
	@Default
	Optional<IBaseResource> resource = Optional.empty();

	/**
	 * If the node is associated to a specific resource type, the resource type.
	 */
	@Default
	Optional<FhirResourceType> resourceType = Optional.empty();

	/**
	 * If the node is associated to a specific resource type, the resource type in the used FHIR framework.
	 */
	@Default
	Optional<TypeName> frameworkType = Optional.empty();

	/**
	 * Overrides the Lombok toString to leave out the resource instance and resource type, keeping
	 * the output to the URI and framework type.
	 */
	@Override
	public String toString() {
		// The framework type is printed only when present, so nodes known only by URI print just
		// the URI.
		if (frameworkType.isPresent()) {
			return "DependencyNode [resourceURI=" + resourceURI + ", frameworkType=" + frameworkType.get() + "]";
		}

		return "DependencyNode [resourceURI=" + resourceURI + "]";
	}

}
