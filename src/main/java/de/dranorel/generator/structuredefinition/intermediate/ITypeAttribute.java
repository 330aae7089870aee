package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.collect.ImmutableCollection;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.implementations.IMappedType;
import de.dranorel.accessors.model.IElementDefinitionAccessor;

import java.util.Optional;

/**
 * Read-only view of one attribute of a generated class, tying the Java field name and Java type to
 * the element it comes from. TypeAttribute implements it with Lombok-generated getters, so the
 * boolean getters isExtension and isModifier map to fields named extension and modifier. The
 * Optional getters are empty when a value is absent.
 */
public interface ITypeAttribute {
	// JAVA -------------------------------------------------------------------//

	/**
	 * The name of the java attribute as defined in the java model
	 */
	String getJavaName();

	// META -------------------------------------------------------------------//
	/**
	 * The name of the associated element as defined in aggregated
	 * StructureDefinition
	 */
	String getFhirName();

	/**
	 * The id of the element associated with this.
	 */
	String getElementId();

	/**
	 * The element associated with this.
	 */
	IElementDefinitionAccessor getElement();

	/**
	 * The min cardinality of the associated ElementDefinition
	 */
	int getMin();

	/**
	 * The max cardinality of the associated ElementDefinition
	 */
	int getMax();

	/**
	 * The type of java attribute to be generated
	 */
	TypeName getAttributeType();

	/**
	 * The mapped types of the element.
	 */
	ImmutableCollection<IMappedType> getModelTypes();

	/**
	 * True if this element is a extension.
	 */
	boolean isExtension();

	/**
	 * True if this element is a modifier extension.
	 */
	boolean isModifier();

	/**
	 * URL of the associated extension if applicable.
	 */
	Optional<String> getExtensionUrl();

	/**
	 * Definition of the attribute as defined by the profile, if any.
	 */
	Optional<String> getDefinition();

	/**
	 * Short definition of the attribute as defined by the profile, if any.
	 */
	Optional<String> getShortDefinition();

	/**
	 * The URL of the value set this attribute is bound to, if any.
	 */
	Optional<String> getBindingValueSet();
}
