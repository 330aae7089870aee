package de.dranorel.fhir.dependencies;

import java.util.Optional;

/**
 * Represents dependencies between two resources the iteration depends on.
 * <p>
 * A dependency is directed and by definition is a dependency of a depended resource from a depending resource so that it specifically
 * defines the order how ressources have to be introduced to maintain FHIR consistency.
 * </p>
 * <p>
 * It may originate from various data structures in a resource, like a structure definition, a value set or a code system. It may be
 * associated to a URI to a resource, identified by a no longer present URI or to a FHIR language construct.
 * </p>
 */
public interface IDependency {

	/**
	 * Describes what language construct generated the dependency.
	 */
	public enum Origin {
		/**
		 * A structure definition has another structure definition as its base.
		 */
		BASE_DEFINITION,

		/**
		 * A code or codeable concept element depends on a value set or another code system defined within the source tree.
		 */
		BINDING_VALUE_SET,

		/**
		 * An extension is typed by a code or a codeable.
		 */
		TYPE_CODE,

		/**
		 * An extension is typed by a profile to another structure definition.
		 */
		TYPE_PROFILE,

		/**
		 * An element is of a reference type with a target profile.
		 */
		TYPE_TARGET_PROFILE,

		/**
		 * A value set composes a code system included in its compose.
		 */
		COMPOSE_CODE_SYSTEM,

		/**
		 * A value set composes another value set included in its compose.
		 */
		COMPOSE_VALUE_SET,

		/**
		 * A code system is a supplement of another code system.
		 */
		CODE_SYSTEM_SUPPLEMENTS,

		/**
		 * A code system includes a value set during compose of the code system.
		 */
		CODE_SYSTEM_VALUE_SET,
	}

	/**
	 * Returns the node representing the resource depending from the associated node returned by {@link #getDependency()}.
	 * @return node of the depending resource
	 */
	IDependencyNode getDependent();

	/**
	 * Returns the node representing the resource the dependent, the associated node returned by {@link #getDependent()}, depends from.
	 * @return node of the depended resource
	 */
	IDependencyNode getDependency();

	/**
	 * Returns the origin of the dependency about the full FHIR language construct where the dependency was detected. The dependency may
	 * specifically be represented by an element or codeable concept in the language construct.
	 * @return the origin of the dependency
	 */
	Origin getOrigin();

	/**
	 * Returns the node of the depended resource if the dependency is unresolved and the depended resource was just replaced by some
	 * resolvable resource.
	 * @return node of the previously depended resource
	 */
	Optional<IDependencyNode> getFallback();

}
