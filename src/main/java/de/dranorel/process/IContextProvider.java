package de.dranorel.process;

import ca.uhn.fhir.context.BaseRuntimeElementDefinition;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.context.RuntimeResourceDefinition;
import ca.uhn.fhir.parser.IParser;

import java.util.Optional;

import org.hl7.fhir.instance.model.api.IBase;
import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * A FHIR version must be set before the first parser or definition request. That request creates
 * the context and fixes the version from then on.
 */
public interface IContextProvider {

	/**
	 * Empty until a version has been set.
	 */
	Optional<FhirVersionEnum> getFhirVersion();

	/**
	 * Set the FHIR version of the context.
	 * As this method only takes effect, if the internal context has not
	 * yet been instantiated for efficiency reasons, this method throws
	 * an IllegalStateException in case you try to change the context
	 * afterwards.
	 * Previous usage of this component to access parts of the FHIR
	 * specification would have been instantiated the context, so
	 * knowledge of the target FHIR version has to be established
	 * before the context is used.
	 *
	 */
	void setFhirVersion(FhirVersionEnum fhirVersion) throws IllegalStateException;

	/**
	 * Creating a parser instantiates the context, so the version must already be set.
	 */
	IParser newJsonParser();

	/**
	 * Attempts to retrieve an element definition using the internal HAPI FhirContext.
	 *
	 * @param theElementName The element definition to attempt to retrieve.
	 * @return The BaseRuntimeElementDefinition if it can be retrieved, otherwise an empty Optional.
	 */
	Optional<BaseRuntimeElementDefinition<?>> getElementDefinition(final String theElementName);

	/**
	 * Attempts to retrieve an element definition using the internal HAPI FhirContext.
	 *
	 * @param theElementType The element type definition to attempt to retrieve.
	 * @return The BaseRuntimeElementDefinition if it can be retrieved, otherwise an empty Optional.
	 */
	Optional<BaseRuntimeElementDefinition<?>> getElementDefinition(final Class<? extends IBase> theElementType);

	/**
	 * Failure to resolve a name is reported as an empty Optional, not as an exception.
	 */
	Optional<RuntimeResourceDefinition> getResourceDefinition(String theResourceName);

	Optional<RuntimeResourceDefinition> getResourceDefinition(IBaseResource theResource);
}
