package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.implementations.IMappedType;

import java.util.Optional;

/**
 * Read-only description of one attribute of a generated class.
 */
public interface IClassAttribute {
  String getName();

  String getFhirName();

  String getElementId();

  Optional<String> getExtensionUrl();

  /**
   * Kept separate from isModifierExtension, and both can be checked independently.
   */
  boolean isExtension();
  boolean isModifierExtension();

  Optional<String> getDescription();

  /**
   * Types are JavaPoet TypeNames, so they can be written straight into generated source.
   */
  TypeName getAttributeType();

// TODO: find a better name for actual type
  TypeName getActualType();

  TypeName getCreationType();
  Optional<TypeName> getPrimitiveType();

  /**
   * This is only relevant if isMultiType is true
   */
  ImmutableCollection<IMappedType> getModelTypes();

  /**
   * This is only relevant if isMultiType is true
   */
  ImmutableCollection<String> getPropertyTypes();

  Optional<String> getBaseCastingMethod();

  boolean isMultiType();

  /** true if the attribute can be repeated, regardless if it is repeated now
   * (this is interesting info for polymorphic attributes)
   */
  boolean isRepeating();

  AccessorGenerationMode getAccessorGenerationMode();

  int getMin();

  int getMax();

  boolean isDerivedFromPrimitiveType();

  Optional<String> getDefinition();

  /**
   * Each entry names an annotation type and its parameter values.
   */
  ImmutableList<IClassAttributeAnnotation> getAnnotations();

}
