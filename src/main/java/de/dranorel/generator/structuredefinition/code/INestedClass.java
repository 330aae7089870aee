/*
 * Class data for a nested class, which additionally carries an element id.
 */
package de.dranorel.generator.structuredefinition.code;

public interface INestedClass extends IClassData {
  String getElementId();
}
