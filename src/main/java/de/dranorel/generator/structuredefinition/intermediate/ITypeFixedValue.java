/*
 * Read-only view of one element's fixed value, forming a tree because each component returned by
 * getComponentValues is itself an ITypeFixedValue.
 */
package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.model.StringifiedValue;

import java.util.Optional;

public interface ITypeFixedValue {
	boolean isComplex();

	String getElementId();

	String getElementPath();

	String getLocalName();

	TypeName getType();

	Optional<StringifiedValue> getValue();

	ImmutableList<ITypeFixedValue> getComponentValues();
}
