/*
 * Names the FHIR primitive kinds that an accessor can be tested against or can report as its
 * datatype.
 */
package de.dranorel.accessors.model;

public enum PrimitiveDatatype {
    BASE64BINARY,
    BOOLEAN,
    CANONICAL,
    CODE,
    DATE,
    DATETIME,
    DECIMAL,
    ID,
    INSTANT,
    INTEGER64,
    INTEGER,
    MARKDOWN,
    OID,
    POSITIVEINT,
    STRING,
    TIME,
    UNSIGNEDINT,
    URI,
    URL,
    UUID
}
