/*
 * Intermediate model of one type to generate. The builder sets the identifying and Optional
 * fields, while attributes, fixed values and nested types grow through the add methods. Each list
 * getter returns an immutable copy. Lombok Value makes the fields private and final, but the three
 * lists themselves stay mutable.
 */
package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import de.dranorel.fhir.ClassAnnotation;
import de.dranorel.process.config.NestedClassConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * The builder sets the description of the type; attributes, fixed values and nested types are
 * added afterwards, in the order in which they are generated.
 */
@Value
@Builder(setterPrefix = "with")
public class TypeInformation implements ITypeInformation {
	URI resourceURI;
	IBaseResource resource;
	boolean generated;
	String definitionName;
	TypeName typeName;
	/**
	 * Builder.Default keeps each Optional field empty rather than null when the builder is not
	 * given a value.
	 */
	@Builder.Default
	Optional<String> elementId = Optional.empty();
	@Builder.Default
	Optional<String> description = Optional.empty();
	@Builder.Default
	Optional<ClassAnnotation> classAnnotation = Optional.empty();
	@Builder.Default
	Optional<StructureDefinitionClassConfiguration> topLevelConfiguration = Optional.empty();
	@Builder.Default
	Optional<NestedClassConfiguration> nestedConfiguration = Optional.empty();
	@Builder.Default
	Optional<TypeName> parentTypeName = Optional.empty();

	/**
	 * The getter is hidden so callers see only the copies from getAttributes; entries arrive
	 * through addAttribute.
	 */
	@Getter(AccessLevel.NONE)
	List<ITypeAttribute> attributeList = new ArrayList<>();
	@Getter(AccessLevel.NONE)
	List<ITypeFixedValue> fixedValueList = new ArrayList<>();
	@Getter(AccessLevel.NONE)
	List<ITypeInformation> nestedTypeList = new ArrayList<>();

	@Override
	public ImmutableList<ITypeAttribute> getAttributes() {
		// A fresh copy on every call; Guava's copyOf throws NullPointerException if a null
		// attribute was added.
		return ImmutableList.copyOf(attributeList);
	}

	public void addAttribute(ITypeAttribute attribute) {
		attributeList.add(attribute);
	}

	@Override
	public ImmutableList<ITypeFixedValue> getFixedValues() {
		return ImmutableList.copyOf(fixedValueList);
	}

	public void addFixedValue(ITypeFixedValue fixedValue) {
		fixedValueList.add(fixedValue);
	}

	@Override
	public ImmutableList<ITypeInformation> getNestedTypes() {
		return ImmutableList.copyOf(nestedTypeList);
	}

	public void addNestedType(ITypeInformation nestedType) {
		nestedTypeList.add(nestedType);
	}
}
