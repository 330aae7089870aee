/*
 * Contract that turns one dependency node, under a process configuration, into type information,
 * returning empty when none results and throwing GeneratorException on failure.
 */
package de.dranorel.generator.structuredefinition.intermediate;

import de.dranorel.fhir.dependencies.IDependencyNode;
import de.dranorel.generator.GeneratorException;
import de.dranorel.process.config.ProcessConfiguration;

import java.util.Optional;

public interface ITypeInformationBuilder {

	public Optional<ITypeInformation> buildTypeInformation(ProcessConfiguration pConfig, IDependencyNode pNode)
			throws GeneratorException;
}
