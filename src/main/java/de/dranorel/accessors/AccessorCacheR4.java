/*
 * Supplies the cache loader that chooses an accessor class for each FHIR R4 model object. On a
 * cache miss the loader tests the key against a fixed, ordered list of R4 model types and wraps
 * the cast key in the matching accessor, together with this cache instance. Keys that fit none of
 * the types raise UnsupportedTypeException, which the inherited lookups turn into the exception
 * callers see.
 */
package de.dranorel.accessors;

import com.google.common.cache.CacheLoader;

import de.dranorel.accessors.model.BackboneElementAccessorR4;
import de.dranorel.accessors.model.BackboneTypeAccessorR4;
import de.dranorel.accessors.model.BaseAccessorR4;
import de.dranorel.accessors.model.CanonicalTypeAccessorR4;
import de.dranorel.accessors.model.CodeSystemAccessorR4;
import de.dranorel.accessors.model.ConceptDefinitionComponentAccessorR4;
import de.dranorel.accessors.model.ConceptPropertyComponentAccessorR4;
import de.dranorel.accessors.model.ConceptReferenceComponentAccessorR4;
import de.dranorel.accessors.model.ConceptSetComponentAccessorR4;
import de.dranorel.accessors.model.ConceptSetFilterComponentAccessorR4;
import de.dranorel.accessors.model.DomainResourceAccessorR4;
import de.dranorel.accessors.model.ElementAccessorR4;
import de.dranorel.accessors.model.ElementDefinitionAccessorR4;
import de.dranorel.accessors.model.ElementDefinitionBindingComponentAccessorR4;
import de.dranorel.accessors.model.ElementTypeRefComponentAccessorR4;
import de.dranorel.accessors.model.ExtensionAccessorR4;
import de.dranorel.accessors.model.MetadataResourceAccessorR4;
import de.dranorel.accessors.model.PrimitiveTypeAccessorR4;
import de.dranorel.accessors.model.PropertyAccessorR4;
import de.dranorel.accessors.model.ResourceAccessorR4;
import de.dranorel.accessors.model.StructureDefinitionAccessorR4;
import de.dranorel.accessors.model.StructureDefinitionDifferentialComponentAccessorR4;
import de.dranorel.accessors.model.StructureDefinitionSnapshotComponentAccessorR4;
import de.dranorel.accessors.model.TypeAccessorR4;
import de.dranorel.accessors.model.UriTypeAccessorR4;
import de.dranorel.accessors.model.ValueSetAccessorR4;
import de.dranorel.accessors.model.ValueSetComposeComponentAccessorR4;

import org.hl7.fhir.r4.model.BackboneElement;
import org.hl7.fhir.r4.model.BackboneType;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.DomainResource;
import org.hl7.fhir.r4.model.Element;
import org.hl7.fhir.r4.model.ElementDefinition;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.MetadataResource;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.Property;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.StructureDefinition;
import org.hl7.fhir.r4.model.Type;
import org.hl7.fhir.r4.model.UriType;
import org.hl7.fhir.r4.model.ValueSet;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AccessorCacheR4 extends AccessorCache {

    private static final XLogger logger = XLoggerFactory.getXLogger(AccessorCacheR4.class);

    /**
     * Invoked by the base class's memoized supplier on the first lookup, so the single loader
     * returned here serves every later cache miss.
     */
    @Override
    protected CacheLoader<Object, IAccessor> provideCacheLoader() {
        return new CacheLoader<>() {
            @Override
            public IAccessor load(
                    Object key) throws Exception {

                logger.entry(key);

                // more specific types have to be matched before their supertypes
                Accessor result;
                // Cases are tried top to bottom and the first matching pattern wins; Java also
                // refuses to compile a case whose type is a subtype of an earlier case's type, so
                // moving a supertype above its subtype breaks the build instead of silently hiding
                // it. A null key never arrives, because the cache rejects null keys before calling
                // load.
                switch (key) {
                    // Nested component types are listed first; a
                    // CodeSystem.ConceptDefinitionComponent, for example, stops at this case and
                    // never reaches the general BackboneElement, Element or Base cases further
                    // down.
                    case CodeSystem.ConceptDefinitionComponent castKey ->
                            result = new ConceptDefinitionComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case CodeSystem.ConceptPropertyComponent castKey ->
                            result = new ConceptPropertyComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case ValueSet.ConceptReferenceComponent castKey ->
                            result = new ConceptReferenceComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case ValueSet.ConceptSetComponent castKey ->
                            result = new ConceptSetComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case ValueSet.ConceptSetFilterComponent castKey ->
                            result = new ConceptSetFilterComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case StructureDefinition.StructureDefinitionDifferentialComponent castKey ->
                            result = new StructureDefinitionDifferentialComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case StructureDefinition.StructureDefinitionSnapshotComponent castKey ->
                            result = new StructureDefinitionSnapshotComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case ValueSet.ValueSetComposeComponent castKey ->
                            result = new ValueSetComposeComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case ElementDefinition.ElementDefinitionBindingComponent castKey ->
                            result = new ElementDefinitionBindingComponentAccessorR4(AccessorCacheR4.this, castKey);
                    case ElementDefinition.TypeRefComponent castKey ->
                            result = new ElementTypeRefComponentAccessorR4(AccessorCacheR4.this, castKey);
                    // Property objects get their own accessor here, before any resource or element
                    // case is tried.
                    case Property castKey ->
                            result = new PropertyAccessorR4(AccessorCacheR4.this, castKey);
                    // Concrete resources precede MetadataResource, DomainResource and Resource, so
                    // a ValueSet key yields a ValueSetAccessorR4 and not one of the broader
                    // resource accessors.
                    case CodeSystem castKey ->
                            result = new CodeSystemAccessorR4(AccessorCacheR4.this, castKey);
                    case StructureDefinition castKey ->
                            result = new StructureDefinitionAccessorR4(AccessorCacheR4.this, castKey);
                    case ValueSet castKey ->
                            result = new ValueSetAccessorR4(AccessorCacheR4.this, castKey);
                    case MetadataResource castKey ->
                            result = new MetadataResourceAccessorR4(AccessorCacheR4.this, castKey);
                    case DomainResource castKey ->
                            result = new DomainResourceAccessorR4(AccessorCacheR4.this, castKey);
                    case Resource castKey ->
                            result = new ResourceAccessorR4(AccessorCacheR4.this, castKey);
                    // Element categories follow the resources; each key still lands on the first
                    // case its runtime class matches.
                    case BackboneElement castKey ->
                            result = new BackboneElementAccessorR4(AccessorCacheR4.this, castKey);
                    case ElementDefinition castKey ->
                            result = new ElementDefinitionAccessorR4(AccessorCacheR4.this, castKey);
                    case BackboneType castKey ->
                            result = new BackboneTypeAccessorR4(AccessorCacheR4.this, castKey);
                    case Extension castKey ->
                            result = new ExtensionAccessorR4(AccessorCacheR4.this, castKey);
                    // CanonicalType precedes UriType and PrimitiveType, so a canonical value gets
                    // the canonical accessor even though the later, broader patterns could also
                    // match it.
                    case CanonicalType castKey ->
                            result = new CanonicalTypeAccessorR4(AccessorCacheR4.this, castKey);
                    case UriType castKey ->
                            result = new UriTypeAccessorR4(AccessorCacheR4.this, castKey);
                    // The wildcard pattern accepts primitives of any value type, and the diamond
                    // lets the accessor's type argument be inferred from the cast key.
                    case PrimitiveType<?> castKey ->
                            result = new PrimitiveTypeAccessorR4<>(AccessorCacheR4.this, castKey);
                    // Type, Element and Base are the last-resort matches, so a model object
                    // without a dedicated case still gets the most specific general accessor its
                    // class allows.
                    case Type castKey ->
                            result = new TypeAccessorR4(AccessorCacheR4.this, castKey);
                    case Element castKey ->
                            result = new ElementAccessorR4(AccessorCacheR4.this, castKey);
                    case Base castKey ->
                            result = new BaseAccessorR4(AccessorCacheR4.this, castKey);
                    // Keys outside these model types, such as a plain String, end here; the
                    // exception leaves load, is wrapped by the cache, and the inherited
                    // getAccessor replaces it with a new UnsupportedTypeException for the same
                    // key.
                    default -> throw logger.throwing(UnsupportedTypeException.forObjectType(key));
                }

                // Every non-default arm assigns result and the default arm throws, so result is
                // definitely assigned here; exit logs the value and returns it unchanged.
                return logger.exit(result);
            }
        };
    }

}
