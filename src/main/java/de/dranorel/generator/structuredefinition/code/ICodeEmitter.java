/*
 * Contract for generating code from one top-level class, failing with GeneratorException.
 */
package de.dranorel.generator.structuredefinition.code;

import de.dranorel.generator.GeneratorException;

public interface ICodeEmitter {

  void generate(ITopLevelClass toplevelClass) throws GeneratorException;

}
