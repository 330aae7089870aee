/*
 * Concrete nested class built through the inherited with-prefixed SuperBuilder. Equality compares
 * the element id together with all ClassData fields, including both lists.
 */
package de.dranorel.generator.structuredefinition.code;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@SuperBuilder(setterPrefix = "with")
@EqualsAndHashCode(callSuper = true)
public final class NestedClass extends ClassData implements INestedClass {
  @Getter
  String elementId;
}
