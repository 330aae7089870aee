package de.dranorel.process.config;

import java.io.File;
import java.util.Optional;

import lombok.Setter;

/**
 * One FHIR package (an npm .tgz file) to read resources from.
 */
@Setter
public class PackageSourceConfiguration {

	private File sourceFile;

	public Optional<File> getSourceFile() {
		return Optional.ofNullable(sourceFile);
	}
}
