/*
 * Read side of a fixed-value rule. getProperties returns child rules, so rules nest to any depth.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import java.util.Optional;

public interface IFixedValueRule {
  String getPath();

  String getPropertyName();

  Optional<String> getPrefix();

  TypeName getPropertyType();

  Optional<String> getValue();

  boolean isLiteral();

  ImmutableList<IFixedValueRule> getProperties();
}
