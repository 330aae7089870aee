package de.dranorel.generator.structuredefinition.code;

/**
 * Selects the set of accessor methods generated for a class attribute.
 */
public enum AccessorGenerationMode {
  /** Single occurrence property with several possible types. */
  MULTI_TYPE_NON_REPEATING,
  /** Repeating property with several possible types. */
  MULTI_TYPE_REPEATING,
  /** Single occurrence property of a type with complex child properties. */
  SINGLE_TYPE_NON_REPEATING_ELEMENT,
  /** Single occurrence property of a primitive type. */
  SINGLE_TYPE_NON_REPEATING_PRIMITIVE,
  /** Repeating property of a type with complex child properties. */
  SINGLE_TYPE_REPEATING_ELEMENT,
  /** Repeating property of a primitive type. */
  SINGLE_TYPE_REPEATING_PRIMITIVE
}
