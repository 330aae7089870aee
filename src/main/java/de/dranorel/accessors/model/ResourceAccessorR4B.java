package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.Resource;

/**
 * Accessor for {@link org.hl7.fhir.r4b.model.Resource} values.
 */
@EqualsAndHashCode(callSuper = true)
public class ResourceAccessorR4B
    extends BaseAccessorR4B
    implements IResourceAccessor {
    @Getter(AccessLevel.PRIVATE)
    private final Resource resource;

    public ResourceAccessorR4B(IAccessorCache cache, Resource resource) {
        super(cache, resource);
        this.resource = resource;
    }

    @Override
    public Optional<String> getId() {
        // The logical id is the id part alone, without a base URL, type or version.
        return Optional.ofNullable(resource.getIdElement().getIdPart());
    }
}
