package de.dranorel.accessors.implementations;

import com.palantir.javapoet.TypeName;

import java.net.URI;
import java.util.Optional;

/**
 * Result of mapping one element type entry. The builders in FrameworkTypeLocatorBase set either a
 * preferred type or a framework type, not both, and getType returns whichever is present.
 */
public interface IMappedType {
	/**
	 * @return The type's profile or an empty optional
	 */
	Optional<String> getProfile();
	
	/**
	 * @return The type's profile URI or an empty optional
	 */
	Optional<URI> getProfileURI();
	
	/**
	 * @return The type's code or an empty optional
	 */
	Optional<String> getTypeCode();

	/**
	 * @return The type's code URI or an empty optional
	 */
	Optional<URI> getTypeCodeURI();
	
	/**
	 * @return The preferred framework type or an empty optional
	 */
	Optional<TypeName> getPreferredType();
	
	/**
	 * @return The framework model type or an empty optional
	 */
	Optional<TypeName> getFrameworkType();
	
	/**
	 * @return The framework or preferred type or an empty optional
	 */
	Optional<TypeName> getType();
}
