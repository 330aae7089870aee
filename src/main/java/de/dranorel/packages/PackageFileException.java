/*
 * Checked exception for package files that fail to load, optionally with a cause.
 */
package de.dranorel.packages;

public class PackageFileException extends Exception {

  public PackageFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public PackageFileException(String message) {
    super(message);
  }
}
