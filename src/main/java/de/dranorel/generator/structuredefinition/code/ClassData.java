/*
 * Abstract base for the data of one class to generate. The builder sets the fixed properties,
 * while attributes and fixed-value rules are added afterwards through the add methods. Readers get
 * a copy of each list.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.TypeName;

import de.dranorel.fhir.ClassAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@SuperBuilder(setterPrefix = "with")
@EqualsAndHashCode
public abstract class ClassData implements IClassData {
  @Getter
  ClassName className;
  @Getter
  TypeName superclassName;
  @Getter
  boolean abstractClass;
  @Getter
  String structureDefinitionName;
  @Getter
  String structureDefinitionURL;
  @Getter
  boolean derivedFromPrimitiveType;
  @Getter
  Optional<ClassAnnotation> classAnnotation;
  /**
   * Only addAttribute fills this list, since the builder skips initialized final fields. Because
   * equals and hashCode include it, an instance's equality changes as attributes are added.
   */
  final List<IClassAttribute> attributeList = new ArrayList<>();
  final List<IFixedValueRule> fixedValueRuleList = new ArrayList<>();

  @Override
  public ImmutableList<IClassAttribute> getAttributes() {
    // ImmutableList.copyOf makes a fresh snapshot in insertion order on each call and rejects null
    // elements, so a null added earlier fails here.
    return ImmutableList.copyOf(attributeList);
  }
  public void addAttribute(IClassAttribute attribute) {
    this.attributeList.add(attribute);
  }

  @Override
  public ImmutableList<IFixedValueRule> getFixedValueRules() {
    return ImmutableList.copyOf(fixedValueRuleList);
  }
  public void addFixedValueRule(IFixedValueRule fixedValue) {
    this.fixedValueRuleList.add(fixedValue);
  }
}
