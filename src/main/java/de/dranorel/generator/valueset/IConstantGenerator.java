package de.dranorel.generator.valueset;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.model.IValueSetAccessor;
import de.dranorel.generator.GeneratorException;

/**
 * Determines the entries of the value set and generates the corresponding constants.
 */
public interface IConstantGenerator {

	/**
	 * Generates the constants for those value set entries for which the generator is configured
	 *
	 * @param valueSetAccessor The accessor on the current ValueSet
	 * @return The constants for the enum
	 * @throws GeneratorException
	 */
	ImmutableList<EnumConstant> generateEnumConstants(IValueSetAccessor valueSetAccessor) throws GeneratorException;
}
