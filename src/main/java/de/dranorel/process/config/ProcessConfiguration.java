package de.dranorel.process.config;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * The configuration of one generation run.
 */
@Setter
public class ProcessConfiguration {

	@Getter
	private FhirVersionEnum fhirVersion;
	/**
	 * Folder that the generated sources are written to.
	 */
	@Getter
	private String outputPath;
	private String defaultNamespace;
	private List<PackageSourceConfiguration> packageSources;
	private List<ValueSetEnumConfiguration> valueSetEnums;
	private List<StructureDefinitionClassConfiguration> structureDefinitionClasses;

	/**
	 * Empty when every entry names its own target namespace.
	 */
	public Optional<String> getDefaultNamespace() {
		return Optional.ofNullable(defaultNamespace);
	}

	public ImmutableList<PackageSourceConfiguration> getPackageSources() {
		return packageSources == null ? ImmutableList.of() : ImmutableList.copyOf(packageSources);
	}

	public ImmutableList<ValueSetEnumConfiguration> getValueSetEnums() {
		return valueSetEnums == null ? ImmutableList.of() : ImmutableList.copyOf(valueSetEnums);
	}

	public ImmutableList<StructureDefinitionClassConfiguration> getStructureDefinitionClasses() {
		return structureDefinitionClasses == null ? ImmutableList.of() : ImmutableList.copyOf(structureDefinitionClasses);
	}

	/**
	 * @return the class configured for the StructureDefinition; of several, the last one, whose
	 *         class name the type name registry keeps
	 */
	public Optional<StructureDefinitionClassConfiguration> getStructureDefinition(URI structureDefinition) {
		return getStructureDefinitionClasses().stream()
				.filter(c -> structureDefinition.equals(c.getStructureDefinition()))
				.reduce((first, second) -> second);
	}
}
