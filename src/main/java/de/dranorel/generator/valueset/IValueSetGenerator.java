package de.dranorel.generator.valueset;

import de.dranorel.generator.GeneratorException;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.ValueSetEnumConfiguration;

/**
 * Turns one configured ValueSet into a generated enum, if an enum name is registered for it.
 */
public interface IValueSetGenerator {

	/**
	 * Generates the enum for the provided ValueSet
	 *
	 * @throws GeneratorException
	 */
	void generate(ProcessConfiguration processConfiguration, ValueSetEnumConfiguration configuration) throws GeneratorException;
}
