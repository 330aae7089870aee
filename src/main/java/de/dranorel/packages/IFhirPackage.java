package de.dranorel.packages;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.URL;
import java.util.Optional;

/**
 * This interface defines the attributes which must be present within all package classes
 * used by this implementation to represent other packages.
 */
public interface IFhirPackage extends IFhirPackageBase {

  /**
   * Return the file which this package was initially created from.
   * @return File
   */
  File getSourceFile();

  /**
   * Return the name of the package.
   * @return String
   */
  String getName();

  /**
   * Return the version of the package
   * @return String
   */
  String getVersion();

  /**
   * Return the canonical URL of this package.
   * @return Optional URL
   */
  Optional<URL> getCanonicalURL();

  /**
   * Returns the packages this package depends on as a map.
   * @return ImmutableMap<String, String>
   */
  ImmutableMap<String, String> getDependencies();
}
