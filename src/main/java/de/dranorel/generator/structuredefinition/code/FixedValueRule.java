/*
 * Immutable fixed-value rule built through a with-prefixed builder. Prefix and value fall back to
 * empty Optionals when unset.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import java.util.Optional;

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
public final class FixedValueRule implements IFixedValueRule {
  String path;
  String propertyName;
  @Builder.Default
  Optional<String> prefix = Optional.empty();
  TypeName propertyType;
  @Builder.Default
  Optional<String> value = Optional.empty();
  boolean literal;
  /**
   * The builder adds nested rules one at a time, so rules form a tree.
   */
  @Singular
  ImmutableList<IFixedValueRule> properties;
}
