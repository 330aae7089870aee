/*
 * Declares one generation step that consumes the process configuration and prepared type
 * information and may fail with GeneratorException.
 */
package de.dranorel.generator.structuredefinition;

import de.dranorel.generator.GeneratorException;
import de.dranorel.generator.structuredefinition.intermediate.ITypeInformation;
import de.dranorel.process.config.ProcessConfiguration;

public interface IStructureDefinitionGenerator {

    void generate(ProcessConfiguration configuration, ITypeInformation typeInformation) throws GeneratorException;

}
