package de.dranorel.accessors;

import ca.uhn.fhir.context.FhirVersionEnum;

/** Exception to be thrown if a particular FHIR version is not supported. */
public class UnsupportedFHIRVersionException extends RuntimeException {
  /**
   * Unchecked, so callers are not forced to handle an unlisted version.
   */
  public UnsupportedFHIRVersionException(FhirVersionEnum version) {
    super(String.format("FHIR version %s is not yet supported", version));
  }
}
