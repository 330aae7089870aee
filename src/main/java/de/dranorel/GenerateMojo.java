/*
 * A Maven goal, bound by default to generate-sources, that copies its plugin parameters into a
 * ProcessConfiguration, runs the injected processor on it and then adds the output folder to the
 * project's compile sources.
 */
package de.dranorel;

import ca.uhn.fhir.context.FhirVersionEnum;

import de.dranorel.process.IProcessor;
import de.dranorel.process.ProcessException;
import de.dranorel.process.config.PackageSourceConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;
import de.dranorel.process.config.ValueSetEnumConfiguration;

import java.util.List;

import javax.inject.Inject;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Generates Java enums and classes from the configured FHIR packages and adds them to the
 * project's compile sources.
 */
@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class GenerateMojo extends AbstractMojo {

	/**
	 * Set once through the injecting constructor; the mojo only assembles the configuration, and
	 * all generation work happens in this processor.
	 */
	private final IProcessor processor;

	@Parameter(defaultValue = "${project}", readonly = true, required = true)
	private MavenProject project;

	@Parameter
	private FhirVersionEnum fhirVersion;

	/**
	 * The same string becomes the processor's output folder and the added source root, so both
	 * point at one place.
	 */
	@Parameter(defaultValue = "${project.build.directory}/generated-sources/dranorel")
	private String outputPath;

	@Parameter
	private String defaultNamespace;

	/**
	 * Null when the POM leaves it out; ProcessConfiguration's getter then returns an empty list
	 * instead.
	 */
	@Parameter
	private List<PackageSourceConfiguration> packageSources;

	@Parameter
	private List<ValueSetEnumConfiguration> valueSetEnums;

	@Parameter
	private List<StructureDefinitionClassConfiguration> structureDefinitionClasses;

	@Inject
	public GenerateMojo(final IProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void execute() throws MojoExecutionException {
		final ProcessConfiguration config = new ProcessConfiguration();
		config.setFhirVersion(fhirVersion);
		config.setOutputPath(outputPath);
		config.setDefaultNamespace(defaultNamespace);
		config.setPackageSources(packageSources);
		config.setValueSetEnums(valueSetEnums);
		config.setStructureDefinitionClasses(structureDefinitionClasses);
		try {
			this.processor.execute(config);
		} catch (ProcessException | RuntimeException e) {
			// Catching RuntimeException as well makes any processor failure fail the build, with
			// the original cause attached.
			throw new MojoExecutionException(e.getMessage(), e);
		}
		// Reached only after a successful run, so a failed generation adds no source root.
		project.addCompileSourceRoot(outputPath);
	}
}
