/*
 * Lists the three kinds of class annotation: resource, datatype and block.
 */
package de.dranorel.fhir;

public enum ClassAnnotation {
    RESOURCE,
    DATATYPE,
    BLOCK
}
