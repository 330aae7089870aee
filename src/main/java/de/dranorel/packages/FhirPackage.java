/*
 * Immutable value for one loaded package: its npm form, source file, name, version, optional
 * canonical URL and dependencies, with Lombok generating getters, equality and a builder whose
 * setters start with "with".
 */
package de.dranorel.packages;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.URL;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

import org.hl7.fhir.utilities.npm.NpmPackage;

@Getter
@EqualsAndHashCode
@Builder(setterPrefix = "with")
public final class FhirPackage implements IFhirPackage {

  private final NpmPackage npmPackage;
  private final File sourceFile;
  // The name of the package
  private final String name;
  // The version of the package
  private final String version;
  /**
   * When the builder never sets it, the URL is an empty Optional rather than null.
   */
  @Builder.Default
  private final Optional<URL> canonicalURL = Optional.empty();
  @Singular
  private final ImmutableMap<String, String> dependencies;

}
