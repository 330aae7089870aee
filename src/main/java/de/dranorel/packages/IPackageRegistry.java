package de.dranorel.packages;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.net.URI;
import java.util.Optional;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * Main interface to interact with FHIR packages.
 * Used to register NPM packages (.tgz-files) and fetch resources from one or all loaded packages.
 */
public interface IPackageRegistry {

  /**
   * Remove all saved packages from this registry.
   */
  void clear();

  /**
   * Register a package file in the registry.
   * It will be added to the list of saved packages.
   *
   * @param file Source file which will be loaded into the registry
   * @return IFhirPackage which represents the loaded package
   * @throws PackageFileException If the provided package could not be correctly loaded
   */
  IFhirPackage register(File file) throws PackageFileException;

  /**
   * Return all resources within the provided package.
   *
   * @param fhirPackage IFhirPackage
   * @return ImmutableList of IBaseResources
   */
  ImmutableList<IBaseResource> getResources(IFhirPackage fhirPackage);

  /**
   * Return all resources of the specified FhirResourceType within the provided package.
   * Ex: getResources(FhirResourceType.CODE_SYSTEM, myPackage)
   * will return all CodeSystem-resources within myPackage.
   *
   * @param resourceType FhirResourceType of the resources which should be returned.
   * @param fhirPackage  IFhirPackage
   * @return ImmutableList of IBaseResources
   */
  ImmutableList<IBaseResource> getResources(FhirResourceType resourceType, IFhirPackage fhirPackage);

  /**
   * Return all resources with the provided URI.
   *
   * @param canonicalURI URI
   * @return ImmutableList of IBaseResources
   */
  ImmutableList<IBaseResource> getResources(URI canonicalURI);

  /**
   * Return all resources of the specified FhirResourceType with the provided URI.
   *
   * @param resourceType FhirResourceType of the resources which should be returned.
   * @param canonicalURI URI
   * @return ImmutableList of IBaseResources
   */
  ImmutableList<IBaseResource> getResources(FhirResourceType resourceType, URI canonicalURI);

  /**
   * Return the unique resource with the provided URI.
   *
   * @param canonicalURI URI
   * @return Optional<IBaseResource> of resource referenced by the provided URI. Will be empty if
   * there is no resource with this URI.
   * @throws AmbiguousResourceURIException if there was more than one resource found.
   */
  Optional<IBaseResource> getUniqueResource(URI canonicalURI)
      throws AmbiguousResourceURIException;

  /**
   * Return the unique resource of the specified FhirResourceType with the provided URI.
   *
   * @param resourceType FhirResourceType of the resource which should be returned.
   * @param canonicalURI URI
   * @return {@literal Optional<IBaseResource>} of resource referenced by the provided
   * URI. Will be empty if there is no resource with this URI.
   * @throws AmbiguousResourceURIException if there was more than one resource found.
   */
  Optional<IBaseResource> getUniqueResource(FhirResourceType resourceType, URI canonicalURI)
      throws AmbiguousResourceURIException;

  /**
   * Return a list of all packages which are dependencies of other packages within the registry
   * but are not themselves registered.
   * This will be an empty list if all depended-on packages are provided.
   *
   * @return ImmutableList of Strings
   */
  ImmutableList<String> getUnmetPackageDependencies();

  /**
   * Find and return the package in which the provided resource is included.
   *
   * @param canonicalURI URI
   * @return {@literal Optional<IFhirPackage>} containing the package of the provided resource.
   * Will be empty if there is no resource with this URI.
   * @throws AmbiguousResourceURIException if the resources with
   *                                       the provided URI is available in
   *                                       more than one package.
   */
  Optional<IFhirPackage> getPackageOfResource(URI canonicalURI)
      throws AmbiguousResourceURIException;
}
