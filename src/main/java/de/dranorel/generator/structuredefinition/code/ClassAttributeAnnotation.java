package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableMap;
import com.palantir.javapoet.ClassName;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

@Getter
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder(setterPrefix = "with")
public final class ClassAttributeAnnotation implements IClassAttributeAnnotation {
  ClassName annotation;
  /**
   * Lombok adds withParameter to add one parameter at a time, in the order of the annotation.
   */
  @Singular
  ImmutableMap<String, Object> parameters;
}
