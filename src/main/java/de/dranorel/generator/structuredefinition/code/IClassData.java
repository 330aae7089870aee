/*
 * Read-only view of a class to generate: its name, superclass, source structure definition, and
 * the attributes and fixed-value rules that form its body.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.TypeName;

import de.dranorel.fhir.ClassAnnotation;

import java.util.Optional;

public interface IClassData {

  ClassName getClassName();

  TypeName getSuperclassName();

  boolean isAbstractClass();

  String getStructureDefinitionName();

  String getStructureDefinitionURL();

  boolean isDerivedFromPrimitiveType();

  Optional<ClassAnnotation> getClassAnnotation();

  /**
   * ClassData answers with a new copy per call.
   */
  ImmutableList<IClassAttribute> getAttributes();

  ImmutableList<IFixedValueRule> getFixedValueRules();
}
