/*
 * Immutable value object holding everything the code emitter needs to write one enum, built
 * through a Lombok builder with setters prefixed by "with".
 */
package de.dranorel.generator.valueset;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.TypeName;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

@Getter
@EqualsAndHashCode
@Builder(setterPrefix = "with")
public final class EnumData {

	private final ClassName className;
	private final String valueSetName;
	private final String valueSetURL;
	private final Optional<String> description;
	private final TypeName codingType;
	private final String outputPath;
	/**
	 * Singular lets the builder add constants one at a time or as a whole collection.
	 */
	@Singular
	private final ImmutableList<EnumConstant> enumConstants;

}
