package de.dranorel.generator;

/**
 * Checked exception thrown when a type name, enum or class cannot be generated.
 */
public class GeneratorException extends Exception {

  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

  public GeneratorException(String message) {
    super(message);
  }
}
