package de.dranorel.accessors;

import de.dranorel.accessors.model.ICodeSystemAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;
import de.dranorel.accessors.model.IValueSetAccessor;

import java.net.URI;

import org.hl7.fhir.instance.model.api.IBaseResource;

/** Interface to a FHIR resource accessor provider. */
public interface IAccessorProvider {

  /**
   * Returns an IStructureDefinitionAccessor for the passed resource.<p>
   * @param resource a FHIR StructureDefinition resource
   * @return an IStructureDefinitionAccessor for the passed resource
   * @see AccessorProvider
   */
  IStructureDefinitionAccessor provideStructureDefinitionAccessor(IBaseResource resource);

  /**
   * Returns a StructureDefinitionAccessor for the resource available via the passed URI.<p>
   * @param uri an URI identifying a FHIR StructureDefinition resource
   * @return an IStructureDefinitionAccessor for the passed resource
   * @throws UnresolvableURIException if the URI cannot be resolved
   * @see AccessorProvider
   */
  IStructureDefinitionAccessor provideStructureDefinitionAccessor(URI uri)
    throws UnresolvableURIException;

  /**
   * Returns an IValueSetAccessor for the passed resource.<p>
   * @param resource a FHIR ValueSet resource
   * @return an IValueSetAccessor for the passed resource
   * @see AccessorProvider
   */
  IValueSetAccessor provideValueSetAccessor(IBaseResource resource);

  /**
   * Returns a IValueSetAccessor for the resource available via the passed URI.<p>
   * @param uri an URI identifying a FHIR ValueSet resource
   * @return an IValueSetAccessor for the passed resource
   * @throws UnresolvableURIException if the URI cannot be resolved
   * @see AccessorProvider
   */
  IValueSetAccessor provideValueSetAccessor(URI uri) throws UnresolvableURIException;

  /**
   * Returns an ICodeSystemAccessor for the passed resource.<p>
   * @param resource a FHIR CodeSystem resource
   * @return an ICodeSystemAccessor for the passed resource
   * @see AccessorProvider
   */
  ICodeSystemAccessor provideCodeSystemAccessor(IBaseResource resource);

  /**
   * Returns a ICodeSystemAccessor for the resource available via the passed URI.<p>
   * @param uri an URI identifying a FHIR CodeSystem resource
   * @return an ICodeSystemAccessor for the passed resource
   * @throws UnresolvableURIException if the URI cannot be resolved
   * @see AccessorProvider
   */
  ICodeSystemAccessor provideCodeSystemAccessor(URI uri) throws UnresolvableURIException;

}
