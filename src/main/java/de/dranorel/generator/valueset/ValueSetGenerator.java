/*
 * Generates one Java enum per configured ValueSet. It looks up the registered enum class name,
 * loads the ValueSet resource from the package registry, checks its FHIR version and wraps it in
 * an accessor. It then gathers the metadata and constants into EnumData and hands that to the code
 * emitter. ValueSets without a registered enum name are only logged and skipped.
 */
package de.dranorel.generator.valueset;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.palantir.javapoet.ClassName;

import de.dranorel.accessors.IAccessorProvider;
import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.accessors.model.IValueSetAccessor;
import de.dranorel.generator.GeneratorException;
import de.dranorel.generator.IGeneratedTypeNameRegistry;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.FhirResourceType;
import de.dranorel.packages.IPackageRegistry;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.ValueSetEnumConfiguration;

import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Named
public class ValueSetGenerator implements IValueSetGenerator {

	private static final XLogger logger = XLoggerFactory.getXLogger(ValueSetGenerator.class);

	private final IPackageRegistry packageRegistry;
	private final IAccessorProvider accessorProvider;
	private final IFrameworkTypeLocator frameworkTypeLocator;
	private final IGeneratedTypeNameRegistry generatedTypeNameRegistry;
	private final IConstantGenerator constantGenerator;
	private final ICodeEmitter codeEmitter;

	@Inject
	public ValueSetGenerator(final IPackageRegistry packageRegistry,
			final IAccessorProvider accessorProvider,
				final IFrameworkTypeLocator frameworkTypeLocator,
			final IGeneratedTypeNameRegistry generatedTypeNameRegistry,
			final IConstantGenerator constantGenerator,
			final ICodeEmitter codeEmitter) {
		super();
		this.packageRegistry = packageRegistry;
		this.accessorProvider = accessorProvider;
		this.frameworkTypeLocator = frameworkTypeLocator;
		this.generatedTypeNameRegistry = generatedTypeNameRegistry;
		this.constantGenerator = constantGenerator;
		this.codeEmitter = codeEmitter;
	}

	@Override
	public void generate(final ProcessConfiguration globalConfiguration, final ValueSetEnumConfiguration vsConfiguration) throws GeneratorException {
		logger.entry(vsConfiguration);

		// An empty result means no enum name is registered for this ValueSet, so the resource is
		// never loaded or checked.
		final Optional<ClassName> qualifiedName = this.generatedTypeNameRegistry.getEnumName(vsConfiguration.getValueSet());

		if (qualifiedName.isPresent()) {
			IValueSetAccessor accessor = createValueSetAccessor(globalConfiguration.getFhirVersion(), vsConfiguration.getValueSet());
			logger.info("Generating enum {} for ValueSet {}", qualifiedName.get().canonicalName(), vsConfiguration.getValueSet());
			// orElseThrow makes the build fail with NoSuchElementException if the ValueSet has no
			// name or URL, while the description stays optional. Constant generation runs inside
			// this chain, so its GeneratorException propagates before anything is emitted.
			final EnumData enumData = EnumData.builder()
					.withClassName(qualifiedName.get())
					.withValueSetName(accessor.getName().orElseThrow())
					.withValueSetURL(accessor.getUrl().orElseThrow())
					.withDescription(accessor.getDescription())
					.withCodingType(this.frameworkTypeLocator.getCodingType())
					.withOutputPath(globalConfiguration.getOutputPath())
					.withEnumConstants(this.constantGenerator.generateEnumConstants(accessor))
					.build();
			// Reached only once every part of EnumData, constants included, has been assembled.
			this.codeEmitter.generate(enumData);
		} else {
			logger.info("No configuration to generate an enum for ValueSet {}", vsConfiguration.getValueSet());
		}
		// Not reached when an exception is thrown above, so the exit trace appears only for
		// successful or skipped runs.
		logger.exit();
	}

	/**
	 * Resolves the URI to exactly one ValueSet resource and wraps it in an accessor; a missing,
	 * ambiguous or version-mismatched resource becomes a GeneratorException.
	 */
	private IValueSetAccessor createValueSetAccessor(final FhirVersionEnum fhirVersion, final URI valueSetURI) throws GeneratorException {
		logger.entry(fhirVersion, valueSetURI);
		try {
			final Optional<IBaseResource> valueSetResource = this.packageRegistry.getUniqueResource(FhirResourceType.VALUE_SET, valueSetURI);

			if (valueSetResource.isEmpty()) {
				throw logger.throwing(new GeneratorException(String.format("Unable to locate resource for ValueSet URI %s", valueSetURI)));
			}

			// The resource must match the run's FHIR version; for example, an R4 resource in an R5
			// run is rejected.
			if (!fhirVersion.equals(valueSetResource.get().getStructureFhirVersionEnum())) {
				throw logger.throwing(new GeneratorException(String.format("FHIR version mismatch for ValueSet URI %s", valueSetURI)));
			}

			final IValueSetAccessor result = this.accessorProvider.provideValueSetAccessor(valueSetResource.get());
			return logger.exit(result);
		} catch (final AmbiguousResourceURIException e) {
			throw logger.throwing(new GeneratorException(String.format("The ValueSet URI %s is ambiguous", valueSetURI), e));
		}
	}

}
