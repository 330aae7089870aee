/*
 * Reads canonical URLs from R4, R4B and R5 resources and splits them into URI and version. It also
 * turns type codes into StructureDefinition URIs. readResourceURI chains readResourceURL into
 * parseResourceURI, and when there is no URL it returns both parts empty.
 */
package de.dranorel.fhir;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.common.base.Strings;

import de.dranorel.accessors.UnsupportedFHIRVersionException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.inject.Named;

import lombok.extern.slf4j.XSlf4j;
import lombok.val;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.MetadataResource;

@Named
@XSlf4j
public class ResourceUtilities implements IResourceUtilities {

    @Override
    public ResourceURIContents readResourceURI(IBaseResource resource) {
        logger.entry(resource);
        val resourceURL = this.readResourceURL(resource);
        if (resourceURL.isPresent()) {
            return logger.exit(this.parseResourceURI(resourceURL.get()));
        }
        return logger.exit(new ResourceURIContents(Optional.empty(), Optional.empty()));
    }

    @Override
    public Optional<String> readResourceURL(IBaseResource resource) {
        logger.entry(resource);
        // This stays empty when the resource is not a canonical (R4: metadata) resource of its version.
        // That ends in an empty Optional, not an error.
        String uriString ="";
        FhirVersionEnum fhirVersion = resource.getStructureFhirVersionEnum();
        // A missing version is an error rather than an empty result, because the switch below
        // cannot choose a model class without it.
        if (fhirVersion == null) {
            throw logger.throwing(new IllegalArgumentException("No FHIR version reported for resource"));
        }

        switch (fhirVersion) {
            case R4:
                if (resource instanceof MetadataResource metadataResource) {
                    uriString = metadataResource.getUrl();
                }
                break;

            case R4B:
                if (resource instanceof org.hl7.fhir.r4b.model.CanonicalResource metadataResource) {
                    uriString = metadataResource.getUrl();
                }
                break;

            case R5:
                if (resource instanceof org.hl7.fhir.r5.model.CanonicalResource metadataResource) {
                    uriString = metadataResource.getUrl();
                }
                break;

            // Any other version is rejected whatever the resource type, even if it has a URL.
            default:
                throw logger.throwing(new UnsupportedFHIRVersionException(fhirVersion));
        }

        // getUrl can yield null as well as an empty string, and both end in an empty Optional.
        if (Strings.isNullOrEmpty(uriString)) {
            return logger.exit(Optional.empty());
        }
        return logger.exit(Optional.of(uriString));
    }

    @Override
    public ResourceURIContents parseResourceURI(String resourceURL) {
        logger.entry(resourceURL);

        Optional<URI> resultURI = Optional.empty();
        Optional<String> resultVersion = Optional.empty();
        var uriString = resourceURL;

        // a canonical URL may carry a version suffix separated by a pipe
        val pipeIndex = uriString.indexOf("|");
        // Only the first pipe splits, e.g. "vs|2.1" gives URI "vs" and version "2.1", and "a|b|c"
        // gives version "b|c". A trailing pipe gives an empty but present version.
        if (pipeIndex >= 0) {
            resultVersion = Optional.of(uriString.substring(pipeIndex + 1));
            uriString = uriString.substring(0, pipeIndex);
        }

        // Input such as "|2.1" leaves nothing before the pipe, so the URI stays empty while the
        // version is still returned.
        if (!uriString.isEmpty()) {
            try {
                resultURI = Optional.of(new URI(uriString));
            } catch (URISyntaxException e) {
                // A malformed URI part is reported as an IllegalArgumentException that keeps the
                // URISyntaxException as its cause.
                throw logger.throwing(new IllegalArgumentException(String.format("Malformed resource URI: %s", uriString), e));
            }
        }

        return logger.exit(new ResourceURIContents(resultURI, resultVersion));
    }

    @Override
    public URI determineURIFromTypeCode(String typeCode) {
        logger.entry(typeCode);
        String url = "";

        // This check must come before the generic http test below, since FHIRPath type codes also
        // start with http.
        if (typeCode.startsWith("http://hl7.org/fhirpath/")) {
            // map FHIRPath system types to the corresponding FHIR structure definitions
            switch (typeCode) {
                case "http://hl7.org/fhirpath/System.Boolean" -> url = "http://hl7.org/fhir/StructureDefinition/boolean";
                case "http://hl7.org/fhirpath/System.String" -> url = "http://hl7.org/fhir/StructureDefinition/string";
                case "http://hl7.org/fhirpath/System.Integer" -> url = "http://hl7.org/fhir/StructureDefinition/integer";
                case "http://hl7.org/fhirpath/System.Long" -> url = "http://hl7.org/fhir/StructureDefinition/integer64";
                case "http://hl7.org/fhirpath/System.Decimal" -> url = "http://hl7.org/fhir/StructureDefinition/decimal";
                case "http://hl7.org/fhirpath/System.Date" -> url = "http://hl7.org/fhir/StructureDefinition/date";
                case "http://hl7.org/fhirpath/System.DateTime" -> url = "http://hl7.org/fhir/StructureDefinition/dateTime";
                case "http://hl7.org/fhirpath/System.Time" -> url = "http://hl7.org/fhir/StructureDefinition/time";
                case "http://hl7.org/fhirpath/System.Quantity" -> url = "http://hl7.org/fhir/StructureDefinition/Quantity";
                default -> throw logger.throwing(new IllegalArgumentException(String.format("Unknown FHIRpath type %s", typeCode)));
            }
        } else if (!typeCode.startsWith("http")) {
            url = "http://hl7.org/fhir/StructureDefinition/" + typeCode;
        } else {
            url = typeCode;
        }

        // URI.create throws IllegalArgumentException for a code that does not form a valid URI,
        // e.g. one containing a space.
        return logger.exit(URI.create(url));
    }

}
