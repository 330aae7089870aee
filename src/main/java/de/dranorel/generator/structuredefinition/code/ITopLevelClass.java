/*
 * Class data for a top-level class, which also carries its output path, an optional description
 * and its nested classes.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

public interface ITopLevelClass extends IClassData {
  String getOutputPath();
  Optional<String> getDescription();
  ImmutableList<INestedClass> getNestedClasses();
}
