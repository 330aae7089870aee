/*
 * Builds the FHIR R5 accessor for a model object by picking the accessor class that matches the
 * object's runtime type. The Guava loader returned by provideCacheLoader does the work: load tests
 * the key against a fixed list of R5 model types in order, from nested component and concrete
 * resource types down to Base. Every accessor it creates receives this cache instance, and keys of
 * any other type raise UnsupportedTypeException.
 */
package de.dranorel.accessors;

import com.google.common.cache.CacheLoader;

import de.dranorel.accessors.model.BackboneElementAccessorR5;
import de.dranorel.accessors.model.BackboneTypeAccessorR5;
import de.dranorel.accessors.model.BaseAccessorR5;
import de.dranorel.accessors.model.CanonicalResourceAccessorR5;
import de.dranorel.accessors.model.CanonicalTypeAccessorR5;
import de.dranorel.accessors.model.CodeSystemAccessorR5;
import de.dranorel.accessors.model.ConceptDefinitionComponentAccessorR5;
import de.dranorel.accessors.model.ConceptPropertyComponentAccessorR5;
import de.dranorel.accessors.model.ConceptReferenceComponentAccessorR5;
import de.dranorel.accessors.model.ConceptSetComponentAccessorR5;
import de.dranorel.accessors.model.ConceptSetFilterComponentAccessorR5;
import de.dranorel.accessors.model.DomainResourceAccessorR5;
import de.dranorel.accessors.model.ElementAccessorR5;
import de.dranorel.accessors.model.ElementDefinitionAccessorR5;
import de.dranorel.accessors.model.ElementDefinitionBindingComponentAccessorR5;
import de.dranorel.accessors.model.ElementTypeRefComponentAccessorR5;
import de.dranorel.accessors.model.ExtensionAccessorR5;
import de.dranorel.accessors.model.MetadataResourceAccessorR5;
import de.dranorel.accessors.model.PrimitiveTypeAccessorR5;
import de.dranorel.accessors.model.PropertyAccessorR5;
import de.dranorel.accessors.model.ResourceAccessorR5;
import de.dranorel.accessors.model.StructureDefinitionAccessorR5;
import de.dranorel.accessors.model.StructureDefinitionDifferentialComponentAccessorR5;
import de.dranorel.accessors.model.StructureDefinitionSnapshotComponentAccessorR5;
import de.dranorel.accessors.model.TypeAccessorR5;
import de.dranorel.accessors.model.UriTypeAccessorR5;
import de.dranorel.accessors.model.ValueSetAccessorR5;
import de.dranorel.accessors.model.ValueSetComposeComponentAccessorR5;

import org.hl7.fhir.r5.model.BackboneElement;
import org.hl7.fhir.r5.model.BackboneType;
import org.hl7.fhir.r5.model.Base;
import org.hl7.fhir.r5.model.CanonicalResource;
import org.hl7.fhir.r5.model.CanonicalType;
import org.hl7.fhir.r5.model.DataType;
import org.hl7.fhir.r5.model.DomainResource;
import org.hl7.fhir.r5.model.Element;
import org.hl7.fhir.r5.model.ElementDefinition;
import org.hl7.fhir.r5.model.Extension;
import org.hl7.fhir.r5.model.MetadataResource;
import org.hl7.fhir.r5.model.PrimitiveType;
import org.hl7.fhir.r5.model.Property;
import org.hl7.fhir.r5.model.Resource;
import org.hl7.fhir.r5.model.UriType;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/** Cache for FHIR R5 accessors. */
public class AccessorCacheR5 extends AccessorCache {

  /**
   * Trace logger for the loader, which logs entry, exit and thrown exceptions.
   */
  private static final XLogger logger = XLoggerFactory.getXLogger(AccessorCacheR5.class);

  /**
   * Supplies the factory that turns a model object into its R5 accessor; under Guava's CacheLoader
   * contract, load is asked for the value of a key not yet held.
   */
  @Override
  protected CacheLoader<Object, IAccessor> provideCacheLoader() {
    // An anonymous inner class, so AccessorCacheR5.this below refers to the enclosing cache and
    // not to the loader.
    return new CacheLoader<Object, IAccessor>() {
      @Override
      public IAccessor load(Object key) throws Exception {
        // Logs the key on entry, paired with the exit log at the end of load.
        logger.entry(key);

        // it's important to match the concrete type first, then the (abstract) super types
        Accessor result = switch (key) {
        // Property is matched first; it is a separate type from the Base hierarchy handled by the
        // later cases.
        case Property castKey -> new PropertyAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.CodeSystem.ConceptDefinitionComponent castKey ->
          new ConceptDefinitionComponentAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.CodeSystem.ConceptPropertyComponent castKey ->
          new ConceptPropertyComponentAccessorR5(AccessorCacheR5.this, castKey);
        // A CodeSystem is also a MetadataResource, CanonicalResource, DomainResource, Resource and
        // Base, so it must be caught here; the first matching case wins, and Java rejects a
        // subtype case placed after its supertype.
        case org.hl7.fhir.r5.model.CodeSystem castKey ->
          new CodeSystemAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.ValueSet.ConceptReferenceComponent castKey ->
          new ConceptReferenceComponentAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.ValueSet.ConceptSetComponent castKey ->
          new ConceptSetComponentAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.ValueSet.ConceptSetFilterComponent castKey ->
          new ConceptSetFilterComponentAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.ValueSet.ValueSetComposeComponent castKey ->
          new ValueSetComposeComponentAccessorR5(AccessorCacheR5.this, castKey);
        // The ValueSet component classes are matched before the ValueSet resource itself,
        // following the same ordering as the CodeSystem group.
        case org.hl7.fhir.r5.model.ValueSet castKey ->
          new ValueSetAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.StructureDefinition.StructureDefinitionDifferentialComponent castKey ->
          new StructureDefinitionDifferentialComponentAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.StructureDefinition.StructureDefinitionSnapshotComponent castKey ->
          new StructureDefinitionSnapshotComponentAccessorR5(AccessorCacheR5.this, castKey);
        case org.hl7.fhir.r5.model.StructureDefinition castKey ->
          new StructureDefinitionAccessorR5(AccessorCacheR5.this, castKey);
        case ElementDefinition.ElementDefinitionBindingComponent castKey ->
          new ElementDefinitionBindingComponentAccessorR5(AccessorCacheR5.this, castKey);
        case ElementDefinition.TypeRefComponent castKey ->
          new ElementTypeRefComponentAccessorR5(AccessorCacheR5.this, castKey);
        // ElementDefinition is matched after its nested binding and type-reference components and
        // ahead of the generic BackboneType and DataType cases it would also satisfy.
        case ElementDefinition castKey ->
          new ElementDefinitionAccessorR5(AccessorCacheR5.this, castKey);
        // CanonicalType is a UriType in the R5 model, so it has to come first or it would get the
        // plain UriTypeAccessorR5.
        case CanonicalType castKey ->
          new CanonicalTypeAccessorR5(AccessorCacheR5.this, castKey);
        case UriType castKey ->
          new UriTypeAccessorR5(AccessorCacheR5.this, castKey);
        // MetadataResource extends CanonicalResource, which extends DomainResource, so these three
        // resource cases run from most to least specific.
        case MetadataResource castKey ->
          new MetadataResourceAccessorR5(AccessorCacheR5.this, castKey);
        case CanonicalResource castKey ->
          new CanonicalResourceAccessorR5(AccessorCacheR5.this, castKey);
        case DomainResource castKey ->
          new DomainResourceAccessorR5(AccessorCacheR5.this, castKey);
        case Resource castKey ->
          new ResourceAccessorR5(AccessorCacheR5.this, castKey);
        case BackboneElement castKey ->
          new BackboneElementAccessorR5(AccessorCacheR5.this, castKey);
        case BackboneType castKey ->
          new BackboneTypeAccessorR5(AccessorCacheR5.this, castKey);
        case Extension castKey ->
          new ExtensionAccessorR5(AccessorCacheR5.this, castKey);
        // Primitive values, such as strings and codes, get PrimitiveTypeAccessorR5 rather than the
        // generic TypeAccessorR5 below.
        case PrimitiveType<?> castKey ->
          new PrimitiveTypeAccessorR5<>(AccessorCacheR5.this, castKey);
        case DataType castKey ->
          new TypeAccessorR5(AccessorCacheR5.this, castKey);
        case Element castKey ->
          new ElementAccessorR5(AccessorCacheR5.this, castKey);
        // The last typed fallback; any remaining R5 model object becomes a BaseAccessorR5.
        case Base castKey ->
          new BaseAccessorR5(AccessorCacheR5.this, castKey);
        // Any key outside the Base hierarchy, such as a String, is logged and rethrown as
        // UnsupportedTypeException; a null key throws NullPointerException, since the switch has
        // no null case.
        default -> throw logger.throwing(UnsupportedTypeException.forObjectType(key));
        };

        // Logs the created accessor and returns it.
        return logger.exit(result);
      }
    };
  }
}
