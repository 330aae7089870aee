package de.dranorel.accessors;

/** Exception to be thrown if an URI cannot be unambiguously resolved. */
public class UnresolvableURIException extends RuntimeException {
  /**
   * Constructs a new exception with the specified detail message and cause.
   * @param message the detail message (which is saved for later retrieval by the getMessage() method)
   * @param cause the cause (which is saved for later retrieval by the getCause() method).
   */
  public UnresolvableURIException(String message, Throwable cause) {
    // Used when the URI matches more than one resource; the cause carries the registry's ambiguity
    // exception.
    super(message, cause);
  }

  /**
   * Constructs a new exception with the specified detail message.
   * @param message the detail message (which is saved for later retrieval by the getMessage() method)
   */
  public UnresolvableURIException(String message) {
    // Used when no resource matches the URI, so there is no cause to attach.
    super(message);
  }

}
