package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import de.dranorel.fhir.ClassAnnotation;
import de.dranorel.process.config.NestedClassConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;

import java.net.URI;
import java.util.Optional;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * Intermediate description of one class to be generated. Nested types form a tree of the same
 * interface.
 */
public interface ITypeInformation {
	URI getResourceURI();

	IBaseResource getResource();

	Optional<String> getElementId();

	// TECHNICAL --------------------------------------------------------------//

	/**
	 * True if type is generated as part of this process
	 */
	boolean isGenerated();

	/**
	 * Name of the StructureDefinition of the type
	 */
	String getDefinitionName();

	// JAVA -------------------------------------------------------------------//
	/**
	 * Description of the profile (and thus the generated class) as retrieved
	 * from the StructureDefinition
	 */
	Optional<String> getDescription();

	/**
	 * Unique {@link TypeName} of the type as generated in java.
	 */
	TypeName getTypeName();

	// META -------------------------------------------------------------------//
	/**
	 * {@link ClassAnnotation} required if the java class constructed is a
	 * extension.
	 */
	Optional<ClassAnnotation> getClassAnnotation();

	/**
	 * Original, {@link StructureDefinitionClassConfiguration} corresponding to this
	 * {@link ITypeInformation}.
	 */
	Optional<StructureDefinitionClassConfiguration> getTopLevelConfiguration();

	/**
	 * Original, {@link NestedClassConfiguration} corresponding to this
	 * {@link ITypeInformation}.
	 */
	Optional<NestedClassConfiguration> getNestedConfiguration();

	/**
	 * {@link TypeName} of the parent class, if any.
	 */
	Optional<TypeName> getParentTypeName();

	// ATTRIBUTES -------------------------------------------------------------//

	/**
	 * All attributes of the type
	 */
	ImmutableList<ITypeAttribute> getAttributes();

	/**
	 * Fixed values that apply to elements of this type, one entry per fixed element. Complex
	 * entries carry their parts as component values.
	 */
	ImmutableList<ITypeFixedValue> getFixedValues();

	/**
	 * Nested types of the java class
	 */
	ImmutableList<ITypeInformation> getNestedTypes();

}
