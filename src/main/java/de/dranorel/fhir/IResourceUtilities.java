/*
 * Contract for reading a resource's canonical URL, splitting it into a URI and an optional
 * version, and turning element type codes into structure definition URIs.
 */
package de.dranorel.fhir;

import java.net.URI;
import java.util.Optional;

import org.hl7.fhir.instance.model.api.IBaseResource;

public interface IResourceUtilities {

    ResourceURIContents readResourceURI(IBaseResource resource);

    ResourceURIContents parseResourceURI(String resourceURL);

    Optional<String> readResourceURL(IBaseResource resource);

    URI determineURIFromTypeCode(String typeCode);

    /**
     * Either part may be absent independently, e.g. a URL with no pipe carries a URI but no
     * version.
     */
    record ResourceURIContents(Optional<URI> uri, Optional<String> version) {}

}
