package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.collect.ImmutableCollection;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.implementations.IMappedType;
import de.dranorel.accessors.model.IElementDefinitionAccessor;

import java.util.Optional;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Lombok makes the fields private and final and generates getters, so instances cannot be changed
 * after building. Builder setters use the "with" prefix, for example withJavaName.
 */
@Value
@Builder(builderClassName = "TypeAttributeBuilder", setterPrefix = "with")
public class TypeAttribute implements ITypeAttribute {
	// JAVA -------------------------------------------------------------------//

	/**
	 * The name of the java attribute as defined in the java model
	 */
	String javaName;

	// META -------------------------------------------------------------------//

	/**
	 * The name of the associated element as defined in aggregated
	 * StructureDefinition.
	 */
	String fhirName;

	/**
	 * The id of the associated element as defined in aggregated
	 * StructureDefinition.
	 */
	String elementId;

	/**
	 * The element associated with this.
	 */
	IElementDefinitionAccessor element;

	/**
	 * The min cardinality of the associated ElementDefinition
	 */
	int min;

	/**
	 * The max cardinality of the associated ElementDefinition
	 */
	int max;

	/**
	 * The type of java attribute to be generated
	 */
	TypeName attributeType;

	/**
	 * The mapped types of the element.
	 */
	@Singular
	ImmutableCollection<IMappedType> modelTypes;

	/**
	 * True if this element is a extension.
	 */
	boolean extension;

	/**
	 * True if this element is a modifier.
	 */
	boolean modifier;

	/**
	 * URL of the associated extension if applicable.
	 */
	@Builder.Default
	Optional<String> extensionUrl = Optional.empty();

	/**
	 * Definition of the attribute as defined by the profile, if any.
	 */
	@Builder.Default
	Optional<String> definition = Optional.empty();

	/**
	 * Short definition of the attribute as defined by the profile, if any.
	 */
	@Builder.Default
	Optional<String> shortDefinition = Optional.empty();

	/**
	 * The URL of value set this attribute shall bound to.
	 */
	@Builder.Default
	Optional<String> bindingValueSet = Optional.empty();

	/**
	 * Prints only the two names and the definition; element, types and cardinality are left out.
	 */
	@Override
	public String toString() {
		return "TypeAttribute [javaName=" + javaName + ", fhirName=" + fhirName + ", definition=" + definition + "]";
	}

}
