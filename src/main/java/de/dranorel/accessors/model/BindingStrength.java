/*
 * Five binding strengths; NULL is an ordinary constant, not a Java null.
 */
package de.dranorel.accessors.model;

public enum BindingStrength {
    REQUIRED, EXTENSIBLE, PREFERRED, EXAMPLE, NULL
}
