/*
 * Lists the three extension kinds a structure definition can be classed as.
 */
package de.dranorel.fhir;

public enum ExtensionType {
    NONE,
    SIMPLE,
    COMPLEX
}
