package de.dranorel.process.config;

import java.net.URI;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * A ValueSet to generate an enum for.
 */
@Setter
public class ValueSetEnumConfiguration {

	@Getter
	private URI valueSet;
	@Getter
	private String enumName;
	private String targetNamespace;

	/**
	 * Empty when the default namespace of the process applies.
	 */
	public Optional<String> getTargetNamespace() {
		return Optional.ofNullable(targetNamespace);
	}
}
