package de.dranorel.packages;

import java.net.URI;

/**
 * There are multiple resources with the same URI in the provided packages.
 */
public class AmbiguousResourceURIException extends Exception {

  /**
   * Keeps the URI that was not unique, so callers can report it without parsing the message.
   */
  private final URI uri;

  public AmbiguousResourceURIException(URI uri) {
    super(String.format("The URI %s is not unique within the loaded packages", uri));
    this.uri = uri;
  }

  public URI getURI() {
    return this.uri;
  }
}
