/*
 * Data for one generated top-level class: ClassData's fields plus an output path, an optional
 * description, and nested classes that are added after building.
 */
package de.dranorel.generator.structuredefinition.code;

import com.google.common.collect.ImmutableList;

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
@EqualsAndHashCode(callSuper = true)
public final class TopLevelClass extends ClassData implements ITopLevelClass {
  @Getter
  String outputPath;
  @Getter
  Optional<String> description;
  /**
   * Starts empty and is filled only through addNestedClass, so the instance changes after
   * construction.
   */
  final List<INestedClass> nestedClassList = new ArrayList<>();

  @Override
  public ImmutableList<INestedClass> getNestedClasses() {
    // Returns a snapshot, so later additions do not appear in a list already returned.
    return ImmutableList.copyOf(nestedClassList);
  }

  public void addNestedClass(NestedClass nestedClass) {
    this.nestedClassList.add(nestedClass);
  }
}
