package de.dranorel.generator.valueset;

import de.dranorel.generator.GeneratorException;

/**
 * Writes the code for an enum.
 *
 */
public interface ICodeEmitter {

    /**
     * Writes the Java code for the given enum data
     *
     * @param enumData The data for the enum to generate
     * @throws GeneratorException
     */
    void generate(EnumData enumData) throws GeneratorException;
}
