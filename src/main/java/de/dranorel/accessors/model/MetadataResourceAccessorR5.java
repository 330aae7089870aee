/*
 * Accessor for an R5 MetadataResource: the cache and resource are handed to the canonical resource
 * accessor, and a typed reference to the resource is kept here.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.MetadataResource;

/**
 * Equality combines the superclass's fields with the stored resource, so two accessors are equal
 * only if both parts agree.
 */
@EqualsAndHashCode(callSuper = true)
public class MetadataResourceAccessorR5 extends CanonicalResourceAccessorR5 implements IMetadataResourceAccessor {

    @Getter(AccessLevel.PRIVATE)
    private final MetadataResource metadataResource;

    public MetadataResourceAccessorR5(IAccessorCache cache, MetadataResource metadataResource) {
        super(cache, metadataResource);

        this.metadataResource = metadataResource;
    }

}
