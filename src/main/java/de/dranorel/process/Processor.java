/*
 * Runs a generation process from a ProcessConfiguration by chaining injected services in a fixed
 * order: fix the FHIR version, load the configured package files into the registry, set up
 * generated type names, build a dependency graph of the configured ValueSets and
 * StructureDefinitions, then generate enums and classes. The package registry is shared state: it
 * must be filled before the graph builder can look resources up in it. The graph built in the
 * dependency check is reused to drive class generation. Each failure from a collaborator is
 * wrapped into a ProcessException, which stops the remaining steps.
 */
package de.dranorel.process;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.dranorel.accessors.UnsupportedFHIRVersionException;
import de.dranorel.fhir.dependencies.DependencyException;
import de.dranorel.fhir.dependencies.IDependency;
import de.dranorel.fhir.dependencies.IDependency.Origin;
import de.dranorel.fhir.dependencies.IDependencyGraph;
import de.dranorel.fhir.dependencies.IDependencyGraphBuilder;
import de.dranorel.fhir.dependencies.IDependencyNode;
import de.dranorel.generator.GeneratorException;
import de.dranorel.generator.IGeneratedTypeNameRegistry;
import de.dranorel.generator.structuredefinition.IStructureDefinitionGenerator;
import de.dranorel.generator.structuredefinition.intermediate.ITypeInformation;
import de.dranorel.generator.structuredefinition.intermediate.ITypeInformationBuilder;
import de.dranorel.generator.valueset.IValueSetGenerator;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.FhirResourceType;
import de.dranorel.packages.IPackageRegistry;
import de.dranorel.packages.PackageFileException;
import de.dranorel.process.config.PackageSourceConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;
import de.dranorel.process.config.ValueSetEnumConfiguration;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Executes the configured process.
 *
 * <p>
 * This class executes the configured process.
 * </p>
 *
 */
@Named
public class Processor implements IProcessor {

	private static final XLogger log = XLoggerFactory.getXLogger(Processor.class);

	private final IContextProvider contextProvider;
	private final IPackageRegistry packageRegistry;
	private final IDependencyGraphBuilder dependencyGraphBuilder;
	private final IGeneratedTypeNameRegistry generatedTypeNameRegistry;
	private final IValueSetGenerator valueSetGenerator;
	private final ITypeInformationBuilder typeInformationBuilder;
	private final IStructureDefinitionGenerator structureDefinitionGenerator;

	/**
	 * Receives every collaborator by injection; the fields are never reassigned afterwards.
	 */
	@Inject
	public Processor(final IContextProvider contextProvider,
			final IPackageRegistry packageRegistry,
			final IDependencyGraphBuilder dependencyGraphBuilder,
			final IGeneratedTypeNameRegistry generatedTypeNameRegistry,
			final IValueSetGenerator valueSetGenerator,
			final ITypeInformationBuilder typeInformationBuilder,
			final IStructureDefinitionGenerator structureDefinitionGenerator) {
		super();
		this.contextProvider = contextProvider;
		this.packageRegistry = packageRegistry;
		this.dependencyGraphBuilder = dependencyGraphBuilder;
		this.generatedTypeNameRegistry = generatedTypeNameRegistry;
		this.valueSetGenerator = valueSetGenerator;
		this.typeInformationBuilder = typeInformationBuilder;
		this.structureDefinitionGenerator = structureDefinitionGenerator;
	}

	/**
	 * Execute the generation process.
	 *
	 * @param config Configuration item used to control the process.
	 * @throws ProcessException When an known unrecoverable processing
	 * error occurs.
	 */
	@Override
	public void execute(final ProcessConfiguration config) throws ProcessException {
		log.entry(config);

		// Runs first because the context provider needs its version before anything uses the FHIR
		// context; with ContextProvider, a later execute with a different version once the context
		// exists throws IllegalStateException.
		this.configureFhirVersion(config);

		// Must precede the dependency check, which resolves each configured URI through the
		// package registry.
		this.registerPackages(config);

		this.generateTypeNames(config);

		// Returns the graph so class generation can walk the same nodes without building it again.
		final IDependencyGraph dependencyGraph = this.checkDependencies(config);

		this.generateEnums(config);

		this.generateClasses(config, dependencyGraph);

		log.exit();
	}

	private void configureFhirVersion(final ProcessConfiguration config) throws ProcessException {
		log.entry(config);

		// A missing version is rejected here, before the switch, which would otherwise fail on a
		// null value.
		final FhirVersionEnum fhirVersion = config.getFhirVersion();
		if (fhirVersion == null)
			throw log.throwing(new ProcessException("FHIR version is not configured"));

		switch (fhirVersion) {
		case R4:
		case R4B:
		case R5:
			log.debug("Using FHIR version {}", fhirVersion);
			this.contextProvider.setFhirVersion(fhirVersion);
			break;

		default:
			// Any version other than R4, R4B and R5 ends the process at this point.
			throw log.throwing(new UnsupportedFHIRVersionException(fhirVersion));
		}
		log.exit();
	}

	private void registerPackages(final ProcessConfiguration config) throws ProcessException {
		log.entry(config);
		final ImmutableList<PackageSourceConfiguration> packageSources = config.getPackageSources();
		// An empty source list is an error rather than a no-op, since later steps could resolve
		// nothing.
		if (packageSources.isEmpty()) {
			throw log.throwing(new ProcessException("No source packages have been specified"));
		}
		// Cleared before registering so only the packages of this configuration are used.
		this.packageRegistry.clear();
		for (PackageSourceConfiguration packageSource : packageSources) {
			final Optional<File> sourceFile = packageSource.getSourceFile();
			// The first source without a file aborts the run; sources already registered stay in
			// the registry.
			if (sourceFile.isEmpty()) {
				throw log.throwing(new ProcessException("Unable to register a source package"));
			}
			try {
				this.packageRegistry.register(sourceFile.get());
			} catch (PackageFileException e) {
				throw log.throwing(new ProcessException("Unable to register a source package", e));
			}
		}
		final ImmutableList<String> unmetDependencies = this.packageRegistry.getUnmetPackageDependencies();
		// Unresolved package-level dependencies are only reported; the run continues.
		if (!unmetDependencies.isEmpty()) {
			log.warn("The following package-level dependencies can not be resolved: {}", String.join(", ", unmetDependencies));
		}
		log.exit();
	}

	/**
	 * Any GeneratorException from the name registry is treated as invalid naming settings in the
	 * configuration.
	 */
	private void generateTypeNames(final ProcessConfiguration config) throws ProcessException {
		try {
			this.generatedTypeNameRegistry.setConfiguration(config);
		} catch (GeneratorException e) {
			throw log.throwing(new ProcessException("The configuration contains invalid namespace or target name settings", e));
		}
	}

	private IDependencyGraph checkDependencies(final ProcessConfiguration config) throws ProcessException {
		log.entry(config);

		// Only these origins make an uncovered resource worth a warning; a node used only under
		// other origins is ignored.
		final ImmutableSet<Origin> relevantOrigins = ImmutableSet.of(
				Origin.BASE_DEFINITION,
				Origin.BINDING_VALUE_SET,
				Origin.TYPE_CODE,
				Origin.TYPE_PROFILE);

		final ImmutableSet<URI> configuredResources = this.collectConfiguredResources(config);
		final IDependencyGraph dependencyGraph = this.buildDependencyGraph(config);

		final ArrayList<IDependencyNode> missingDependencies = new ArrayList<>();
		// Nodes that already have a framework type are excluded, as those need no generated code.
		final List<IDependencyNode> nodesWithoutFrameworkImplementation = dependencyGraph.getNodes().stream()
				.filter(n -> n.getFrameworkType().isEmpty())
				.toList();
		for (final IDependencyNode node : nodesWithoutFrameworkImplementation) {

			// Skip if the resource is covered by the configuration
			final URI resourceURI = node.getResourceURI();
			// A node whose URI was itself configured as a ValueSet or StructureDefinition will be
			// generated, so it is not missing.
			if (configuredResources.contains(resourceURI)) continue;

			// Evaluate the dependencies of the unconfigured resource.
			final ImmutableSet<Origin> origins = dependencyGraph.getDependentOrigins(node);
			// Example: an unconfigured node without framework type, used by one dependent as
			// BASE_DEFINITION and by another as some other origin, shares one origin with the
			// relevant set and is reported.
			if (!Collections.disjoint(origins, relevantOrigins)) {
				missingDependencies.add(node);
			}
		}

		// Print a warning message, if any dependencies are missing.
		if (!missingDependencies.isEmpty()) {
			// Sorted by URI text so the warning list has a stable order from run to run.
			missingDependencies.sort((o1, o2) -> o1.getResourceURI().toString().compareTo(o2.getResourceURI().toString()));
			log.warn("The following {} resource(s) are a dependency of the configured resources, but not covered by the configuration or the HAPI base classes.", missingDependencies.size());
			for (final IDependencyNode node : missingDependencies) {
				log.warn("  {}", node.getResourceURI());
				final ArrayList<IDependency> deps = new ArrayList<>(dependencyGraph.getDependents(node));
				// Sorts dependents by a key of origin text, a bar and the dependent's URI, so
				// users of a missing resource are grouped by how they use it.
				deps.sort((o1, o2) -> {
					final String k1 = o1.getOrigin().toString() + "|" + o1.getDependent().getResourceURI();
					final String k2 = o2.getOrigin().toString() + "|" + o2.getDependent().getResourceURI();
					return k1.compareTo(k2);
				});
				for (IDependency dep : deps) {
					log.warn("    used as {} by {}", dep.getOrigin(), dep.getDependent().getResourceURI());
				}
			}
		}

		// Missing dependencies never fail the process; the graph is returned regardless.
		return log.exit(dependencyGraph);
	}

	/**
	 * Collects the URIs of every configured ValueSet and StructureDefinition; the set merges a URI
	 * that appears more than once.
	 */
	private ImmutableSet<URI> collectConfiguredResources(final ProcessConfiguration config) {
		log.entry(config);
		// We need a set of all configured ValueSets and StructureDefinitions
		HashSet<URI> result = new HashSet<>();
		config.getValueSetEnums()
				.stream()
				.map(c -> c.getValueSet())
				.forEach(result::add);
		config.getStructureDefinitionClasses()
				.stream()
				.map(c -> c.getStructureDefinition())
				.forEach(result::add);
		return log.exit(ImmutableSet.copyOf(result));
	}

	/**
	 * Feeds each configured resource into the shared graph builder, ValueSets first, then
	 * StructureDefinitions, and only then asks it to build.
	 */
	private IDependencyGraph buildDependencyGraph(final ProcessConfiguration config) throws ProcessException {
		// We need a dependency graph with all dependencies from our configuration's targets.
		log.entry(config);
		for (final ValueSetEnumConfiguration valueSetConfig : config.getValueSetEnums()) {
			this.addResourceToDependencyGraph(valueSetConfig.getValueSet());
		}
		for (final StructureDefinitionClassConfiguration structureDefinitionConfig : config.getStructureDefinitionClasses()) {
			this.addResourceToDependencyGraph(structureDefinitionConfig.getStructureDefinition());
		}
		try {
			return log.exit(this.dependencyGraphBuilder.build());
		} catch (DependencyException e) {
			// A build failure is wrapped so callers only deal with ProcessException.
			throw log.throwing(new ProcessException("Error building dependency graph", e));
		}
	}

	/**
	 * Looks up the resource in the package registry and hands it to the graph builder; a URI that
	 * cannot be resolved to exactly one resource stops the run.
	 */
	private void addResourceToDependencyGraph(final URI resourceURI) throws ProcessException {
		log.entry(resourceURI);
		Optional<IBaseResource> resource;
		try {
			resource = this.packageRegistry.getUniqueResource(resourceURI);
		} catch (AmbiguousResourceURIException e) {
			// An ambiguous URI keeps the registry's exception as cause; the not-found case below
			// uses the same message without a cause.
			throw log.throwing(new ProcessException(String.format("Unable to load Resource %s", resourceURI), e));
		}
		if (resource.isEmpty()) {
			throw log.throwing(new ProcessException(String.format("Unable to load Resource %s", resourceURI)));
		}
		try {
			this.dependencyGraphBuilder.addResource(resource.get());
		} catch (DependencyException e) {
			throw log.throwing(new ProcessException(String.format("Unable to add Resource %s to the dependency graph builder", resourceURI), e));
		}
		log.exit();
	}

	private void generateEnums(final ProcessConfiguration config) throws ProcessException {
		log.entry(config);

		final ImmutableList<ValueSetEnumConfiguration> valueSetEnumConfigurations = config.getValueSetEnums();
		// Having no ValueSet rules is allowed and only logged.
		if (valueSetEnumConfigurations.isEmpty()) {
			log.info("No ValueSet / enum generation rules configured.");
		} else {
			for (final ValueSetEnumConfiguration valueSetEnumConfiguration : valueSetEnumConfigurations) {
				// The first failing ValueSet aborts the loop, so enums for later entries are not
				// generated.
				try {
					this.valueSetGenerator.generate(config, valueSetEnumConfiguration);
				} catch (GeneratorException e) {
					throw log.throwing(new ProcessException(String.format("Unable to generate an enum to represent the value set %s", valueSetEnumConfiguration.getValueSet()), e));
				}
			}
		}

		log.exit();
	}

	/**
	 * Walks the graph's ordered node list, builds type information for each StructureDefinition
	 * node and generates a class only where that information says so.
	 */
	private void generateClasses(final ProcessConfiguration config, final IDependencyGraph dependencyGraph) throws ProcessException {
		log.entry();

		// Nodes without a resource type, and nodes of other resource types such as ValueSets, are
		// dropped here.
		final List<IDependencyNode> structureDefinitionNodes = dependencyGraph.getOrderedNodeList().stream()
				.filter(n -> n.getResourceType().isPresent()
						&& n.getResourceType().get().equals(FhirResourceType.STRUCTURE_DEFINITION))
				.toList();
		for (final IDependencyNode node : structureDefinitionNodes) {
			Optional<ITypeInformation> typeInformation = Optional.empty();
			try {
				typeInformation = this.typeInformationBuilder.buildTypeInformation(config, node);
			} catch (GeneratorException e) {
				throw log.throwing(new ProcessException("Unable to generate StructureDefinition type information", e));
			}
			// An empty result, or type information not marked as generated, is skipped silently
			// with no class written.
			if (typeInformation.isPresent() && typeInformation.get().isGenerated()) {
				try {
					this.structureDefinitionGenerator.generate(config, typeInformation.get());
				} catch (GeneratorException e) {
					// The error names the type that failed, taken from its type information.
					throw log.throwing(new ProcessException(String.format("Unable to generate StructureDefinition class %s", typeInformation.get().getTypeName()), e));
				}
			}
		}

		log.exit();
	}
}
