/*
 * Supplies the cache loader that chooses an accessor class for each FHIR R4B model object. When
 * the cache misses, the loader checks the key against an ordered list of R4B model types and
 * builds the matching accessor around the cast key, handing it this cache instance as well. A key
 * matching none of the types raises UnsupportedTypeException, which the inherited lookups convert
 * into the exception their callers receive.
 */
package de.dranorel.accessors;

import com.google.common.cache.CacheLoader;

import de.dranorel.accessors.model.BackboneElementAccessorR4B;
import de.dranorel.accessors.model.BackboneTypeAccessorR4B;
import de.dranorel.accessors.model.BaseAccessorR4B;
import de.dranorel.accessors.model.CanonicalResourceAccessorR4B;
import de.dranorel.accessors.model.CanonicalTypeAccessorR4B;
import de.dranorel.accessors.model.CodeSystemAccessorR4B;
import de.dranorel.accessors.model.ConceptDefinitionComponentAccessorR4B;
import de.dranorel.accessors.model.ConceptPropertyComponentAccessorR4B;
import de.dranorel.accessors.model.ConceptReferenceComponentAccessorR4B;
import de.dranorel.accessors.model.ConceptSetComponentAccessorR4B;
import de.dranorel.accessors.model.ConceptSetFilterComponentAccessorR4B;
import de.dranorel.accessors.model.DomainResourceAccessorR4B;
import de.dranorel.accessors.model.ElementAccessorR4B;
import de.dranorel.accessors.model.ElementDefinitionAccessorR4B;
import de.dranorel.accessors.model.ElementDefinitionBindingComponentAccessorR4B;
import de.dranorel.accessors.model.ElementTypeRefComponentAccessorR4B;
import de.dranorel.accessors.model.ExtensionAccessorR4B;
import de.dranorel.accessors.model.PrimitiveTypeAccessorR4B;
import de.dranorel.accessors.model.PropertyAccessorR4B;
import de.dranorel.accessors.model.ResourceAccessorR4B;
import de.dranorel.accessors.model.StructureDefinitionAccessorR4B;
import de.dranorel.accessors.model.StructureDefinitionDifferentialComponentAccessorR4B;
import de.dranorel.accessors.model.StructureDefinitionSnapshotComponentAccessorR4B;
import de.dranorel.accessors.model.TypeAccessorR4B;
import de.dranorel.accessors.model.UriTypeAccessorR4B;
import de.dranorel.accessors.model.ValueSetAccessorR4B;
import de.dranorel.accessors.model.ValueSetComposeComponentAccessorR4B;

import org.hl7.fhir.r4b.model.BackboneElement;
import org.hl7.fhir.r4b.model.BackboneType;
import org.hl7.fhir.r4b.model.Base;
import org.hl7.fhir.r4b.model.CanonicalResource;
import org.hl7.fhir.r4b.model.CanonicalType;
import org.hl7.fhir.r4b.model.CodeSystem;
import org.hl7.fhir.r4b.model.DataType;
import org.hl7.fhir.r4b.model.DomainResource;
import org.hl7.fhir.r4b.model.Element;
import org.hl7.fhir.r4b.model.ElementDefinition;
import org.hl7.fhir.r4b.model.Extension;
import org.hl7.fhir.r4b.model.PrimitiveType;
import org.hl7.fhir.r4b.model.Property;
import org.hl7.fhir.r4b.model.Resource;
import org.hl7.fhir.r4b.model.StructureDefinition;
import org.hl7.fhir.r4b.model.UriType;
import org.hl7.fhir.r4b.model.ValueSet;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AccessorCacheR4B extends AccessorCache {

    private static final XLogger logger = XLoggerFactory.getXLogger(AccessorCacheR4B.class);

    /**
     * Called by the base class's memoized supplier during the first lookup, so the one loader
     * returned here handles every subsequent miss.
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
                // Patterns are checked in order and the first match wins; the Java compiler
                // rejects a case whose type is a subtype of an earlier case's type, so placing a
                // supertype above its subtype fails to compile rather than hiding the subtype. The
                // cache refuses null keys before load runs, so no null case is needed.
                switch (key) {
                    // Nested components lead the list; a ValueSet.ConceptSetComponent, for
                    // example, is claimed by its own case and never reaches BackboneElement,
                    // Element or Base below.
                    case CodeSystem.ConceptDefinitionComponent castKey ->
                            result = new ConceptDefinitionComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case CodeSystem.ConceptPropertyComponent castKey ->
                            result = new ConceptPropertyComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ValueSet.ConceptReferenceComponent castKey ->
                            result = new ConceptReferenceComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ValueSet.ConceptSetComponent castKey ->
                            result = new ConceptSetComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ValueSet.ConceptSetFilterComponent castKey ->
                            result = new ConceptSetFilterComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case StructureDefinition.StructureDefinitionDifferentialComponent castKey ->
                            result = new StructureDefinitionDifferentialComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case StructureDefinition.StructureDefinitionSnapshotComponent castKey ->
                            result = new StructureDefinitionSnapshotComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ValueSet.ValueSetComposeComponent castKey ->
                            result = new ValueSetComposeComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ElementDefinition.ElementDefinitionBindingComponent castKey ->
                            result = new ElementDefinitionBindingComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ElementDefinition.TypeRefComponent castKey ->
                            result = new ElementTypeRefComponentAccessorR4B(AccessorCacheR4B.this, castKey);
                    // Property gets a dedicated accessor before any resource or element pattern is
                    // considered.
                    case Property castKey ->
                            result = new PropertyAccessorR4B(AccessorCacheR4B.this, castKey);
                    // Concrete resources come before CanonicalResource, DomainResource and
                    // Resource, so a StructureDefinition key produces a
                    // StructureDefinitionAccessorR4B instead of a broader resource accessor.
                    case CodeSystem castKey ->
                            result = new CodeSystemAccessorR4B(AccessorCacheR4B.this, castKey);
                    case StructureDefinition castKey ->
                            result = new StructureDefinitionAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ValueSet castKey ->
                            result = new ValueSetAccessorR4B(AccessorCacheR4B.this, castKey);
                    // In the R4B model this CanonicalResource case sits where the R4 loader tests
                    // MetadataResource.
                    case CanonicalResource castKey ->
                        result = new CanonicalResourceAccessorR4B(AccessorCacheR4B.this, castKey);
                    case DomainResource castKey ->
                            result = new DomainResourceAccessorR4B(AccessorCacheR4B.this, castKey);
                    case Resource castKey ->
                            result = new ResourceAccessorR4B(AccessorCacheR4B.this, castKey);
                    // Element categories follow the resources; every key still stops at the first
                    // case its runtime class satisfies.
                    case BackboneElement castKey ->
                            result = new BackboneElementAccessorR4B(AccessorCacheR4B.this, castKey);
                    case ElementDefinition castKey ->
                            result = new ElementDefinitionAccessorR4B(AccessorCacheR4B.this, castKey);
                    case BackboneType castKey ->
                            result = new BackboneTypeAccessorR4B(AccessorCacheR4B.this, castKey);
                    case Extension castKey ->
                            result = new ExtensionAccessorR4B(AccessorCacheR4B.this, castKey);
                    // CanonicalType is tested ahead of UriType and PrimitiveType, so a canonical
                    // value keeps its canonical accessor although the later patterns might also
                    // accept it.
                    case CanonicalType castKey ->
                            result = new CanonicalTypeAccessorR4B(AccessorCacheR4B.this, castKey);
                    case UriType castKey ->
                            result = new UriTypeAccessorR4B(AccessorCacheR4B.this, castKey);
                    // The wildcard admits primitives of any value type, and the diamond infers the
                    // accessor's type argument from the cast key.
                    case PrimitiveType<?> castKey ->
                            result = new PrimitiveTypeAccessorR4B<>(AccessorCacheR4B.this, castKey);
                    // DataType is the R4B base handled here, and it is wrapped in TypeAccessorR4B;
                    // together with Element and Base it gives any remaining model object the
                    // closest general accessor.
                    case DataType castKey ->
                            result = new TypeAccessorR4B(AccessorCacheR4B.this, castKey);
                    case Element castKey ->
                            result = new ElementAccessorR4B(AccessorCacheR4B.this, castKey);
                    case Base castKey ->
                            result = new BaseAccessorR4B(AccessorCacheR4B.this, castKey);
                    // Anything outside these model types, such as a plain String, reaches this
                    // arm; the thrown exception is wrapped by the cache and replaced by the
                    // inherited getAccessor with a new UnsupportedTypeException for the key.
                    default -> throw logger.throwing(UnsupportedTypeException.forObjectType(key));
                }

                // Each non-default arm assigns result while the default arm throws, so result is
                // definitely assigned here; exit logs it and returns the same value.
                return logger.exit(result);
            }
        };
    }

}
