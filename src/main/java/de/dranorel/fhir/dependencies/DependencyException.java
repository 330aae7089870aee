package de.dranorel.fhir.dependencies;

/**
 * Checked exception thrown when the dependencies of a resource cannot be collected or the graph cannot be built.
 */
public class DependencyException extends Exception {

  public DependencyException(String message, Throwable cause) {
    super(message, cause);
  }

  public DependencyException(String message) {
    super(message);
  }
}
