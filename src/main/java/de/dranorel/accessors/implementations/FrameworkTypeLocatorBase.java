/*
 * Maps FHIR type URIs and element type references to type names in generated code, leaving the
 * lookup of wired implementations to subclasses. determineType asks getWiredImplementation first.
 * Only for URIs under the HL7 structure-definition prefix does it fall back to the context
 * provider's element and resource definitions. determineModelTypes walks an element's type
 * references and tries profiles before the type code. For every candidate URI it asks the caller's
 * mapper before determineType.
 */
package de.dranorel.accessors.implementations;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IElementTypeRefComponentAccessor;
import de.dranorel.process.IContextProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A locator to determine framework types of FHIR resources, elements and more.
 */
abstract class FrameworkTypeLocatorBase implements IFrameworkTypeLocator {
	private static final XLogger logger = XLoggerFactory.getXLogger(FrameworkTypeLocatorBase.class);

	/**
	 * Base against which relative structure-definition references are resolved; what follows it
	 * names a definition in the context provider.
	 */
	public static final String HL7_STRUCTURE_DEFINITION_PREFIX = "http://hl7.org/fhir/StructureDefinition/";
	public static final String HL7_VALUE_SET_PREFIX = "http://hl7.org/fhir/ValueSet/";

	/**
	 * Source of element and resource definitions, consulted only when no wired implementation
	 * matches.
	 */
	private final IContextProvider contextProvider;

	FrameworkTypeLocatorBase(IContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public Optional<TypeName> determineType(URI resourceURI) {
		logger.entry(resourceURI);

		final var uriString = resourceURI.toString();

		// The subclass lookup takes priority; the HL7 fallback below runs only when it yields
		// nothing.
		var result = getWiredImplementation(uriString);

		// URIs outside the HL7 structure-definition namespace get no fallback and return the wired
		// result, possibly empty.
		if (result.isEmpty()
				&& uriString.startsWith(HL7_STRUCTURE_DEFINITION_PREFIX)) {
			// Strips the prefix, so the prefix followed by "Patient" yields the name "Patient".
			var name = uriString.substring(HL7_STRUCTURE_DEFINITION_PREFIX.length());
			
			var elementDefinition = contextProvider.getElementDefinition(name);
			
			if (elementDefinition.isPresent()) {
				result = Optional.of(ClassName.get(elementDefinition.get().getImplementingClass()));
			}
			
			// Resource definitions are tried only when no element definition has that name.
			if (result.isEmpty()) {
				var resourceDefinition = contextProvider.getResourceDefinition(name);
				
				if (resourceDefinition.isPresent()) {
					result = Optional.of(ClassName.get(resourceDefinition.get().getImplementingClass()));
				}
			}
		}

		return logger.exit(result);
	}

	/**
	 * @param uri The URI of the resource to determine the type for
	 * @return The wired implementation type or an empty optional
	 */
	protected abstract Optional<TypeName> getWiredImplementation(String uri);

	@Override
	public URI makeAbsoluteStructureDefinitionReference(String reference) throws URISyntaxException {
		logger.entry(reference);

		URI typeCodeURI = new URI(reference);

		// A reference without a scheme, such as "Patient", is not absolute and gets the
		// structure-definition prefix prepended; an absolute reference is returned as parsed.
		// Malformed input throws URISyntaxException from either parse.
		if (!typeCodeURI.isAbsolute()) {
			typeCodeURI = new URI(HL7_STRUCTURE_DEFINITION_PREFIX + reference);
		}

		return logger.exit(typeCodeURI);
	}

	@Override
	public URI makeAbsoluteValueSetReference(String reference) throws URISyntaxException {
		logger.entry(reference);

		URI typeCodeURI = new URI(reference);

		// Same rule as above, but relative references resolve under the HL7 value-set prefix.
		if (!typeCodeURI.isAbsolute()) {
			typeCodeURI = new URI(HL7_VALUE_SET_PREFIX + reference);
		}

		return logger.exit(typeCodeURI);
	}
	
	@Override
	public ImmutableCollection<IMappedType> determineModelTypes(IElementDefinitionAccessor element) throws TypeLocatorException {
		logger.entry(element);
		
		// A mapper that never yields a preferred type means every entry comes from determineType.
		return logger.exit(determineModelTypes(element, uri -> Optional.empty()));
	}

	@Override
	public ImmutableCollection<IMappedType> determineModelTypes(IElementDefinitionAccessor element, Function<URI, Optional<TypeName>> preferredTypeMapper) throws TypeLocatorException {
		logger.entry(element);

		final var elementId = element.getId().orElse("(no ID)");
		
		final var types = element.getType();

		// An element without type references yields an empty set, not an exception.
		if (types.isEmpty()) {
			logger.debug("Element {} does not have any type information", elementId);

			return logger.exit(ImmutableSet.of());
		}
		
		// Filled by both helpers and returned as an immutable copy.
		final var result = new HashSet<IMappedType>();
		
		// The type code is tried only for a type reference none of whose profiles mapped, so one
		// element can mix profile-based and code-based entries across its type references.
		for (var type : types) {
			// get generated type from profile
			if (!getModelTypesFromProfile(elementId, type, preferredTypeMapper, result)) {
				// try getting generated type from type code
				getModelTypesFromCode(elementId, type, preferredTypeMapper, result);
			}
		}

		return logger.exit(ImmutableSet.copyOf(result));
	}

	/**
	 * @param elementId The ID of the element to determine the model type for
	 * @param type The type of the element to determine the model type for
	 * @param result The result set to add the type to
	 * @return {@code true} iff a model type was found
	 * @throws TypeLocatorException 
	 */
	private boolean getModelTypesFromProfile(String elementId, IElementTypeRefComponentAccessor type, Function<URI, Optional<TypeName>> preferredTypeMapper, HashSet<IMappedType> result) throws TypeLocatorException {
		logger.entry(elementId);

		final var typeCode = type.getCode();

		Optional<URI> typeCodeURI;
		
		// An unparsable type code is only logged and recorded as absent, because here it just
		// annotates entries; the profile URI is what gets looked up.
		try {
			typeCodeURI = typeCode.isPresent() ? Optional.of(makeAbsoluteStructureDefinitionReference(typeCode.get())) : Optional.empty();
		} catch (URISyntaxException e) {
			logger.error("Unable to determine URI of type code {}", typeCode.get(), e);
			
			typeCodeURI = Optional.empty();
		}

		// Set once any profile maps; with no profiles it stays false and the caller falls back to
		// the type code.
		var modelTypeFound = false;

		for (var profile : type.getProfile()) {
			try {
				// A profile without a value throws NoSuchElementException from orElseThrow, which
				// is not caught here.
				var profileURI = makeAbsoluteStructureDefinitionReference(profile.getValue().orElseThrow());
				
				var preferredType = preferredTypeMapper.apply(profileURI);
				
				// A preferred type from the mapper wins and determineType is skipped; this branch
				// sets only the preferred type.
				if (preferredType.isPresent()) {
					result.add(MappedType.builder()
							.withProfile(profile.getValue())
							.withProfileURI(Optional.of(profileURI))
							.withTypeCode(typeCode)
							.withTypeCodeURI(typeCodeURI)
							.withPreferredType(preferredType)
							.build());
					
					modelTypeFound = true;
				} else {
					var frameworkType = determineType(profileURI);
					
					if (frameworkType.isPresent()) {
						result.add(MappedType.builder()
								.withProfile(profile.getValue())
								.withProfileURI(Optional.of(profileURI))
								.withTypeCode(typeCode)
								.withTypeCodeURI(typeCodeURI)
								.withFrameworkType(frameworkType)
								.build());
						
						modelTypeFound = true;
					} else {
						logger.debug("Type profile {} of element {} is neither a generated type nor a framework type", profile, elementId);
					}
				}
			} catch (URISyntaxException e) {
				// Unlike the type code above, an unparsable profile aborts the whole element.
				throw logger.throwing(new TypeLocatorException(String.format("Element %s has an invalid type profile URI", elementId), e));
			}
		}

		return logger.exit(modelTypeFound);
	}

	/**
	 * @param elementId The ID of the element to determine the model type from
	 * @param type The element's type
	 * @param result The result set to which a found model type is added
	 * @throws TypeLocatorException 
	 */
	private void getModelTypesFromCode(String elementId, IElementTypeRefComponentAccessor type, Function<URI, Optional<TypeName>> preferredTypeMapper, HashSet<IMappedType> result) throws TypeLocatorException {
		logger.entry(elementId);

		final var typeCode = type.getCode();

		// Without a code nothing is added for this type reference; it is only logged as a warning.
		if (typeCode.isPresent()) {
			try {
				var typeCodeURI = makeAbsoluteStructureDefinitionReference(typeCode.get());
				
				// Same precedence as for profiles: the caller's mapper first, then determineType.
				var preferredType = preferredTypeMapper.apply(typeCodeURI);
				
				if (preferredType.isPresent()) {
					result.add(MappedType
							.builder()
							.withTypeCode(typeCode)
							.withTypeCodeURI(Optional.of(typeCodeURI))
							.withPreferredType(preferredType)
							.build());
				} else {
					var frameworkType = determineType(typeCodeURI);
					
					if (frameworkType.isPresent()) {
						result.add(MappedType
								.builder()
								.withTypeCode(typeCode)
								.withTypeCodeURI(Optional.of(typeCodeURI))
								.withFrameworkType(frameworkType)
								.build());
					} else {
						logger.warn("Type code of element {} is neither a generated type nor a framework type", elementId);
					}
				}
			} catch (URISyntaxException e) {
				throw logger.throwing(new TypeLocatorException(String.format("Element %s has an invalid type code URI", elementId), e));
			}
		} else {
			logger.warn("Element {} does not have a type code set", elementId);
		}

		logger.exit();
	}
}
