/*
 * Hands out typed accessors for StructureDefinition, ValueSet and CodeSystem resources, backed by
 * one accessor cache chosen from the FHIR version. That cache is created lazily from the context
 * provider's version on first use and then reused. Each resource overload reads the current
 * version, checks that the resource belongs to that version's model class, and asks the cache for
 * an accessor of the requested interface. Each URI overload first resolves the URI to exactly one
 * resource through the package registry, then delegates to the resource overload. Ambiguous or
 * unknown URIs become UnresolvableURIException.
 */
package de.dranorel.accessors;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.dranorel.accessors.model.ICodeSystemAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;
import de.dranorel.accessors.model.IValueSetAccessor;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.IPackageRegistry;
import de.dranorel.process.IContextProvider;

import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/** Default implementation of IAccessorProvider. */
@Named
@EqualsAndHashCode
public final class AccessorProvider implements IAccessorProvider {

  /**
   * Trace logger for entry, exit and thrown exceptions.
   */
  private static final XLogger logger = XLoggerFactory.getXLogger(AccessorProvider.class);

  // dependencies:
  @Getter(AccessLevel.PRIVATE)
  private final IContextProvider contextProvider;
  /**
   * Registry used to turn a canonical URI into one resource.
   */
  @Getter(AccessLevel.PRIVATE)
  private final IPackageRegistry packageRegistry;

  /**
   * Guava memoizes the supplier, so the cache is built once on the first get and the same instance
   * is returned afterwards. The lambda reads contextProvider only at that first get, after the
   * constructor has assigned it, so its use in a field initializer works.
   */
  private final Supplier<IAccessorCache> cacheSupplier = Suppliers.memoize(() -> {
    logger.entry();
    // Throws NoSuchElementException if the context provider reports no FHIR version.
    var fhirVersion = getContextProvider().getFhirVersion().orElseThrow();

    var result = switch (fhirVersion) {
    case R4 -> new AccessorCacheR4();
    case R4B -> new AccessorCacheR4B();
    case R5 -> new AccessorCacheR5();
    // Versions other than R4, R4B and R5, such as DSTU3, are rejected here.
    default -> throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
    };

    return logger.exit(result);
  });

  /**
   * Creates a new object instance.
   * @param contextProvider the FHIRContext provider to be used
   * @param packageRegistry the package registry to be used
   */
  @Inject
  public AccessorProvider(final IContextProvider contextProvider,
                          final IPackageRegistry packageRegistry) {
    this.contextProvider = contextProvider;
    this.packageRegistry = packageRegistry;
  }

  @Override
  public IStructureDefinitionAccessor provideStructureDefinitionAccessor(IBaseResource resource) {
    logger.entry(resource);

    // The version is read on every call, while the cache type was fixed at the first get; the
    // instanceof checks below are based on this current value.
    var fhirVersion = getContextProvider().getFhirVersion().orElseThrow();

    var result = switch (fhirVersion) {
    case R4 -> {
      if (resource instanceof org.hl7.fhir.r4.model.StructureDefinition) {
        // The typed getAccessor overload returns the accessor as IStructureDefinitionAccessor for
        // the resource.
        yield cacheSupplier.get().getAccessor(resource, IStructureDefinitionAccessor.class);
      } else {
        throw new IllegalArgumentException(String.format("Expected type org.hl7.fhir.r4.model.StructureDefinition, actual type %s", resource.getClass().getCanonicalName()));
      }
    }
    case R4B -> {
      if (resource instanceof org.hl7.fhir.r4b.model.StructureDefinition) {
        yield cacheSupplier.get().getAccessor(resource, IStructureDefinitionAccessor.class);
      } else {
        throw new IllegalArgumentException(String.format("Expected type org.hl7.fhir.r4b.model.StructureDefinition, actual type %s", resource.getClass().getCanonicalName()));
      }
    }
    case R5 -> {
      if (resource instanceof org.hl7.fhir.r5.model.StructureDefinition) {
        yield cacheSupplier.get().getAccessor(resource, IStructureDefinitionAccessor.class);
      } else {
        throw new IllegalArgumentException(String.format("Expected type org.hl7.fhir.r5.model.StructureDefinition, actual type %s", resource.getClass().getCanonicalName()));
      }
    }
    default -> throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
    };

    return logger.exit(result);
  }

  @Override
  public IStructureDefinitionAccessor provideStructureDefinitionAccessor(URI uri)
    throws UnresolvableURIException {
    logger.entry(uri);

    // Fails with UnresolvableURIException before any type check if the URI is unknown or
    // ambiguous.
    IBaseResource resource = resolveResource(uri);

    // The type check happens only after resolution, so a URI that names a ValueSet fails here with
    // IllegalArgumentException.
    IStructureDefinitionAccessor accessor = provideStructureDefinitionAccessor(resource);

    return logger.exit(accessor);
  }

  /**
   * Works the same way as the StructureDefinition overload, but checks against each version's
   * ValueSet class.
   */
  @Override
  public IValueSetAccessor provideValueSetAccessor(IBaseResource resource) {
    logger.entry(resource);

    var fhirVersion = getContextProvider().getFhirVersion().orElseThrow();

    var result = switch (fhirVersion) {
    case R4 -> {
      if (resource instanceof org.hl7.fhir.r4.model.ValueSet) {
        yield cacheSupplier.get().getAccessor(resource, IValueSetAccessor.class);
      } else {
        throw new IllegalArgumentException(String.format("Expected type org.hl7.fhir.r4.model.ValueSet, actual type %s", resource.getClass().getCanonicalName()));
      }
    }
    case R4B -> {
      if (resource instanceof org.hl7.fhir.r4b.model.ValueSet) {
        yield cacheSupplier.get().getAccessor(resource, IValueSetAccessor.class);
      } else {
        throw new IllegalArgumentException(String.format("Expected type org.hl7.fhir.r4b.model.ValueSet, actual type %s", resource.getClass().getCanonicalName()));
      }
    }
    case R5 -> {
      if (resource instanceof org.hl7.fhir.r5.model.ValueSet) {
        yield cacheSupplier.get().getAccessor(resource, IValueSetAccessor.class);
      } else {
        throw new IllegalArgumentException(String.format("Expected type org.hl7.fhir.r5.model.ValueSet, actual type %s", resource.getClass().getCanonicalName()));
      }
    }
    default -> throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
    };

    return logger.exit(result);
  }

  @Override
  public IValueSetAccessor provideValueSetAccessor(URI uri) throws UnresolvableURIException {
    logger.entry(uri);

    // Resolves the URI through the registry first, with the same failure modes as the
    // StructureDefinition URI overload.
    IBaseResource resource = resolveResource(uri);

    IValueSetAccessor accessor = provideValueSetAccessor(resource);

    return logger.exit(accessor);
  }
  
  /**
   * Works the same way as the other resource overloads, but checks against each version's
   * CodeSystem class.
   */
  @Override
  public ICodeSystemAccessor provideCodeSystemAccessor(IBaseResource resource) {
    logger.entry(resource);

    var fhirVersion = getContextProvider().getFhirVersion().orElseThrow();

    var result = switch (fhirVersion) {
    case R4 -> {
      if (resource instanceof org.hl7.fhir.r4.model.CodeSystem) {
        yield cacheSupplier.get().getAccessor(resource, ICodeSystemAccessor.class);
      } else {
        // Unlike the other two resource overloads, a type mismatch here is also passed through
        // logger.throwing.
        throw logger.throwing(new IllegalArgumentException(String.format("Expected org.hl7.fhir.r4.model.CodeSystem, received %s", resource.getClass().getCanonicalName())));
      }
    }
    case R4B -> {
      if (resource instanceof org.hl7.fhir.r4b.model.CodeSystem) {
        yield cacheSupplier.get().getAccessor(resource, ICodeSystemAccessor.class);
      } else {
        throw logger.throwing(new IllegalArgumentException(String.format("Expected org.hl7.fhir.r4b.model.CodeSystem, received %s", resource.getClass().getCanonicalName())));
      }
    }
    case R5 -> {
      if (resource instanceof org.hl7.fhir.r5.model.CodeSystem) {
        yield cacheSupplier.get().getAccessor(resource, ICodeSystemAccessor.class);
      } else {
        throw logger.throwing(new IllegalArgumentException(String.format("Expected org.hl7.fhir.r5.model.CodeSystem, received %s", resource.getClass().getCanonicalName())));
      }
    }
    default -> throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
    };

    return logger.exit(result);
  }

  @Override
  public ICodeSystemAccessor provideCodeSystemAccessor(URI uri) throws UnresolvableURIException {
    logger.entry(uri);

    // Resolves the URI through the registry, then enforces the CodeSystem type through the
    // resource overload.
    IBaseResource resource = resolveResource(uri);

    ICodeSystemAccessor accessor = provideCodeSystemAccessor(resource);

    return logger.exit(accessor);
  }

  /**
   * Converts both registry failure cases into UnresolvableURIException, so callers of the URI
   * overloads handle a single exception type.
   */
  private IBaseResource resolveResource(URI uri) {
    logger.entry(uri);

    IBaseResource result;

    Optional<IBaseResource> resource;
    try {
      // The registry reports more than one match by throwing, and reports no match with an empty
      // Optional.
      resource = getPackageRegistry().getUniqueResource(uri);
    } catch (AmbiguousResourceURIException e) {
      // The ambiguity exception is kept as the cause.
      throw logger.throwing(new UnresolvableURIException(String.format("Resource URI %s is not unique", uri), e));
    }

    // An empty result means no resource is registered for the URI.
    if (resource.isEmpty()) {
      throw logger.throwing(new UnresolvableURIException(String.format("Resource URI %s cannot be resolved", uri)));
    } else {
      result = resource.get();
    }

    return logger.exit(result);
  }
}
