package de.dranorel.packages;

import org.hl7.fhir.utilities.npm.NpmPackage;

/**
 * Package-private; IFhirPackage inherits getNpmPackage from it.
 */
interface IFhirPackageBase {

  /*
   * The underlying internal FHIR npm-package representation
   */
  NpmPackage getNpmPackage();
}
