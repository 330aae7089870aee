/*
 * Lombok value object for an element's fixed value; the component list starts empty and grows
 * through addComponentValue, even after building.
 */
package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.model.StringifiedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

@Value
@Builder(setterPrefix = "with")
public class TypeFixedValue implements ITypeFixedValue {
	String elementId;
	String elementPath;
	String localName;
	TypeName type;
	@Builder.Default
	Optional<StringifiedValue> value = Optional.empty();

	/**
	 * No getter is exposed, so callers append through addComponentValue, and readers get a copy
	 * from getComponentValues.
	 */
	@Getter(AccessLevel.NONE)
	List<ITypeFixedValue> componentValueList = new ArrayList<>();

	@Override
	public boolean isComplex() {
		// A value with no components counts as a leaf, even when value is empty.
		return !componentValueList.isEmpty();
	}

	@Override
	public ImmutableList<ITypeFixedValue> getComponentValues() {
		return ImmutableList.copyOf(componentValueList);
	}

	public void addComponentValue(ITypeFixedValue value) {
		componentValueList.add(value);
	}

	@Override
	public String toString() {
		// A present value wins; otherwise components are comma-joined, and an empty list yields
		// values={  }.
		if (value.isPresent()) {
			return "TypeFixedValue " + "[elementID=" + elementId + ", value=" + value.get() + "]";
		}
		return "TypeFixedValue " + "[elementID=" + elementId + ", values={ "
				+ componentValueList.stream().map(ITypeFixedValue::toString).collect(Collectors.joining(", "))
				+ " }]";
	}

}
