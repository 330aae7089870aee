package de.dranorel.generator.structuredefinition.intermediate;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.IAccessorProvider;
import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.accessors.implementations.IMappedType;
import de.dranorel.accessors.implementations.MappedType;
import de.dranorel.accessors.implementations.TypeLocatorException;
import de.dranorel.accessors.model.IBaseAccessor;
import de.dranorel.accessors.model.ICanonicalTypeAccessor;
import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IElementDefinitionBindingComponentAccessor;
import de.dranorel.accessors.model.IElementTypeRefComponentAccessor;
import de.dranorel.accessors.model.IPrimitiveTypeAccessor;
import de.dranorel.accessors.model.IPropertyAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;
import de.dranorel.accessors.model.ITypeAccessor;
import de.dranorel.accessors.model.StringifiedValue;
import de.dranorel.fhir.ClassAnnotation;
import de.dranorel.fhir.ExtensionType;
import de.dranorel.fhir.IStructureDefinitionIntrospector;
import de.dranorel.fhir.dependencies.IDependencyNode;
import de.dranorel.fhir.elements.ElementBaseRelationship;
import de.dranorel.fhir.elements.IElementTree;
import de.dranorel.fhir.elements.IElementTreeBuilder;
import de.dranorel.fhir.elements.IElementTreeNode;
import de.dranorel.generator.GeneratorException;
import de.dranorel.generator.IGeneratedTypeNameRegistry;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.FhirResourceType;
import de.dranorel.packages.IPackageRegistry;
import de.dranorel.process.config.NestedClassConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;
import de.dranorel.utilities.StringUtilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.lang.model.SourceVersion;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.XSlf4j;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * Contains logic to build {@link ITypeInformation TypeInformation} instances which are needed as input for code generation.
 *
 */
@AllArgsConstructor(onConstructor_ = @Inject)
@XSlf4j
@Named
public class TypeInformationBuilder implements ITypeInformationBuilder {

  private final IPackageRegistry packageRegistry;

  private final IAccessorProvider accessorProvider;

  private final IFrameworkTypeLocator frameworkTypeLocator;

  private final IGeneratedTypeNameRegistry generatedTypeNameRegistry;

  private final IStructureDefinitionIntrospector structureDefinitionIntrospector;

  private final IElementTreeBuilder elementTreeBuilder;

  @Override
  public Optional<ITypeInformation> buildTypeInformation(final ProcessConfiguration configuration, final IDependencyNode dependencyNode)
      throws GeneratorException {
    logger.entry(dependencyNode);
    // Resolve resource to accessor
    final Optional<IBaseResource> resource = resolveResource(dependencyNode);
    if (resource.isPresent()) {
      // A resource type recorded on the node takes precedence. Because orElse is used,
      // fromResource is evaluated even when the node already carries a type.
      final FhirResourceType resourceType = dependencyNode.getResourceType().orElse(FhirResourceType.fromResource(resource.get()));
      // Determine resourceType to call correct builder
      if (resourceType == FhirResourceType.STRUCTURE_DEFINITION) {
        final Optional<? extends ITypeInformation> typeInformation = buildTopLevelType(configuration, dependencyNode, resource.get());
        return logger.exit(typeInformation.map(t -> t)); // We should be able to just return typeInformation, but there's no covariant Optional
      } else {
        throw logger.throwing(
            new GeneratorException(String.format("TypeInformationBuilder for Structure Definitions called for unsupported resource type %s", resourceType)));
      }
    } else {
      throw logger.throwing(new GeneratorException(String.format("Resource %s can not be resolved", dependencyNode.getResourceURI())));
    }
  }

  /**
   * Resolve resource of a node in the dependency graph
   *
   * If the node does not already carry its resource, the node's URI is passed to the package registry, which will lead to the following
   * outcomes:
   * <ul>
   * <li>The URI is unique and resolves to a resource: The resource is returned.
   * <li>The URI is not unique (meaning there are two matching resources): There is no way to know which is intended, so we return empty.
   * <li>The URI can not be resolved: We return empty.</li>
   * </ul>
   *
   * @param dependencyNode       Dependency graph node for which the corresponding resource should be resolved
   * @return                     The resource of the node (or an empty optional)
   */
  private Optional<IBaseResource> resolveResource(final IDependencyNode dependencyNode) {
    logger.entry(dependencyNode);
    // Retrieve elements required to determine resource
    final URI uri = dependencyNode.getResourceURI();
    Optional<IBaseResource> resource = dependencyNode.getResource();
    // If no resource is contained in dependency graph already, try to resolve the URI
    if (!resource.isPresent()) {
      try {
        // An ambiguous URI is treated like an unresolvable one, so the caller reports it as a
        // GeneratorException.
        resource = packageRegistry.getUniqueResource(uri);
      } catch (final AmbiguousResourceURIException e) {
        logger.warn("Unable to resolve resource {}", uri, e);
        resource = Optional.empty();
      }
    }
    // Check resource
    if (resource.isEmpty()) {
      logger.warn("Ignoring unresolvable resource {}", uri);
    }
    return logger.exit(resource);
  }

  /**
   * Build type information to represent a StructureDefinition as a top level type
   *
   * @param configuration        Process configuration
   * @param dependencyNode       Dependency graph node for which the top level type should be built
   * @param resource             FHIR resource
   * @return                     TypeInformation of the top level type, or empty if no class is configured for it
   * @throws GeneratorException  A generator exception will be thrown when the TypeInformation can not be determined
   */
  private Optional<? extends ITypeInformation> buildTopLevelType(final ProcessConfiguration configuration, final IDependencyNode dependencyNode,
      final IBaseResource resource) throws GeneratorException {
    logger.entry(dependencyNode, resource);
    // This stays null when no class configuration exists for a structure that is neither a
    // framework type nor a simple extension. That case is returned as an empty Optional.
    TypeInformation newType = null;
    final URI uri = dependencyNode.getResourceURI();
    final IStructureDefinitionAccessor accessor = accessorProvider.provideStructureDefinitionAccessor(resource);
    final Optional<StructureDefinitionClassConfiguration> classConfiguration = configuration.getStructureDefinition(uri);
    final Optional<TypeName> frameworkType = dependencyNode.getFrameworkType();
    // Framework types are checked first, so they never reach the extension check or the
    // configuration lookup.
    if (frameworkType.isPresent()) {
      // Build information for framework types - no class required, we merely make the generator aware
      newType = buildTopLevelFrameworkType(resource, uri, accessor, frameworkType.get());
    } else {
      // Check if the StructureDefinition represents a simple extension (which would not need generated code)
      final ExtensionType extensionType = determineExtensionType(accessor);
      // Simple extensions are handled without a class configuration. A complex extension, like any
      // other structure, still needs one.
      if (extensionType == ExtensionType.SIMPLE) {
        // Build information for simple extensions
        newType = buildTopLevelSimpleExtension(resource, uri, accessor);
      } else if (classConfiguration.isPresent()) {
        // Complex extensions and other StructureDefinitions require a generated representation
        // Retrieve element tree
        final IElementTree elementTree = createElementTree(accessor);
        if (extensionType == ExtensionType.COMPLEX) {
          // Build information for top level extension (and its inner extensions)
          newType = buildTopLevelComplexExtension(classConfiguration.get(), resource, uri, accessor, elementTree);
        } else {
          // Build information for generic structure definition
          newType = buildTopLevelStructure(classConfiguration.get(), resource, uri, accessor, elementTree);
        }
        // Nested structure
        for (final NestedClassConfiguration nestedConfiguration : classConfiguration.get().getNestedClasses()) {
          // Nested types must be attached before generateFixedValues runs, because that step finds
          // nested types by their element IDs and routes their subtrees to them instead of the
          // top-level type.
          newType.addNestedType(buildNestedType(classConfiguration.get(), nestedConfiguration, resource, uri, accessor, elementTree));
        }
        // Generate fixed values
        generateFixedValues(newType, elementTree);
      } else {
        logger.warn("No configuration entry found for StructureDefinition {}. No class will be generated for this StructureDefinition.", uri);
      }
    }
    return logger.exit(Optional.ofNullable(newType));
  }

  /**
   * Generate type object for a nested type
   *
   * @param topLevelConfiguration Class configuration for the top level type
   * @param nestedConfiguration   Class configuration for the nested type
   * @param resource              FHIR resource
   * @param uri                   URI for the FHIR resource
   * @param topLevelAccessor      StructureDefinition accessor of the top level type
   * @param elementTree           Element tree of the StructureDefinition
   * @return                      TypeInformation of nested type
   * @throws GeneratorException   A generator exception will be thrown when the TypeInformation can not be determined
   */
  private ITypeInformation buildNestedType(final StructureDefinitionClassConfiguration topLevelConfiguration,
      final NestedClassConfiguration nestedConfiguration, final IBaseResource resource, final URI uri, final IStructureDefinitionAccessor topLevelAccessor,
      final IElementTree elementTree) throws GeneratorException {
    // Ensure element ID exists in element tree
    final String elementId = nestedConfiguration.getElementId();
    logger.entry(uri, elementId);
    logger.info("Adding nested type information for element {} of StructureDefinition {}", elementId, uri);
    // The configured element ID must exist in the tree; otherwise a GeneratorException names the
    // StructureDefinition.
    final IElementTreeNode elementNode = elementTree.getNode(elementId).orElseThrow(() -> new GeneratorException(String
        .format("Unable to locate element %s in element tree of StructureDefinition %s", elementId, topLevelAccessor.getName().orElse("(none)"))));
    // Determine the nested element's type code
    final String typeCode = determineNestedElementTypeCode(uri, topLevelAccessor, elementId, elementNode);
    // Retrieve referenced StructureDefinition of nested element and its class annotation
    final Optional<ClassAnnotation> classAnnotation;
    try {
      // A relative type code is turned into an absolute StructureDefinition URI before the
      // accessor is looked up.
      final URI structureDefinitionReference = frameworkTypeLocator.makeAbsoluteStructureDefinitionReference(typeCode);
      final IStructureDefinitionAccessor structureDefinition = accessorProvider.provideStructureDefinitionAccessor(structureDefinitionReference);
      classAnnotation = structureDefinitionIntrospector.getClassAnnotation(structureDefinition);
    } catch (final URISyntaxException e) {
      throw new GeneratorException(String.format("Unable to determine StructureDefinition URI from type code %s for element %s in element tree of StructureDefinition %s",
          typeCode, elementId, topLevelAccessor.getName().orElse("(none)")));
    }
    // Provide TypeName for the nested type
    final ClassName nestedTypeName = generatedTypeNameRegistry.getNestedClassName(uri, elementId).orElseThrow();
    // bestGuess expects a class name with a package, for example a.b.Foo, and throws
    // IllegalArgumentException if the configured superclass string cannot be parsed that way.
    final ClassName parentType = ClassName.bestGuess(nestedConfiguration.getSuperClass());
    // Create new TypeInformation object
    final TypeInformation newType = TypeInformation.builder().withResourceURI(uri).withResource(resource).withElementId(Optional.of(elementId))
        .withGenerated(true).withDefinitionName(typeCode).withTypeName(nestedTypeName).withClassAnnotation(classAnnotation)
        .withTopLevelConfiguration(Optional.of(topLevelConfiguration)).withNestedConfiguration(Optional.of(nestedConfiguration))
        .withParentTypeName(Optional.of(parentType)).build();
    // Add element tree elements and attributes to new type
    generateStructureAttributes(newType, elementNode);
    return logger.exit(newType);
  }

  /**
   * Determine the (single) type code of an element within an element tree
   *
   * A {@link GeneratorException GeneratorException} is thrown, when the element type code can not be determined or multiple or no type codes are contained in
   * the element's snapshot.
   *
   * @param uri                  URI of StructureDefinition containing the element tree node
   * @param topLevelAccessor     StructureDefinition accessor of the element tree
   * @param elementId            ID of the element in the element tree
   * @param elementNode          Element tree node
   * @return                     Type code of the element
   * @throws GeneratorException  Thrown when element type code can not be determined
   */
  private String determineNestedElementTypeCode(final URI uri, final IStructureDefinitionAccessor topLevelAccessor, final String elementId,
      final IElementTreeNode elementNode) throws GeneratorException {
    logger.entry(elementNode);
    // Type entries without a code are dropped, and duplicate codes collapse in the set, so two
    // entries that both say Reference count as a single code.
    final Set<String> typeCodes = elementNode.getSnapshotElement().getType().stream().map(type -> type.getCode()).filter(Optional::isPresent).map(Optional::get)
        .collect(Collectors.toSet());
    if (typeCodes.isEmpty()) {
      throw new GeneratorException(String.format("Unable to determine type code of element %s in element tree of StructureDefinition %s", elementId,
          topLevelAccessor.getName().orElse("(none)")));
    }
    if (typeCodes.size() > 1) {
      throw new GeneratorException(String.format("Unable to process multiple type codes of element %s in element tree of StructureDefinition %s", elementId,
          topLevelAccessor.getName().orElse("(none)")));
    }
    final String typeCode = typeCodes.iterator().next();
    logger.debug("Type code of element {} of StructureDefinition {} is {}", elementId, uri, typeCode);
    return logger.exit(typeCode);
  }

  /**
   * Retrieve FHIR extension type
   *
   * If the extension type can not be determined, we simply assume NONE, resulting in default behavior (which is to generate a corresponding
   * structure).
   *
   * @param accessor              StructureDefinition accessor
   * @return                      Detected extension type (or NONE when the extension type can not be determined)
   */
  private ExtensionType determineExtensionType(final IStructureDefinitionAccessor accessor) {
    logger.entry(accessor);
    // NONE is kept when the introspector fails, which sends the StructureDefinition down the
    // generic structure path.
    ExtensionType extensionType = ExtensionType.NONE;
    try {
      extensionType = structureDefinitionIntrospector.getExtensionType(accessor);
    } catch (final GeneratorException e) {
      logger.warn("Unable to determine extension type of StructureDefinition {}, assuming this is not an Extension", accessor.getUrl().orElseThrow(), e);
    }
    return logger.exit(extensionType);
  }

  /**
   * Build information about a top level FHIR framework type
   *
   * This method will not generate nested types or a representation of any of the type's attributes or elements.
   *
   * @param resource             FHIR resource the type information will be based on
   * @param uri                  URI of the resource the type information will be based on
   * @param accessor             StructureDefinition accessor
   * @param frameworkType        FHIR framework type represented by the StructureDefinition
   * @return                     Generated type information
   * @throws GeneratorException  Thrown when the StructureDefinition can not be processed because it does not contain a snapshot
   */
  private TypeInformation buildTopLevelFrameworkType(final IBaseResource resource, final URI uri, final IStructureDefinitionAccessor accessor,
      final TypeName frameworkType) throws GeneratorException {
    logger.entry(uri);
    // Determine class annotation for framework type
    final Optional<ClassAnnotation> classAnnotation = structureDefinitionIntrospector.getClassAnnotationForFrameworkType(frameworkType);
    // Check to see if an element tree can actually be built
    if (accessor.getSnapshot().isEmpty()) {
      // No point in checking anything further - we'll need the snapshot later anyway.
      throw new GeneratorException("Unable to work with framework types where the FHIR package does not contain a snapshot.");
    }
    // Build type information
    logger.debug("StructureDefinition {} is a framework type that does not require a generated class", uri);
    // Framework types are marked as not generated and take the framework type name directly; no
    // attributes or fixed values are added.
    final TypeInformation newType = TypeInformation.builder().withResourceURI(uri).withResource(resource)
        .withDefinitionName(accessor.getName().orElseThrow()).withDescription(accessor.getDescription()).withGenerated(false).withTypeName(frameworkType)
        .withClassAnnotation(classAnnotation).build();
    return logger.exit(newType);
  }

  /**
   * Build information about a top level FHIR simple extension
   *
   * This method will not generate nested types or a representation of any of the type's attributes or elements.
   *
   * @param resource             FHIR resource the type information will be based on
   * @param uri                  URI of the resource the type information will be based on
   * @param accessor             StructureDefinition accessor
   * @return                     Generated type information
   */
  private TypeInformation buildTopLevelSimpleExtension(final IBaseResource resource, final URI uri, final IStructureDefinitionAccessor accessor) {
    logger.entry(uri);
    logger.debug("StructureDefinition {} is a simple extension that does not require a generated class", uri);
    final TypeInformation newType = TypeInformation.builder().withResourceURI(uri).withResource(resource).withDefinitionName(accessor.getName().orElseThrow())
        .withDescription(accessor.getDescription()).withGenerated(false).withTypeName(frameworkTypeLocator.getExtensionType()).build();
    return logger.exit(newType);
  }

  /**
   * Build information about a top level complex extension
   *
   * The attributes of the type are generated from the inner extensions.
   *
   * @param classConfiguration   Class configuration for the top level type
   * @param resource             FHIR resource the type information will be based on
   * @param uri                  URI of the resource the type information will be based on
   * @param accessor             StructureDefinition accessor
   * @param elementTree          Element tree of the StructureDefinition
   * @return                     Generated type information
   * @throws GeneratorException  Thrown when the StructureDefinition can not be processed
   */
  private TypeInformation buildTopLevelComplexExtension(final StructureDefinitionClassConfiguration classConfiguration, final IBaseResource resource,
      final URI uri, final IStructureDefinitionAccessor accessor, final IElementTree elementTree) throws GeneratorException {
    logger.entry(uri);
    // Prepare TypeInformation instance
    final TypeInformation newType = prepareTopLevelClassInformation(classConfiguration, resource, uri, accessor, frameworkTypeLocator.getBackboneElementType());
    // Generate extension element list and attributes
    generateExtensionAttributes(newType, elementTree.getRootNode());
    return logger.exit(newType);
  }

  /**
   * Build information about a top level structure (for example a resource or a complex type)
   *
   * @param classConfiguration   Class configuration for the top level type
   * @param resource             FHIR resource the type information will be based on
   * @param uri                  URI of the resource the type information will be based on
   * @param accessor             StructureDefinition accessor
   * @param elementTree          Element tree of the StructureDefinition
   * @return                     Generated type information
   * @throws GeneratorException  Thrown when the StructureDefinition object can not be processed
   */
  private TypeInformation buildTopLevelStructure(final StructureDefinitionClassConfiguration classConfiguration, final IBaseResource resource, final URI uri,
      final IStructureDefinitionAccessor accessor, final IElementTree elementTree) throws GeneratorException {
    logger.entry(uri);
    // Create TypeInformation instance
    final TypeInformation newType = prepareTopLevelClassInformation(classConfiguration, resource, uri, accessor, determineParentTypeName(accessor));
    // Generate element list and attributes
    generateStructureAttributes(newType, elementTree.getRootNode());
    return logger.exit(newType);
  }

  /**
   * Create a TypeInformation instance for a top level type
   *
   * @param classConfiguration   Class configuration for the top level type
   * @param resource             FHIR resource the type information will be based on
   * @param uri                  URI of the resource the type information will be based on
   * @param accessor             StructureDefinition accessor
   * @param parentTypeName       Name of the type's parent class
   * @return                     Generated type information
   * @throws GeneratorException  Thrown when the StructureDefinition object can not be processed
   */
  private TypeInformation prepareTopLevelClassInformation(final StructureDefinitionClassConfiguration classConfiguration, final IBaseResource resource,
      final URI uri, final IStructureDefinitionAccessor accessor, final TypeName parentTypeName) throws GeneratorException {
    logger.entry(uri);
    // Determine class name
    final ClassName typeName = generatedTypeNameRegistry.getClassName(classConfiguration.getStructureDefinition()).orElseThrow();
    // Obtain class annotations
    final Optional<ClassAnnotation> classAnnotation = structureDefinitionIntrospector.getClassAnnotation(accessor);
    // Check to see if an element tree can actually be built
    ensureSnapshotExists(uri, accessor);
    // Build type information
    logger.debug("Building type information for class {} from StructureDefinition {}", typeName.canonicalName(), uri);
    final TypeInformation newType = TypeInformation.builder().withResourceURI(uri).withResource(resource).withDefinitionName(accessor.getName().orElseThrow())
        .withDescription(accessor.getDescription()).withGenerated(true).withTypeName(typeName).withTopLevelConfiguration(Optional.of(classConfiguration))
        .withParentTypeName(Optional.of(parentTypeName)).withClassAnnotation(classAnnotation).build();
    return logger.exit(newType);
  }

  /**
   * Determine parent type name of a StructureDefinition
   *
   * This method determines the java type to use as a superclass of a generated type from the StructureDefinition's baseDefinition. A generated class
   * for the baseDefinition is preferred; otherwise the corresponding framework type is used.
   *
   * @param accessor             StructureDefinition accessor
   * @return                     Name of the parent class
   * @throws GeneratorException  Thrown when the parent class can not be determined
   */
  private TypeName determineParentTypeName(final IStructureDefinitionAccessor accessor) throws GeneratorException {
    logger.entry(accessor);
    final Optional<String> baseDefinition = accessor.getBaseDefinition();
    if (baseDefinition.isPresent()) {
      // Assuming there is a baseDefinition, it will either refer to a framework type or a structure we generate
      final URI baseDefinitionURI;
      try {
        baseDefinitionURI = frameworkTypeLocator.makeAbsoluteStructureDefinitionReference(baseDefinition.get());
      } catch (final URISyntaxException e) {
        throw logger.throwing(new GeneratorException(String.format("Unable to resolve BaseDefinition %s of StructureDefinition %s.", baseDefinition.get(),
            accessor.getUrl().orElse("(unknown)")), e));
      }
      // A class generated for the baseDefinition wins over a framework type with the same URI.
      final Optional<ClassName> generatedType = generatedTypeNameRegistry.getClassName(baseDefinitionURI);
      if (generatedType.isPresent()) {
        return logger.exit(generatedType.get());
      } else {
        final Optional<TypeName> frameworkType = frameworkTypeLocator.determineType(baseDefinitionURI);
        if (frameworkType.isPresent()) {
          return logger.exit(frameworkType.get());
        } else {
          // No type information was found for the base definition
          throw logger.throwing(new GeneratorException(String.format(
              "BaseDefinition %s of StructureDefinition %s is neither a framework type nor configured for class generation", baseDefinitionURI,
              accessor.getUrl().orElse("(unknown)"))));
        }
      }
    } else {
      throw logger.throwing(
          new GeneratorException(String.format("StructureDefinition %s has no baseDefinition, unable to determine parent type", accessor.getUrl().orElse("(unknown)"))));
    }
  }

  /**
   * Ensure element tree can be generated
   *
   * @param uri                  URI of top level FHIR resource
   * @param accessor             StructureDefinition accessor
   * @throws GeneratorException  Thrown when the StructureDefinition object can not be processed
   */
  private void ensureSnapshotExists(final URI uri, final IStructureDefinitionAccessor accessor) throws GeneratorException {
    logger.entry(uri);
    if (accessor.getSnapshot().isEmpty()) {
      throw logger.throwing(new GeneratorException(String.format("StructureDefinition %s does not have a snapshot", uri)));
    }
    logger.exit();
  }

  /**
   * Create element tree for a StructureDefinition
   *
   * @param accessor             StructureDefinition accessor
   * @return                     Element tree of the StructureDefinition
   * @throws GeneratorException  Thrown when the StructureDefinition can not be processed
   */
  private IElementTree createElementTree(final IStructureDefinitionAccessor accessor) throws GeneratorException {
    logger.entry(accessor);
    // Determine baseDefinition URI
    final Optional<IBaseResource> baseResource;
    try {
      baseResource = packageRegistry
          .getUniqueResource(URI.create(accessor.getBaseDefinition().orElseThrow(() -> new GeneratorException("StructureDefinition must have a baseDefinition set"))));
    } catch (final AmbiguousResourceURIException e) {
      throw new GeneratorException("Resource URI is not unique", e);
    }
    final IStructureDefinitionAccessor baseAccessor = accessorProvider
        .provideStructureDefinitionAccessor(baseResource.orElseThrow(() -> new GeneratorException("Unable to load resource")));
    // The tree is built against the base StructureDefinition; generateStructureAttributes relies
    // on each node's relationship to that base.
    final IElementTree elementTree = elementTreeBuilder.buildElementTree(accessor, baseAccessor);
    return logger.exit(elementTree);
  }

  /**
   * Generate fields for a complex extension
   *
   * Complex extensions always consist of a set of inner extensions (no other elements are allowed).
   *
   * @param information          TypeInformation instance to add attributes to
   * @param elementTreeNode      Parent element tree node to generate fields for
   * @throws GeneratorException  Thrown when an unsupported property is encountered
   */
  private void generateExtensionAttributes(final TypeInformation information, final IElementTreeNode elementTreeNode) throws GeneratorException {
    logger.entry(elementTreeNode);
    final IElementTreeNode extensionNode = elementTreeNode.getChild("extension").orElseThrow(() -> new GeneratorException("A complex extension must have an Extension.extension element"));
    // Retrieve list of inner extensions
    for (final IElementTreeNode slice : extensionNode.getSlices()) {
      // The slice name becomes both the Java attribute name and, for inline extensions, the
      // extension URL.
      final String fhirName = slice.getSliceName().orElseThrow();
      final ImmutableList<IElementTypeRefComponentAccessor> sliceTypes = slice.getSnapshotElement().getType();
      if (sliceTypes.size() == 1) {
        // Each slice must have exactly one type entry, and its code must be Extension; anything
        // else aborts the whole type.
        if (sliceTypes.get(0).getCode().orElse("(not set)").equals("Extension")) {
          final ImmutableList<ICanonicalTypeAccessor> sliceTypeProfiles = sliceTypes.get(0).getProfile();
          // Without a profile the slice defines the extension inline. With a profile, its model
          // types come from the referenced StructureDefinition.
          if (sliceTypeProfiles.isEmpty()) {
            // Extension field nodes are only used to direct inner extensions - a field for the value[x] has to exist in the node
            final IElementTreeNode valueNode = slice.getChild("value[x]").orElseThrow(() -> new GeneratorException(String.format("Element Extension.value[x] is missing in element %s", slice.getId())));
            // This is for inline extensions - since we already know the extension URI from the element having a single Extension entry
            final ImmutableCollection<IMappedType> modelTypes = getModelTypes(valueNode.getSnapshotElement(), information.getResourceURI());
            final Optional<String> valueSet = getBindingValueSet(valueNode.getSnapshotElement());
            final IElementDefinitionAccessor element = slice.getSnapshotElement();
            final TypeName attributeType = getAttributeType(slice.getId(), modelTypes);
            logger.debug("Generating attribute for inline extension element {}", slice.getId());
            information.addAttribute(TypeAttribute.builder().withJavaName(mapFhirNameToAttributeName(fhirName)).withFhirName(fhirName).withElementId(slice.getId()).withElement(element)
                .withMin(mapMinCardinality(element)).withMax(mapMaxCardinality(element)).withAttributeType(attributeType).withModelTypes(modelTypes)
                .withExtensionUrl(Optional.of(fhirName)).withExtension(true).withModifier(false)
                .withDefinition(element.getDefinition()).withShortDefinition(element.getShort()).withBindingValueSet(valueSet).build());
          } else {
            // This is an extension where both the extension slice name and the profile are set, most likely a nested extension
            final List<String> profileStrings = sliceTypeProfiles.stream().map(canonical -> canonical.getValue().orElse("")).filter(s -> !Strings.isNullOrEmpty(s)).toList();
            final ImmutableCollection<IMappedType> modelTypes = getModelTypes(slice.getId(), profileStrings);
            final IElementDefinitionAccessor element = slice.getSnapshotElement();
            final TypeName attributeType = getAttributeType(slice.getId(), modelTypes);
            // With a single type entry this yields the same first non-blank profile as
            // profileStrings. Nested extensions get no binding value set.
            final Optional<String> typeProfile = element.getType().stream().flatMap(t -> t.getProfile().stream()).map(canonical -> canonical.getValue().orElse("")).filter(s -> !Strings.isNullOrEmpty(s)).findFirst();
            logger.debug("Generating attribute for nested extension element {}", slice.getId());
            information.addAttribute(TypeAttribute.builder().withJavaName(mapFhirNameToAttributeName(fhirName)).withFhirName(fhirName).withElementId(slice.getId()).withElement(element)
                .withMin(mapMinCardinality(element)).withMax(mapMaxCardinality(element)).withAttributeType(attributeType).withModelTypes(modelTypes)
                .withExtensionUrl(typeProfile).withExtension(true).withModifier(false)
                .withDefinition(element.getDefinition()).withShortDefinition(element.getShort()).build());
          }
        } else {
          throw logger.throwing(new GeneratorException(String.format("Slice %s has type code %s, expected Extension", slice.getId(), sliceTypes.get(0).getCode().orElse("(not set)"))));
        }
      } else {
        throw logger.throwing(new GeneratorException(String.format("Slice %s has no or multiple type entries, expected exactly one", slice.getId())));
      }
    }
    logger.exit();
  }

  /**
   * Generate fields for a non-extension structure
   *
   * <p>Only elements and extension slices that are added in the StructureDefinition are turned into attributes.
   *
   * @param information          TypeInformation instance to add attributes to
   * @param elementTreeNode      Root node of the element tree to generate the attributes from
   * @throws GeneratorException  Thrown when one of the elements has unsupported properties or the model types for an elements canonical type can not be uniquely determined
   */
  private void generateStructureAttributes(final TypeInformation information, final IElementTreeNode elementTreeNode) throws GeneratorException {
    logger.entry(elementTreeNode);
    for (final IElementTreeNode node : elementTreeNode.getChildren()) {
      // A choice element is named without its [x] suffix, which the code emitter appends itself.
      final String fhirName = node.getLocalName().replace("[x]", "");
      // Since we only work with customized profiles, we only look at added elements here
      if (node.getBaseRelationship() == ElementBaseRelationship.ADDED) {
        final ImmutableCollection<IMappedType> modelTypes = getModelTypes(node.getSnapshotElement(), information.getResourceURI());
        final Optional<String> valueSet = getBindingValueSet(node.getSnapshotElement());
        final IElementDefinitionAccessor element = node.getSnapshotElement();
        final TypeName attributeType = getAttributeType(node.getId(), modelTypes);
        logger.debug("Generating attribute for added element {}", node.getId());
        information.addAttribute(TypeAttribute.builder().withJavaName(mapFhirNameToAttributeName(fhirName)).withFhirName(fhirName).withElementId(node.getId()).withElement(element)
            .withMin(mapMinCardinality(element)).withMax(mapMaxCardinality(element)).withAttributeType(attributeType).withModelTypes(modelTypes)
            .withExtension(false).withModifier(false)
            .withDefinition(element.getDefinition()).withShortDefinition(element.getShort())
            .withBindingValueSet(valueSet).build());
      }
      // Extensions appear as slices of nodes called extension or modifierExtension
      boolean isExtension = fhirName.equals("extension");
      boolean isModifierExtension = fhirName.equals("modifierExtension");
      if (isExtension || isModifierExtension) {
        for (final IElementTreeNode extensionNode : node.getSlices()) {
          // As for elements, only added extension slices become attributes; inherited slices are
          // already declared by the parent class.
          if (extensionNode.getBaseRelationship() == ElementBaseRelationship.ADDED) {
            generateAttributeForExtension(information, isExtension, isModifierExtension, extensionNode);
          }
        }
      }
      // FIXME How do we handle slices of non-extensions?
    }
    logger.exit();
  }

  /**
   * Generate attributes for extensions
   *
   * @param information          TypeInformation instance to add attributes to
   * @param isExtension          Whether this is a regular extension or a modifier extension
   * @param isModifierExtension  Whether this is a modifier extension or a regular extension
   * @param extensionNode        Node in the element tree with the extension
   * @throws GeneratorException  Thrown when the model types for an elements canonical type can not be uniquely determined
   */
  private void generateAttributeForExtension(final TypeInformation information, final boolean isExtension, final boolean isModifierExtension,
      final IElementTreeNode extensionNode) throws GeneratorException {
    logger.entry(extensionNode);
    // The placeholder sits between literal words, so the spaces come from the argument, for
    // example "for modifier extension X" or "for extension X".
    logger.debug("Generating attribute for{}extension {}", isModifierExtension ? " modifier " : " ", extensionNode.getId());
    // extensionNode should always contain a slice name
    final String fhirName = extensionNode.getSliceName().orElseThrow();
    final IElementDefinitionAccessor element = extensionNode.getSnapshotElement();
    // Only type entries coded Extension count, and blank profile values are ignored.
    final List<String> extensionProfiles = element.getType()
        .stream()
        .filter(type -> type.getCode().orElse("").equals("Extension"))
        .flatMap(type -> type.getProfile().stream())
        .map(canonical -> canonical.getValue().orElse(""))
        .filter(s -> !Strings.isNullOrEmpty(s))
        .toList();
    // Exactly one Extension profile is expected
    if (extensionProfiles.size() == 1) {
      final ImmutableCollection<IMappedType> modelTypes = getModelTypes(extensionNode.getId(), extensionProfiles);
      final TypeName attributeType = getAttributeType(extensionNode.getId(), modelTypes);
      final Optional<String> valueSet = getBindingValueSet(element);
      information.addAttribute(TypeAttribute.builder().withJavaName(mapFhirNameToAttributeName(fhirName)).withFhirName(fhirName).withElement(element)
          .withElementId(extensionNode.getId())
          .withMin(mapMinCardinality(element)).withMax(mapMaxCardinality(element)).withAttributeType(attributeType).withModelTypes(modelTypes)
          .withExtension(isExtension || isModifierExtension).withModifier(isModifierExtension)
          .withExtensionUrl(Optional.of(extensionProfiles.getFirst()))
          .withDefinition(element.getDefinition()).withShortDefinition(element.getShort())
          .withBindingValueSet(valueSet).build());
    } else {
      throw logger.throwing(new GeneratorException(String.format("Type of extension %s is not present or not unique", element.getId())));
    }
    logger.exit();
  }

  /**
   * Determine minimum cardinality of an element
   *
   * @param element              Element definition accessor
   * @return                     {@code int} with the minimum cardinality
   * @throws GeneratorException  Thrown when the cardinality of element can not be determined
   */
  private int mapMinCardinality(final IElementDefinitionAccessor element) throws GeneratorException {
    logger.entry(element);
    final Optional<Integer> min = element.getMin();
    if (min.isEmpty()) {
      throw logger.throwing(new GeneratorException(String.format("min cardinality of element %s is missing", element.getId())));
    }
    return logger.exit(min.get());
  }

  /**
   * Determine maximum cardinality of an element
   *
   * @param element              Element definition accessor
   * @return                     {@code int} with the maximum cardinality (-1 for {@code *})
   * @throws GeneratorException  Thrown when the cardinality of element can not be determined
   */
  private int mapMaxCardinality(final IElementDefinitionAccessor element) throws GeneratorException {
    final Optional<String> max = element.getMax();
    if (max.isEmpty()) {
      throw logger.throwing(new GeneratorException(String.format("max cardinality of element %s is missing", element.getId())));
    }
    final String maxValue = max.get();
    if (maxValue.equals("*")) {
      // FHIR's unbounded "*" maps to -1. "1" gives 1, and a value such as "n" raises a
      // GeneratorException.
      return logger.exit(-1);
    }
    try {
      return logger.exit(Integer.parseInt(maxValue));
    } catch (final NumberFormatException e) {
      throw logger.throwing(new GeneratorException(String.format("max cardinality of element %s is not * or a valid number", element.getId()), e));
    }
  }

  /**
   * Determine fully compliant java identifier for a FHIR attribute
   *
   * <p>The first character of the FHIR name is lowered and dash-separated parts are converted to camel case. If the result is a reserved java
   * keyword, it is prefixed with an underscore (for example {@code _fooBar}).</p>
   *
   * @param localName            FHIR name
   * @return                     Java identifier for the FHIR name
   * @throws GeneratorException  Thrown when an identifier can not be determined from the FHIR name
   */
  private String mapFhirNameToAttributeName(final String localName) throws GeneratorException {
    logger.entry(localName);
    // Per the method description, "my-value" becomes "myValue".
    String newName = StringUtilities.toFirstLower(localName);
    newName = StringUtilities.separatorToCamelCase(newName, "-");
    // The keyword check comes first so that a name such as "class" becomes "_class" and then
    // passes the identifier check.
    if (SourceVersion.isKeyword(newName)) {
      newName = "_" + newName;
    }
    // Names that stay invalid, for example ones starting with a digit, raise a GeneratorException.
    if (!SourceVersion.isIdentifier(newName)) {
      throw logger.throwing(new GeneratorException(String.format("Unable to determine valid identifier for FHIR attribute %s", localName)));
    }
    return logger.exit(newName);
  }

  /**
   * Retrieve URI of value set for binding
   *
   * @param element              Element to retrieve the binding for
   * @return                     Optional with value set URI of the binding
   */
  private Optional<String> getBindingValueSet(final IElementDefinitionAccessor element) {
    logger.entry(element);
    Optional<String> result = Optional.empty();
    final Optional<IElementDefinitionBindingComponentAccessor> binding = element.getBinding();
    if (binding.isPresent()) {
      result = binding.get().getValueSet();
    }
    return logger.exit(result);
  }

  /**
   * Determine model types for element canonical type
   *
   * @param element              Element
   * @param topLevelTypeURI      URI of the top level type containing the element
   * @return                     Model types for the element's canonical type
   * @throws GeneratorException  Thrown when the model type can not be uniquely determined for the canonical type
   */
  private ImmutableCollection<IMappedType> getModelTypes(final IElementDefinitionAccessor element, final URI topLevelTypeURI) throws GeneratorException {
    logger.entry(element);
    final String elementId = element.getId().orElseThrow();
    try {
      // The callback prefers a nested class registered for this exact element over a class
      // generated for the referenced type URI. Only when neither exists is the preferred type left
      // empty.
      final ImmutableCollection<IMappedType> modelTypes = frameworkTypeLocator.determineModelTypes(element, uri -> {
        ClassName preferredType = null;
        preferredType = generatedTypeNameRegistry.getNestedClassName(topLevelTypeURI, elementId).orElse(null);
        if (preferredType == null) {
          preferredType = generatedTypeNameRegistry.getClassName(uri).orElse(null);
        }
        return Optional.ofNullable(preferredType);
      });
      return logger.exit(modelTypes);
    } catch (final TypeLocatorException e) {
      throw logger.throwing(new GeneratorException(e.getMessage(), e));
    }
  }

  /**
   * Determine model types for an extension from the profile it refers to
   *
   * @param id                   Element ID of the extension
   * @param extensionProfiles    The profiles the extensions is using
   * @return                     Model types for extension with the given profiles
   * @throws GeneratorException  Thrown when the model type can not be uniquely determined for the canonical type
   */
  private ImmutableCollection<IMappedType> getModelTypes(final String id, final List<String> extensionProfiles) throws GeneratorException {
    logger.entry(id);
    // Let's try to find the extension resource and build model types from its value: A bit ugly, but we'll work with what we've got.
    // Only the first profile is used.
    final String extensionProfile = extensionProfiles.getFirst();
    // URI.create throws IllegalArgumentException for a malformed profile string, and that
    // exception is not converted into a GeneratorException.
    final URI extensionURI = URI.create(extensionProfile);
    final IBaseResource extensionResource;
    try {
      extensionResource = packageRegistry
          .getUniqueResource(FhirResourceType.STRUCTURE_DEFINITION, extensionURI)
          .orElseThrow(() -> logger.throwing(new GeneratorException(String.format("Type of extension %s could not be located", id))));
    } catch (final AmbiguousResourceURIException e) {
      throw logger.throwing(new GeneratorException(String.format("Type of extension %s could not be located", id), e));
    }
    final IStructureDefinitionAccessor extensionAccessor = accessorProvider.provideStructureDefinitionAccessor(extensionResource);
    final ExtensionType extensionType = structureDefinitionIntrospector.getExtensionType(extensionAccessor);
    final ImmutableCollection<IMappedType> modelTypes;
    switch (extensionType) {
      case SIMPLE -> {
        // For simple extensions, we want to retrieve the extension type of the value
        final IElementTree extensionElementTree = elementTreeBuilder.buildElementTree(extensionAccessor);
        final IElementTreeNode valueNode = extensionElementTree.getNode("Extension.value[x]")
            .orElseThrow(() -> new GeneratorException(String.format("Element Extension.value[x] is missing in Extension %s", extensionURI)));
        // The extension's own URI is passed as the top-level URI, so nested-class lookups for the
        // value element are made against the extension, not against the structure that uses it.
        modelTypes = getModelTypes(valueNode.getSnapshotElement(), extensionURI);
      }
      case COMPLEX -> {
        // For complex extensions, we just want to generate the extension
        final Optional<ClassName> generatedType = generatedTypeNameRegistry.getClassName(extensionURI);
        if (generatedType.isPresent()) {
          // The generated branch records the profile and its URI. The generic fallback below
          // carries only the Extension type code.
          modelTypes = ImmutableSet.of(MappedType.builder()
              .withTypeCode(Optional.of("Extension"))
              .withTypeCodeURI(Optional.of(URI.create("http://hl7.org/fhir/StructureDefinition/Extension")))
              .withProfile(Optional.of(extensionProfile))
              .withProfileURI(Optional.of(extensionURI))
              .withPreferredType(Optional.of(generatedType.get()))
              .build());
        } else {
          logger.warn("No generated type for Extension {}, defaulting to generic implementation", extensionURI);
          try {
            modelTypes = ImmutableSet.of(MappedType.builder()
                .withTypeCode(Optional.of("Extension"))
                .withTypeCodeURI(Optional.of(frameworkTypeLocator.makeAbsoluteStructureDefinitionReference("Extension")))
                .withPreferredType(Optional.of(frameworkTypeLocator.getExtensionType()))
                .build());
          } catch (final URISyntaxException e) {
            throw logger.throwing(new GeneratorException(e.getMessage(), e));
          }
        }
      }
      // This is an unchecked IllegalStateException, not a GeneratorException, so callers that only
      // catch GeneratorException, such as getTypeForFixedValue, do not stop it. NONE ends up here.
      default -> throw logger.throwing(new IllegalStateException("Extension type must be SIMPLE or COMPLEX at this point"));
    }
    return logger.exit(modelTypes);
  }

  /**
   * Determine java type to use to represent a model type collection
   *
   * If the model type collection contains a single model type, the preferred type of that model type will be returned.
   *
   * If the model type collection contains multiple model types, a generic type will be returned.
   *
   * @param id                   Element ID
   * @param modelTypes           Model type collection of the element
   * @return                     Java type used to represent the model type collection
   * @throws GeneratorException  Thrown when no java type can be determined from the model type collection
   */
  private TypeName getAttributeType(final String id, final ImmutableCollection<IMappedType> modelTypes) throws GeneratorException {
    logger.entry(id);
    if (modelTypes.isEmpty()) {
      throw logger.throwing(new GeneratorException(String.format("No type for element %s found", id)));
    }
    // Several candidate types, for example from a choice element, are represented by the generic
    // type. A single type must provide a Java type, or orElseThrow raises NoSuchElementException.
    if (modelTypes.size() > 1) {
      return frameworkTypeLocator.getGenericType();
    } else {
      return modelTypes.stream().findFirst().orElseThrow().getType().orElseThrow();
    }
  }

  /**
   * Generate fixed values for a TypeInformation instance
   *
   * This method will populate the type's {@link TypeInformation#getFixedValues() fixedValues} property. For complex elements, this includes the concrete
   * element and all paths below it, as a fixed value nested structure will allow easier handling in the java generator with less knowledge about the
   * interdependencies between FHIR types. To prevent cluttering up the code, the following subtrees will not be included in the
   * {@link TypeInformation#getFixedValues() fixedValues} property:
   *
   * <ul>
   *   <li>{@code *.meta.profile}</li>
   *   <li>{@code Extension.url}</li>
   * </ul>
   * Additionally, an element paths of elements that have their own corresponding {@link TypeInformation} instance will be skipped (we do not want to, and
   * can not, follow the structural changes in the element tree).
   *
   * @param newType              TypeInformation instance
   * @param elementTree          Element tree to generate the fixed values from
   */
  private void generateFixedValues(final TypeInformation newType, final IElementTree elementTree) {
    logger.entry(newType, elementTree);
    // Build map to all direct nested types
    final Map<String, TypeInformation> targetTypes = newType.getNestedTypes().stream()
        .map(nt -> (TypeInformation) nt)
        .collect(Collectors.toMap(nt -> nt.getElementId().orElseThrow(), nt -> nt));
    // Process tree
    generateFixedValuesForType(newType, elementTree.getRootNode(), targetTypes);
    logger.exit();
  }

  /**
   * Generate fixed values for a TypeInformation instance or a subtree of an element
   *
   * An element tree nodes that has a corresponding instance of TypeInformation will be skipped to prevent including sub-trees where
   * a class is already generated. Before returning, the method will verify that nodes in the element tree do not have any slices (and issue a warning if they
   * do).
   *
   * @param newType              TypeInformation instance to add fixed values to
   * @param rootNode             Element tree node to start generating values from
   * @param targetTypes          Map of all direct nested types, so we can skip element tree nodes with their own generated class
   */
  private void generateFixedValuesForType(final TypeInformation newType, final IElementTreeNode rootNode, final Map<String, TypeInformation> targetTypes) {
    logger.entry(newType, rootNode);
    logger.info("Generating fixed values for type {}", newType.getTypeName());
    // Obtain the actual nested values
    for (final IElementTreeNode childNode : rootNode.getChildren()) {
      final ImmutableList<ITypeFixedValue> childNodeValues = generateFixedValuesForNode(childNode, targetTypes);
      childNodeValues.forEach(newType::addFixedValue);
    }
    // Slices of the root are not turned into fixed values; they are only reported.
    if (rootNode.hasSlices()) {
      // TODO Find solution for slices and a) shape profiles and b) extension-based slices
      logger.warn("Root element {} of type {} has slices - don't know how to handle these, ignoring them for now", rootNode.getId(), newType.getTypeName());
    }
    logger.exit();
  }

  /**
   * Generate fixed values for an element tree node
   *
   * This method will return a list of TypeFixedValue instance, generated from the supplies element tree node and all of its children. However, it will also
   * skip elements that have their own class, as there is no good way to represent the concrete values of these nodes.
   *
   * @param node                 Element tree node or subtree to generate fixed values from
   * @param targetTypes          Map of of target type's child types that have their own generated class (will be skipped)
   * @return                     List of fixed values generated from the node's subtree
   */
  private ImmutableList<ITypeFixedValue> generateFixedValuesForNode(final IElementTreeNode node, final Map<String, TypeInformation> targetTypes) {
    logger.entry(node);
    if (targetTypes.containsKey(node.getId())) {
      // If the node has a target type (which is necessarily a nested type), we skip it here
      // The nested type has to be processed on its own - that way, we do not run into issues with state transitions in the element tree.
      generateFixedValuesForType(targetTypes.get(node.getId()), node, targetTypes);
      return logger.exit(ImmutableList.of());
    } else {
      final ArrayList<ITypeFixedValue> result = new ArrayList<>();
      // Add path to struct
      if (node.hasChildren()) {
        generateFixedValuesForChildNodes(node, targetTypes).ifPresent(result::add);
      }
      // The exclusion applies only to this node's own value; its children are still walked above.
      if (!isElementExcludedFromFixedValues(node)) {
        generateFixedValueForNodeValue(node).ifPresent(result::add);
      }
      if (node.hasSlices()) {
        // TODO Find solution for slices and a) shape profiles and b) extension-based slices
        logger.warn("Slices of element {} are currently not included in fixed / pattern value determination", node.getId());
      }
      return logger.exit(ImmutableList.copyOf(result));
    }
  }

  /**
   * Generate fixed value for child structure of element tree node
   *
   * This method will return data if the given element tree node has children that have fixed or pattern values. To generate those values, it will collect
   * values from all child elements that have values.
   *
   * @param node                 Element tree node to generate the structure for
   * @param targetTypes          Map of of target type's child types that have their own generated class (will be skipped)
   * @return                     Optional containing the structure, or empty Optional when no nested values exist
   */
  private Optional<ITypeFixedValue> generateFixedValuesForChildNodes(final IElementTreeNode node, final Map<String, TypeInformation> targetTypes) {
    logger.entry(node);
    // The StructureDefinition of the tree must have a URL, otherwise orElseThrow raises
    // NoSuchElementException.
    final URI topLevelTypeURI = node.getTree().getStructureDefinition().getUrl()
        .map(URI::create)
        .orElseThrow();
    final IElementDefinitionAccessor snapshotElement = node.getSnapshotElement();
    final List<ITypeFixedValue> childValues = node.getChildren().stream()
        .map(n -> generateFixedValuesForNode(n, targetTypes))
        .flatMap(Collection::stream)
        .toList();
    // A structure entry is created only when some child has a value and the node's type resolves
    // uniquely. Otherwise the children's values are discarded along with it.
    if (!childValues.isEmpty()) {
      final Optional<IMappedType> mappedType = getTypeForFixedValue(snapshotElement, topLevelTypeURI);
      if (mappedType.isPresent()) {
        final TypeFixedValue nodeValue = TypeFixedValue.builder()
            .withElementId(snapshotElement.getId().orElseThrow())
            .withElementPath(snapshotElement.getPath().orElseThrow())
            .withLocalName(node.getLocalName())
            .withType(mappedType.get().getType().orElseThrow())
            .build();
        childValues.forEach(nodeValue::addComponentValue);
        return logger.exit(Optional.of(nodeValue));
      }
    }
    return logger.exit(Optional.empty());
  }

  /**
   * Check whether an element tree node should be excluded from fixed and pattern values
   *
   * <p>Currently, the implementation will exclude {@code meta.profile} and {@code Extension.url}.</p>
   *
   * @param node                 Element tree node to check
   * @return                     whether the node should be excluded from generation
   */
  private boolean isElementExcludedFromFixedValues(final IElementTreeNode node) {
    logger.entry(node);
    final String elementId = node.getId();
    // For example, "Patient.meta.profile" matches the suffix, while "Extension.url" must match
    // exactly, so a url element deeper in an inner extension is not excluded.
    if (elementId.endsWith(".meta.profile") || elementId.equals("Extension.url")) {
      return logger.exit(true);
    } else {
      return logger.exit(false);
    }
  }

  /**
   * Generate fixed value for element tree node value
   *
   * This method will return data if the given element tree node has a fixed or pattern value. It will only generate a value for exactly this node and will
   * ignore any children.
   *
   * @param node                 Element tree node to generate the value for
   * @return                     Optional containing the value, or empty Optional when no value exists or can be determined
   */
  private Optional<ITypeFixedValue> generateFixedValueForNodeValue(final IElementTreeNode node) {
    logger.entry(node);
    final URI topLevelTypeURI = node.getTree().getStructureDefinition().getUrl()
        .map(URI::create)
        .orElseThrow();
    final IElementDefinitionAccessor snapshotElement = node.getSnapshotElement();
    // A fixed value takes precedence; the pattern is only used when no fixed value is set.
    final Optional<ITypeAccessor> nodeFixedOrPattern = snapshotElement.getFixed().or(snapshotElement::getPattern);
    if (nodeFixedOrPattern.isPresent()) {
      if (nodeFixedOrPattern.get() instanceof IPrimitiveTypeAccessor primitiveAccessor) {
        // Primitive fixed or pattern value
        final Optional<IMappedType> mappedType = getTypeForFixedValue(snapshotElement, topLevelTypeURI);
        if (mappedType.isPresent()) {
          return logger.exit(Optional.of(TypeFixedValue.builder()
              .withElementId(snapshotElement.getId().orElseThrow())
              .withElementPath(snapshotElement.getPath().orElseThrow())
              .withLocalName(node.getLocalName())
              .withType(mappedType.get().getType().orElseThrow())
              .withValue(primitiveAccessor.getStringifiedValue())
              .build()));
        }
      } else {
        // We now know that we don't have a primitive node, so we assume that the node has properties
        // Let's try to grab those now - we can only deal with nodes that work off primitive types, so we'll try to filter
        // out the rest. For multiple values, only the first one is used and a warning is issued.
        final List<IPropertyAccessor> properties = nodeFixedOrPattern.get().children()
            .stream()
            .filter(IPropertyAccessor::hasValues)
            .toList();
        if (!properties.isEmpty()) {
          final Optional<IMappedType> mappedType = getTypeForFixedValue(snapshotElement, topLevelTypeURI);
          if (mappedType.isPresent()) {
            final TypeFixedValue nodeValue = TypeFixedValue.builder()
                .withElementId(snapshotElement.getId().orElseThrow())
                .withElementPath(snapshotElement.getPath().orElseThrow())
                .withLocalName(node.getLocalName())
                .withType(mappedType.get().getType().orElseThrow())
                .build();
            // Loop over all non-empty properties and generate value nodes for them
            for (final IPropertyAccessor property : properties) {
              // Only the first value of a repeated property is used.
              if (property.getValues().size() > 1) {
                logger.warn("Multiple values of property {} found - only first value will be used for code generation", property.getName());
              }
              final IBaseAccessor propertyValue = property.getValues().get(0);
              if (propertyValue instanceof IPrimitiveTypeAccessor primitiveValue) {
                final Optional<StringifiedValue> stringifiedValue = primitiveValue.getStringifiedValue();
                // The component ID and path are built by appending the property name, so property
                // "system" under element "Patient.x" gives "Patient.x.system".
                nodeValue.addComponentValue(TypeFixedValue.builder()
                    .withElementId(snapshotElement.getId().orElseThrow() + "." + property.getName())
                    .withElementPath(snapshotElement.getPath().orElseThrow() + "." + property.getName())
                    .withLocalName(property.getName())
                    .withType(frameworkTypeLocator.getPrimitiveType(stringifiedValue.orElseThrow().getDatatype()))
                    .withValue(stringifiedValue)
                    .build());

              } else {
                logger.warn("Property {} has non-primitive value of type {} and will be ignored", property.getName(), propertyValue.getClass().getCanonicalName());
              }
            }
            return logger.exit(Optional.of(nodeValue));
          }
        }
      }
    }
    return logger.exit(Optional.empty());
  }

  /**
   * Get single type for use in generating fixed values
   *
   * @param element              Element to generate the fixed value from
   * @param topLevelTypeURI      URI of the top level element of the structure definition containing the element
   * @return                     Optional with type for the element's fixed value, or empty Optional if a type can not be uniquely determined
   */
  private Optional<IMappedType> getTypeForFixedValue(final IElementDefinitionAccessor element, final URI topLevelTypeURI) {
    logger.entry(element);
    try {
      final ImmutableCollection<IMappedType> types = getModelTypes(element, topLevelTypeURI);
      // Exactly one type is required. Zero or several types, or a GeneratorException while
      // resolving them, cause the whole subtree to be skipped with a warning instead of failing.
      return logger.exit(switch (types.size()) {
        case 0 -> {
          logger.warn("Unable to determine type to represent element {} as a fixed value, ignoring subtree", element.getId().orElse("?"));
          yield Optional.empty();
        }
        case 1 -> Optional.of(types.iterator().next());
        default -> {
          logger.warn("Unable to uniquely determine type to represent element {} as a fixed value, ignoring subtree", element.getId().orElse("?"));
          yield Optional.empty();
        }
      });
    } catch (final GeneratorException e) {
      logger.warn("Unable to determine types to represent element {} as a fixed value, ignoring subtree", element.getId().orElse("?"), e);
      return logger.exit(Optional.empty());
    }
  }

}
