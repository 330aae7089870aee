package de.dranorel.accessors.implementations;

import com.google.common.collect.ImmutableCollection;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.PrimitiveDatatype;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

/**
 * A locator to determine framework types of FHIR resources, elements and more.
 */
public interface IFrameworkTypeLocator {
	/**
	 * @param resourceURI The URI to determine the framework type for
	 * @return The framework type for the given URI or an empty optional
	 */
	Optional<TypeName> determineType(URI resourceURI);
	
	/**
	 * @param element The element to determine the possible model types for
	 * @return The possible model types
	 * @throws TypeLocatorException Thrown if the element describes an illegal type
	 */
	ImmutableCollection<IMappedType> determineModelTypes(IElementDefinitionAccessor element) throws TypeLocatorException;

	/**
	 * @param element The element to determine the possible model types for
	 * @param preferredTypeMapper A mapper to map a type URI to a preferred type
	 * @return The possible model types
	 * @throws TypeLocatorException Thrown if the element describes an illegal type
	 */
	ImmutableCollection<IMappedType> determineModelTypes(IElementDefinitionAccessor element, Function<URI, Optional<TypeName>> preferredTypeMapper) throws TypeLocatorException;

	/**
	 * @param type A primitive data type
	 * @return The primitive type used for representing the given data type 
	 */
	TypeName getPrimitiveType(PrimitiveDatatype type);
	
	/**
	 * @return The configuration type used in generated types
	 */
	TypeName getConfigurationType();
	
	/**
	 * @return The type for backbone elements
	 */
	TypeName getBackboneElementType();
	
	/**
	 * @return The type for extensions
	 */
	TypeName getExtensionType();
	
	/**
	 * @return The framework base type
	 */
	TypeName getBaseType();
	
	/**
	 * @return The framework's interface for all generic types
	 */
	TypeName getGenericType();

	/**
	 * @return The type for FHIR coding datatypes
	 */
	TypeName getCodingType();
	
	/**
	 * @return The type of entries of a configuration's property map
	 */
	TypeName getPropertyType();
	
	/**
	 * @param type A data type
	 * @return {@code true} iff the given type is derived from a primitive type
	 */
	boolean isDerivedFromPrimitiveType(TypeName type);
	
	/**
	 * It may not always be possible to cast a type to a primitive type due to generics.
	 * In that case, a cast to base type is required first. 
	 * 
	 * @param targetType A type that cannot be casted to a primitive type
	 * @return A casting method to base type to be used prior to the cast, or an empty 
	 *         optional if no cast to base type is necessary
	 */
	Optional<String> getBaseCastingMethod(TypeName targetType);
	
	/**
	 * @param reference A structure definition reference, absolute or relative
	 * @return An absolute structure definition reference
	 * @throws URISyntaxException
	 */
	URI makeAbsoluteStructureDefinitionReference(String reference) throws URISyntaxException;
	
	/**
	 * @param reference A value set reference, absolute or relative
	 * @return An absolute value set reference
	 * @throws URISyntaxException
	 */
	URI makeAbsoluteValueSetReference(String reference) throws URISyntaxException;
	
	/**
	 * @param frameworkType A type declared in the foundation library
	 * @return The corresponding primitive type or an empty optional if the given type is not 
	 * a primitive type
	 */
	Optional<TypeName> determinePrimitiveType(TypeName frameworkType);
}
