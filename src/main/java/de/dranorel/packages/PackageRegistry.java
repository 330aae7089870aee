/*
 * Loads FHIR NPM package archives from disk, parses the JSON files in each archive's "package"
 * folder into FHIR resources, and indexes them so callers can look resources up by package,
 * canonical URI and resource type. register drives loading: it checks the file, reads the manifest
 * into a package entry, then parses the contents into three multimaps that share the same
 * ResourceInformation records. The getResources, getUniqueResource and getPackageOfResource
 * queries only read those maps. getUnmetPackageDependencies compares each registered package's
 * declared dependencies against the names and versions of all registered packages. clear empties
 * the package list and all three maps together.
 */
package de.dranorel.packages;

import ca.uhn.fhir.parser.DataFormatException;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.parser.LenientErrorHandler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import de.dranorel.fhir.IResourceUtilities;
import de.dranorel.process.IContextProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import lombok.extern.slf4j.XSlf4j;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.utilities.json.model.JsonElement;
import org.hl7.fhir.utilities.json.model.JsonObject;
import org.hl7.fhir.utilities.json.model.JsonProperty;
import org.hl7.fhir.utilities.npm.NpmPackage;

@Named
@Singleton
@XSlf4j
public class PackageRegistry implements IPackageRegistry {
   /**
    * One entry per indexed resource; the same instance is put into all three maps, so a lookup
    * through any map yields the same type, URI, version, package and parsed resource.
    */
   private record ResourceInformation(
         FhirResourceType resourceType,
         URI uri,
         Optional<String> version,
         IFhirPackage fhirPackage,
         IBaseResource resource) {

   }

   /**
    * Holds every package whose manifest was read successfully; it is filled before the package
    * contents are parsed, so it can include packages that have no key in resourcesByPackage.
    */
   final Collection<IFhirPackage> packages;
   Multimap<IFhirPackage, ResourceInformation> resourcesByPackage;
   Multimap<URI, ResourceInformation> resourcesByURI;
   Multimap<FhirResourceType, ResourceInformation> resourcesByType;
   private final IContextProvider contextProvider;
   private final IResourceUtilities resourceUtilities;

   @Inject
   public PackageRegistry(IContextProvider contextProvider, IResourceUtilities resourceUtilities) {
      packages = new ArrayList<>();
      // Linked-list values keep insertion order and allow duplicates: registering the same file
      // twice creates a second package and a second entry per URI, after which getUniqueResource
      // reports those URIs as ambiguous.
      resourcesByPackage = MultimapBuilder.hashKeys().linkedListValues().build();
      resourcesByURI = MultimapBuilder.hashKeys().linkedListValues().build();
      resourcesByType = MultimapBuilder.hashKeys().linkedListValues().build();
      this.contextProvider = contextProvider;
      this.resourceUtilities = resourceUtilities;
   }

   /**
    * Resets the package list and every index at once, so later queries and the dependency check
    * see no earlier registration.
    */
   @Override
   public void clear() {
      log.entry();

      packages.clear();
      resourcesByPackage.clear();
      resourcesByURI.clear();
      resourcesByType.clear();

      log.exit();
   }

   @Override
   public IFhirPackage register(File packageFile) throws PackageFileException {
      log.entry(packageFile);

      // pre-flight checks
      String packageFileName = packageFile.getAbsolutePath();
      // Rejects missing paths, directories and unreadable files before any archive parsing is
      // attempted.
      if (!packageFile.isFile() || !packageFile.canRead()) {
         throw new PackageFileException(String.format("Package file %s is not a file or could not be read", packageFileName));
      }

      log.debug("Attempting to load package file {}", packageFileName);
      // The stream is closed by try-with-resources whether reading succeeds or fails.
      try (FileInputStream is = new FileInputStream(packageFile)) {
         NpmPackage npmPackage = NpmPackage.fromPackage(is);
         Map<String, NpmPackage.NpmPackageFolder> folders = npmPackage.getFolders();
         if (!folders.containsKey("package")) {
            throw new PackageFileException(String.format("Package file %s does not contain a package folder", packageFileName));
         }

         // The header is read first so that the package entry exists and is listed in packages
         // before its resources are indexed under it.
         IFhirPackage fhirPackage = loadPackageHeader(packageFile, npmPackage);
         readPackageContents(fhirPackage, folders.get("package"));
         log.info("Loaded package {} version {} from file {}", fhirPackage.getName(), fhirPackage.getVersion(), packageFileName);
         return log.exit(fhirPackage);
      } catch (IOException | NullPointerException e) {
         throw log.throwing(new PackageFileException(String.format("Package file %s is not a valid .tar.gz archive, is missing the package folder or contains an invalid manifest",
               packageFileName), e));
      }
   }

   /**
    * Each read step throws PackageFileException on an invalid field, so the package is added to
    * packages only after name, version, canonical URL and dependencies have all been read.
    */
   private IFhirPackage loadPackageHeader(File packageFile, NpmPackage npmPackage) throws PackageFileException {
      log.entry(npmPackage);

      // read in npm package header and create FhirPackage entry
      String packageFileName = packageFile.getAbsolutePath();
      JsonObject manifest = npmPackage.getNpm();
      String name = readName(packageFileName, manifest);
      String version = readVersion(packageFileName, manifest);
      Optional<URL> canonicalURL = readCanonicalURL(packageFileName, manifest);
      Map<String, String> dependencies = readDependencies(packageFileName, manifest);

      FhirPackage fhirPackage = FhirPackage.builder()
            .withSourceFile(packageFile)
            .withNpmPackage(npmPackage)
            .withName(name)
            .withVersion(version)
            .withCanonicalURL(canonicalURL)
            .withDependencies(dependencies)
            .build();
      packages.add(fhirPackage);

      return log.exit(fhirPackage);
   }

   private String readName(String packageFileName, JsonObject manifest) throws PackageFileException {
      log.entry(manifest);

      // read name from manifest
      List<String> entries = manifest.getStrings("name");
      // Anything but exactly one name value is rejected; the same rule applies to the version
      // below.
      if (entries.size() != 1) {
         throw log.throwing(new PackageFileException(String.format("Manifest of package file %s contains an invalid name", packageFileName)));
      }

      return log.exit(entries.getFirst());
   }

   private String readVersion(String packageFileName, JsonObject manifest) throws PackageFileException {
      log.entry(manifest);

      // read version from manifest
      List<String> entries = manifest.getStrings("version");
      if (entries.size() != 1) {
         throw new PackageFileException(String.format("Manifest of package file %s contains an invalid version", packageFileName));
      }

      return log.exit(entries.getFirst());
   }

   private Optional<URL> readCanonicalURL(String packageFileName, JsonObject manifest) throws PackageFileException {
      log.entry(manifest);

      // read canonical URL
      List<String> entries = manifest.getStrings("canonical");
      // The canonical URL is optional. Zero values give an empty Optional, one value must convert
      // to a URL, and more than one is rejected. For example, "example.org/fhir" has no scheme, so
      // the URI is relative, toURL throws IllegalArgumentException, and registration fails.
      switch (entries.size()) {
         case 1:
            String canonical = entries.getFirst();
            try {
               return log.exit(Optional.of(new URI(canonical).toURL()));
            } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
               throw new PackageFileException(String.format("Manifest of package file %s contains an invalid canonical URL %s", packageFileName, canonical));
            }
         case 0:
            log.debug("Manifest of package file {} does not contain a canonical URL", packageFileName);
            return log.exit(Optional.empty());
         default:
            throw new PackageFileException(String.format("Manifest of package file %s contains an invalid canonical URL", packageFileName));
      }
   }

   private Map<String, String> readDependencies(String packageFileName, JsonObject manifest) throws PackageFileException {
      log.entry(manifest);

      // read dependencies
      Map<String, String> result = new HashMap<>();
      JsonElement deps = manifest.get("dependencies");
      // A missing or non-object "dependencies" entry yields an empty map with only a warning. A
      // single dependency whose version is not a JSON string aborts the whole registration.
      if (deps != null && deps.isJsonObject()) {
         for (JsonProperty property : deps.asJsonObject().getProperties()) {
            String dependencyName = property.getName();
            JsonElement dependencyVersion = property.getValue();
            if (dependencyVersion.isJsonString()) {
               result.put(dependencyName, dependencyVersion.asJsonString().getValue());
            } else {
               log.error("Version of dependency {} in package {} is not a string", dependencyName, packageFileName);
               throw new PackageFileException(String.format("Manifest file of package file %s contains an invalid dependency.", packageFileName));
            }
         }
      } else {
         log.warn("Manifest file of package file {} does not contain any dependencies.", packageFileName);
      }

      return log.exit(result);
   }

   private void readPackageContents(IFhirPackage fhirPackage, NpmPackage.NpmPackageFolder packageFolder) {
      int ignoredResources = 0;
      // Only names ending in ".json" in any letter case are parsed. Locale.US keeps the
      // lowercasing independent of the default locale. A fresh parser with a lenient error handler
      // is created for each file.
      for (String nextFile : packageFolder.listFiles()) {
         if (nextFile.toLowerCase(Locale.US).endsWith(".json")) {
            String input = new String(packageFolder.getContent().get(nextFile), StandardCharsets.UTF_8);
            IParser parser = contextProvider.newJsonParser();
            parser.setParserErrorHandler(new LenientErrorHandler(false));
            try {
               IBaseResource resource = parser.parseResource(input);
               Optional<FhirResourceType> resourceType = readResourceType(resource, nextFile);
               if (resourceType.isPresent()) {
                  IResourceUtilities.ResourceURIContents resourceURI = resourceUtilities.readResourceURI(resource);
                  Optional<URI> uri = resourceURI.uri();
                  // Resources without a determinable URI are skipped through continue without
                  // incrementing ignoredResources, so the warning count below does not include
                  // them.
                  if (uri.isEmpty()) {
                     log.debug("Unable to determine URI of resource contained in {}, file is ignored", nextFile);
                     continue;
                  }

                  ResourceInformation info = new ResourceInformation(
                        resourceType.get(),
                        uri.get(),
                        resourceURI.version(),
                        fhirPackage,
                        resource);

                  // All three indexes are updated together for each resource; adding to only one
                  // would make the lookup methods disagree.
                  resourcesByPackage.put(fhirPackage, info);
                  resourcesByURI.put(info.uri, info);
                  resourcesByType.put(resourceType.get(), info);
               } else {
                  ignoredResources++;
               }
            } catch (DataFormatException e) {
               log.debug("Unable to parse resource contained in file {}, file is ignored", nextFile, e);
               ignoredResources++;
            }
         }
      }

      // One summary warning per package; details for each file are logged only at debug level.
      if (ignoredResources > 0) {
         log.warn("{} resources in package {} were ignored because the resource could not be parsed or the resource type could not determined. For more details, check the debug log.",
               ignoredResources, fhirPackage.getName());
      }
   }

   /**
    * FhirResourceType.fromResource signals an unsupported type with IllegalArgumentException,
    * which is turned into an empty Optional so the caller can count the file as ignored.
    */
   private Optional<FhirResourceType> readResourceType(IBaseResource resource, String fileName) {
      log.entry(resource, fileName);

      try {
         return log.exit(Optional.of(FhirResourceType.fromResource(resource)));
      } catch (IllegalArgumentException e) {
         log.debug("Unable to determine type of resource contained in {}, file is ignored", fileName, e);
         return log.exit(Optional.empty());
      }
   }

   @Override
   public ImmutableList<IBaseResource> getResources(IFhirPackage fhirPackage) {
      log.entry(fhirPackage);

      // Membership is tested on resourcesByPackage, not on packages, so a registered package whose
      // files produced no indexed resource is also rejected here.
      if (!resourcesByPackage.containsKey(fhirPackage)) {
         throw log.throwing(new IllegalArgumentException(String.format("Package %s has not been registered", fhirPackage.getName())));
      }

      List<IBaseResource> result = resourcesByPackage.get(fhirPackage).stream()
            .map(info -> info.resource)
            .toList();

      return log.exit(ImmutableList.copyOf(result));
   }

   @Override
   public ImmutableList<IBaseResource> getResources(FhirResourceType resourceType, IFhirPackage fhirPackage) {
      log.entry(resourceType, fhirPackage);

      if (!resourcesByPackage.containsKey(fhirPackage)) {
         throw log.throwing(new IllegalArgumentException(String.format("Package %s has not been registered", fhirPackage.getName())));
      }

      // Keeps the insertion order of the package's resources and only retains those of the
      // requested type.
      List<IBaseResource> result = resourcesByPackage.get(fhirPackage).stream()
            .filter((info) -> info.resourceType.equals(resourceType))
            .map(info -> info.resource).toList();

      return log.exit(ImmutableList.copyOf(result));
   }

   @Override
   public ImmutableList<IBaseResource> getResources(URI resourceURI) {
      log.entry(resourceURI);

      // Guava returns an empty collection for an unknown URI, so this yields an empty list rather
      // than throwing.
      List<IBaseResource> result = resourcesByURI.get(resourceURI).stream()
            .map(info -> info.resource).toList();

      return log.exit(ImmutableList.copyOf(result));
   }

   @Override
   public ImmutableList<IBaseResource> getResources(
         FhirResourceType resourceType,
         URI resourceURI) {
      log.entry(resourceType, resourceURI);

      List<IBaseResource> result = resourcesByURI.get(resourceURI).stream()
            .filter((info) -> info.resourceType.equals(resourceType))
            .map(info -> info.resource).toList();

      return log.exit(ImmutableList.copyOf(result));
   }

   @Override
   public Optional<IBaseResource> getUniqueResource(URI resourceURI) throws AmbiguousResourceURIException {
      log.entry(resourceURI);

      List<IBaseResource> result = resourcesByURI.get(resourceURI).stream()
            .map(info -> info.resource).toList();
      // Any second match is ambiguous, whether it comes from another package, a second file in the
      // same package, or the same file registered twice.
      return switch (result.size()) {
         case 0 -> log.exit(Optional.empty());
         case 1 -> log.exit(Optional.of(result.getFirst()));
         default -> throw log.throwing(new AmbiguousResourceURIException(resourceURI));
      };
   }

   @Override
   public Optional<IBaseResource> getUniqueResource(
         FhirResourceType resourceType,
         URI resourceURI) throws AmbiguousResourceURIException {
      log.entry(resourceURI);

      // Filtering by type happens before counting, so two resources that share a URI but differ in
      // type are not ambiguous here.
      List<IBaseResource> result = resourcesByURI.get(resourceURI).stream()
            .filter((info) -> info.resourceType.equals(resourceType))
            .map(info -> info.resource).toList();
      return switch (result.size()) {
         case 0 -> log.exit(Optional.empty());
         case 1 -> log.exit(Optional.of(result.getFirst()));
         default -> throw log.throwing(new AmbiguousResourceURIException(resourceURI));
      };
   }

   @Override
   public ImmutableList<String> getUnmetPackageDependencies() {
      log.entry();

      // build map of known package names to their versions
      // package names are lowercased, versions are trimmed
      SetMultimap<String, String> knownPackageVersions = MultimapBuilder.hashKeys().hashSetValues().build();
      for (IFhirPackage pkg : packages) {
         knownPackageVersions.put(pkg.getName().toLowerCase(), pkg.getVersion().trim());

         String patchWildcardVersion = pkg.getVersion().replaceAll("\\.\\d+$", ".x");
         knownPackageVersions.put(pkg.getName().toLowerCase(), patchWildcardVersion);
      }

      // for each package, check all dependencies if they are satisfied
      ArrayList<String> result = new ArrayList<>();
      for (IFhirPackage pkg : packages) {
         for (var dep : pkg.getDependencies().entrySet()) {
            String depName = dep.getKey().toLowerCase();
            String depVersion = dep.getValue().trim();
            // An unknown dependency name gets an empty set from the multimap and is reported. The
            // same unmet dependency declared by two packages is listed twice, formatted as
            // "name#version", e.g. "some.pkg#1.2.3".
            if (!knownPackageVersions.get(depName).contains(depVersion)) {
               result.add(depName + "#" + depVersion);
            }
         }
      }

      return log.exit(ImmutableList.copyOf(result));
   }

   @Override
   public Optional<IFhirPackage> getPackageOfResource(URI resourceURI) throws AmbiguousResourceURIException {
      log.entry(resourceURI);

      Optional<IFhirPackage> result = Optional.empty();
      // Collecting into a set counts distinct packages. Several resources with this URI inside one
      // package therefore still return that package, whereas getUniqueResource would throw for
      // them.
      Set<IFhirPackage> fhirPackages = resourcesByURI.get(resourceURI).stream()
            .map(entry -> entry.fhirPackage)
            .collect(Collectors.toSet());

      if (fhirPackages.size() > 1) {
         throw log.throwing(new AmbiguousResourceURIException(resourceURI));
      }

      if (fhirPackages.size() == 1) {
         result = fhirPackages.stream().findFirst();
      }

      return log.exit(result);
   }
}
