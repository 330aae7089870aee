/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package de.dranorel.accessors.implementations;

public class TypeLocatorException extends Exception {
    public TypeLocatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypeLocatorException(String message) {
        super(message);
    }
}
