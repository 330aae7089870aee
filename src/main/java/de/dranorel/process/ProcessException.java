package de.dranorel.process;

/**
 * Checked exception thrown when a run of the generation process cannot be completed.
 */
public class ProcessException extends Exception {

  public ProcessException(String message, Throwable cause) {
    super(message, cause);
  }

  public ProcessException(String message) {
    super(message);
  }
}
