/*
 * Describes one annotation for an attribute: its annotation type plus named parameter values.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableMap;
import com.palantir.javapoet.ClassName;

public interface IClassAttributeAnnotation {
  ClassName getAnnotation();
  ImmutableMap<String, Object> getParameters();
}
