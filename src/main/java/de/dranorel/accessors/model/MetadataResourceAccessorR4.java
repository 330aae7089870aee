/*
 * Accessor for an R4 MetadataResource: the cache and resource are handed to the domain resource
 * accessor, and a typed reference to the resource is kept here.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.MetadataResource;

@EqualsAndHashCode(callSuper = true)
public class MetadataResourceAccessorR4 extends DomainResourceAccessorR4 implements IMetadataResourceAccessor {

    /**
     * The getter is private, so the typed reference is reachable only inside this class.
     */
    @Getter(AccessLevel.PRIVATE)
    private final MetadataResource metadataResource;

    public MetadataResourceAccessorR4(IAccessorCache cache, MetadataResource metadataResource) {
        super(cache, metadataResource);

        this.metadataResource = metadataResource;
    }

}
