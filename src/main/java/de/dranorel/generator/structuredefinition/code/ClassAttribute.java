/*
 * Immutable description of one attribute of a generated class, assembled through a Lombok builder
 * whose setters start with "with". Whether the attribute is a choice or repeating is not stored
 * but derived from its model types and max.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.implementations.IMappedType;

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
public final class ClassAttribute implements IClassAttribute {
  String name;
  String fhirName;
  String elementId;
  /**
   * Builder.Default leaves this and the other Optional fields empty rather than null when the
   * builder is not given a value.
   */
  @Builder.Default
  Optional<String> extensionUrl = Optional.empty();
  boolean extension;
  boolean modifierExtension;
  @Builder.Default
  Optional<String> description = Optional.empty();
  TypeName attributeType;
  TypeName actualType;
  TypeName creationType;
  @Builder.Default
  Optional<TypeName> primitiveType = Optional.empty();
  @Singular
  ImmutableList<IMappedType> modelTypes;
  @Singular
  ImmutableList<String> propertyTypes;
  @Builder.Default
  Optional<String> baseCastingMethod = Optional.empty();
  AccessorGenerationMode accessorGenerationMode;
  int min;
  int max;
  boolean derivedFromPrimitiveType;
  @Builder.Default
  Optional<String> definition = Optional.empty();
  @Singular
  ImmutableList<IClassAttributeAnnotation> annotations;

  @Override
  public boolean isMultiType() {
    // Two or more model types make a choice attribute; none or one does not.
    return modelTypes.size() > 1;
  }

  @Override
  public boolean isRepeating() {
    // Any max other than 1 counts as repeating: 1 gives false, while 0, 2 or -1 give true.
    return max != 1;
  }
}
