package de.dranorel.process.config;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * A StructureDefinition to generate a class for.
 */
@Setter
public class StructureDefinitionClassConfiguration {

	@Getter
	private URI structureDefinition;
	@Getter
	private String className;
	private String targetNamespace;
	@Getter
	private StructureClassInstantiation instantiation;
	private List<NestedClassConfiguration> nestedClasses;

	/**
	 * Empty when the default namespace of the process applies.
	 */
	public Optional<String> getTargetNamespace() {
		return Optional.ofNullable(targetNamespace);
	}

	public ImmutableList<NestedClassConfiguration> getNestedClasses() {
		return nestedClasses == null ? ImmutableList.of() : ImmutableList.copyOf(nestedClasses);
	}
}
