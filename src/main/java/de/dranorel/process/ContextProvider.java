package de.dranorel.process;

import ca.uhn.fhir.context.BaseRuntimeElementDefinition;
import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.context.RuntimeResourceDefinition;
import ca.uhn.fhir.parser.IParser;

import java.util.Optional;

import javax.inject.Named;
import javax.inject.Singleton;

import org.hl7.fhir.instance.model.api.IBase;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This Bean wraps an HAPI FHIR Context Bean and provides conveniences functions to access it.
 *
 */
@Named
@Singleton
public class ContextProvider implements IContextProvider {

	private static final XLogger log = XLoggerFactory.getXLogger(ContextProvider.class);

	/**
	 * Stays empty until setFhirVersion is called. Once the context exists, this value can no
	 * longer be changed to a different version.
	 */
	private Optional<FhirVersionEnum> fhirVersion = Optional.empty();
	/**
	 * Created lazily by get() and never cleared afterwards. From then on, the version is fixed for
	 * the lifetime of this singleton.
	 */
	private Optional<FhirContext> fhirContext = Optional.empty();

	@Override
	public Optional<FhirVersionEnum> getFhirVersion() {
		return fhirVersion;
	}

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
	@Override
	public void setFhirVersion(FhirVersionEnum fhirVersion) throws IllegalStateException {
		log.entry(fhirVersion);
		if (this.fhirContext.isPresent()) {
			// Setting the same version again after instantiation is a no-op. orElseThrow cannot
			// fail here, because get() only creates the context when a version is present.
			if (!this.fhirVersion.orElseThrow().equals(fhirVersion)) {
				throw log.throwing(new IllegalStateException("Changing the FHIR version after context instantiation is not allowed."));
			}
		} else {
			// Before the context exists, the version may be replaced any number of times. The last
			// value set wins.
			this.fhirVersion = Optional.of(fhirVersion);
		}
		log.exit();
	}

	/**
	 * Provides access to the HAPI FHIR context, instantiating it
	 * for the configured FHIR version on first use.
	 *
	 * @return The HAPI FHIR context.
	 */
	private FhirContext get() {
		log.entry();
		// The context is built at most once per instance. Every accessor goes through here, so the
		// first lookup or parser request fixes the version.
		if (this.fhirContext.isEmpty()) {
			if (this.fhirVersion.isEmpty()) {
				// Reached when any accessor runs before setFhirVersion.
				throw log.throwing(new IllegalStateException("Unable to instantiate the context without a FHIR version set."));
			}
			this.fhirContext = Optional.of(this.fhirVersion.get().newContext());
		}
		return log.exit(this.fhirContext.get());
	}

	@Override
	public IParser newJsonParser() {
		// Unlike the lookup methods, this does not catch anything. It throws IllegalStateException
		// when no version is set.
		return this.get().newJsonParser();
	}

	/**
	 * Attempts to retrieve an element definition using the internal HAPI FhirContext.
	 *
	 * @param theElementName The element definition to attempt to retrieve.
	 * @return The BaseRuntimeElementDefinition if it can be retrieved, otherwise an empty Optional.
	 */
	@Override
	public Optional<BaseRuntimeElementDefinition<?>> getElementDefinition(final String theElementName) {
		log.entry(theElementName);
		try {
			// Lookups never throw. A null result and any exception, including the missing-version
			// IllegalStateException from get(), both become an empty Optional, logged only at
			// debug level.
			return log.exit(Optional.ofNullable(this.get().getElementDefinition(theElementName)));
		} catch (Exception e) {
			log.debug("Unable to load element definition for {}", theElementName, e);
			return log.exit(Optional.empty());
		}
	}

	/**
	 * Attempts to retrieve an element definition using the internal HAPI FhirContext.
	 *
	 * @param theElementType The element type definition to attempt to retrieve.
	 * @return The BaseRuntimeElementDefinition if it can be retrieved, otherwise an empty Optional.
	 */
	@Override
	public Optional<BaseRuntimeElementDefinition<?>> getElementDefinition(final Class<? extends IBase> theElementType) {
		log.entry(theElementType);
		try {
			return log.exit(Optional.ofNullable(this.get().getElementDefinition(theElementType)));
		} catch (Exception e) {
			log.debug("Unable to load element definition for {}", theElementType, e);
			return log.exit(Optional.empty());
		}
	}

	@Override
	public Optional<RuntimeResourceDefinition> getResourceDefinition(String theResourceName) {
		log.entry(theResourceName);
		try {
			return log.exit(Optional.ofNullable(this.get().getResourceDefinition(theResourceName)));
		} catch (Exception e) {
			// Only the exception message is logged here, without the stack trace that the element
			// lookups pass along.
			log.debug("Unable to load resource definition for {}: {}", theResourceName, e.getMessage());
			return log.exit(Optional.empty());
		}
	}

	@Override
	public Optional<RuntimeResourceDefinition> getResourceDefinition(IBaseResource theResource) {
		log.entry(theResource);
		try {
			return log.exit(Optional.ofNullable(this.get().getResourceDefinition(theResource)));
		} catch (Exception e) {
			log.debug("Unable to load resource definition for {}: {}", theResource, e.getMessage());
			return log.exit(Optional.empty());
		}
	}
}
