package de.dranorel.fhir;

import ca.uhn.fhir.model.api.annotation.Block;
import ca.uhn.fhir.model.api.annotation.DatatypeDef;
import ca.uhn.fhir.model.api.annotation.ResourceDef;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.IAccessorProvider;
import de.dranorel.accessors.UnresolvableURIException;
import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IElementTypeRefComponentAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;
import de.dranorel.accessors.model.IStructureDefinitionDifferentialComponentAccessor;
import de.dranorel.accessors.model.IStructureDefinitionSnapshotComponentAccessor;
import de.dranorel.generator.GeneratorException;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.FhirResourceType;
import de.dranorel.packages.IPackageRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Provides information that are not available directly via
 * {@link IStructureDefinitionAccessor}.
 * <p>
 * This implementation looks at the <em>snapshot</em> view, or at the <em>differential</em> view if no snapshot is
 * present. Queries for framework types are delegated to {@link IFrameworkTypeLocator}.
 */
@Named
public class StructureDefinitionIntrospector implements IStructureDefinitionIntrospector {

    private static final XLogger logger = XLoggerFactory.getXLogger(StructureDefinitionIntrospector.class);

    private final IAccessorProvider accessorProvider;
    private final IPackageRegistry packageRegistry;
    private final IFrameworkTypeLocator frameworkTypeLocator;

    /**
     * CDI constructor.
     * 
     * @param accessorProvider      To resolve dependent
     *                              {@link IStructureDefinitionAccessor}s.
     * @param packageRegistry       To resolve dependent
     *                              {@link IStructureDefinitionAccessor}s.
     * @param frameworkTypeLocator  To query for framework classes.
     */
    @Inject
    public StructureDefinitionIntrospector(IAccessorProvider accessorProvider, IPackageRegistry packageRegistry,
            IFrameworkTypeLocator frameworkTypeLocator) {
        this.accessorProvider = accessorProvider;
        this.packageRegistry = packageRegistry;
        this.frameworkTypeLocator = frameworkTypeLocator;
    }

    /**
     * Cache for {@link #getExtensionType(IStructureDefinitionAccessor)}.
     */
    private final LoadingCache<IStructureDefinitionAccessor, ExtensionType> extensionTypeCache = CacheBuilder
            .newBuilder().build(new CacheLoader<>() {

                @Override
                public ExtensionType load(IStructureDefinitionAccessor accessor) throws Exception {
                    logger.entry(accessor);

                    String url = accessor.getUrl()
                            .orElseThrow(() -> logger
                                    .throwing(new IllegalArgumentException("Unable to determine URL of StructureDefinition")));
                    String type = accessor.getType()
                            .orElseThrow(() -> logger
                                    .throwing(new IllegalArgumentException("Unable to determine type of StructureDefinition")));

                    if (type.equals("Extension")) {
                        Optional<IStructureDefinitionSnapshotComponentAccessor> snapshot = accessor.getSnapshot();
                        Optional<IStructureDefinitionDifferentialComponentAccessor> differential = accessor
                                .getDifferential();

                        if (snapshot.isPresent()) {
                            return logger.exit(getExtensionTypeFromSnapshot(accessor));
                        } else if (differential.isPresent()) {
                            return logger.exit(getExtensionTypeFromDifferential(accessor));
                        } else {
                            throw new IllegalArgumentException(
                                    String.format("StructureDefinition %s does not have snapshot or differential view", url));
                        }
                    }

                    // only extensions have a meaningful sub-type
                    return logger.exit(ExtensionType.NONE);
                }

                /**
                 * Extracts the extension type from the StructureDefinition's snapshot view.
                 *
                 * @param accessor The model at hand.
                 * @return The derived extension type.
                 */
                private ExtensionType getExtensionTypeFromSnapshot(IStructureDefinitionAccessor accessor) {
                    logger.entry(accessor);

                    String url = accessor.getUrl().orElseThrow();
                    ImmutableList<IElementDefinitionAccessor> elements = accessor.getSnapshot().orElseThrow()
                            .getElement();

                    if (elements.isEmpty()) {
                        throw logger.throwing(
                                new IllegalStateException(String.format("StructureDefinition %s has empty snapshot", url)));
                    }

                    IElementDefinitionAccessor extensionsElement = elements.stream()
                            .filter(e -> e.getId().orElseThrow().equals("Extension.extension")).findFirst()
                            .orElseThrow(() -> logger.throwing(new IllegalArgumentException(
                                    String.format("Extension.extension is missing in StructureDefinition %s", url))));

                    IElementDefinitionAccessor valueElement = elements.stream()
                            .filter(e -> e.getId().orElseThrow().equals("Extension.value[x]")).findFirst()
                            .orElseThrow(() -> logger.throwing(new IllegalArgumentException(
                                    String.format("Extension.value[x] is missing in StructureDefinition %s", url))));

                    String maxExtensions = extensionsElement.getMax().orElseThrow();
                    String maxValues = valueElement.getMax().orElseThrow();

                    return mapMaxValuesToExtensionType(url, maxExtensions, maxValues);
                }

                /**
                 * Extracts the extension type from the StructureDefinition's differential view.
                 * <p>
                 * If no base extension definition is overwritten, the defaults of
                 * <code>Extension.extensions[0..*]</code> and <code>Extension.value[0..1]</code>
                 * apply.
                 *
                 * @param accessor The model at hand.
                 * @return The derived extension type.
                 */
                private ExtensionType getExtensionTypeFromDifferential(IStructureDefinitionAccessor accessor) {
                    logger.entry(accessor);

                    String url = accessor.getUrl().orElseThrow();
                    ImmutableList<IElementDefinitionAccessor> elements = accessor.getDifferential().orElseThrow()
                            .getElement();

                    if (elements.isEmpty()) {
                        throw logger.throwing(new IllegalStateException(
                                String.format("StructureDefinition %s has empty differential", url)));
                    }

                    Optional<IElementDefinitionAccessor> extensionsElement = elements.stream()
                            .filter(e -> e.getId().orElseThrow().equals("Extension.extension")).findFirst();

                    String maxExtensions = extensionsElement.isPresent()
                            ? extensionsElement.get().getMax().orElse("*")
                            : "*";

                    Optional<IElementDefinitionAccessor> valueElement = elements.stream()
                            .filter(e -> e.getId().orElseThrow().equals("Extension.value[x]")).findFirst();

                    String maxValues = valueElement.isPresent()
                            ? valueElement.get().getMax().orElse("1")
                            : "1";

                    return mapMaxValuesToExtensionType(url, maxExtensions, maxValues);
                }

                private ExtensionType mapMaxValuesToExtensionType(String url, String maxExtensions,
                        String maxValues) {
                    if (!maxValues.equals("0") && maxExtensions.equals("0")) {
                        return logger.exit(ExtensionType.SIMPLE);
                    } else if (maxValues.equals("0") && !maxExtensions.equals("0")) {
                        return logger.exit(ExtensionType.COMPLEX);
                    } else {
                        throw logger.throwing(new IllegalStateException(String.format(
                                "Unable to determine whether extension %s is simple or complex", url)));
                    }
                }

            });

    @Override
    public ExtensionType getExtensionType(IStructureDefinitionAccessor accessor) throws GeneratorException {
        try {
            return extensionTypeCache.get(accessor);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw new GeneratorException(
                    String.format("Unable to determine extension type of StructureDefinition %s",
                            accessor.getName().orElseThrow()),
                    e);
        }
    }

    @Override
    public Optional<ClassAnnotation> getClassAnnotationForFrameworkType(TypeName frameworkType) {
        logger.entry(frameworkType);

        Optional<ClassAnnotation> classAnnotation = Optional.empty();

        if (frameworkType instanceof ClassName frameworkClass) {
            String frameworkClassName = frameworkClass.reflectionName();

            try {
                Class<?> theClass = Class.forName(frameworkClassName);
                if (theClass.getAnnotation(ResourceDef.class) != null) {
                    classAnnotation = Optional.of(ClassAnnotation.RESOURCE);
                } else if (theClass.getAnnotation(DatatypeDef.class) != null) {
                    classAnnotation = Optional.of(ClassAnnotation.DATATYPE);
                } else if (theClass.getAnnotation(Block.class) != null) {
                    classAnnotation = Optional.of(ClassAnnotation.BLOCK);
                }
            } catch (ClassNotFoundException e) {
                logger.warn("Unable to load framework class {}, assuming no annotation present", frameworkClassName, e);
            }
        } else {
            logger.warn("Unable to handle framework type {}, assuming no annotation present", frameworkType);
        }

        return logger.exit(classAnnotation);
    }

    @Override
    public Optional<ClassAnnotation> getClassAnnotation(IStructureDefinitionAccessor structureDefinition)
            throws GeneratorException {
        logger.entry(structureDefinition);

        switch (getExtensionType(structureDefinition)) {
            case COMPLEX:
                return logger.exit(Optional.of(ClassAnnotation.BLOCK));
            case SIMPLE:
                // StructureDefinitions of simple extensions are never used directly in FHIR
                // resources
                return logger.exit(Optional.empty());
            case NONE:
            default:
                // continue with the base hierarchy below
        }

        Optional<ClassAnnotation> result = searchBaseStructureHierarchy(structureDefinition, sd -> {
            URI uri = URI.create(sd.getUrl().orElseThrow());
            Optional<TypeName> frameworkType = frameworkTypeLocator.determineType(uri);

            if (frameworkType.isPresent()) {
                if (frameworkType.get().equals(frameworkTypeLocator.getBackboneElementType())) {
                    return Optional.of(ClassAnnotation.BLOCK);
                } else {
                    return getClassAnnotationForFrameworkType(frameworkType.get());
                }
            } else {
                return Optional.empty();
            }
        });

        return logger.exit(result);
    }

    @Override
    public boolean isDerivedFromPrimitiveType(IElementDefinitionAccessor elementDefinition) throws GeneratorException {
        logger.entry(elementDefinition);

        Set<String> typeCodes = elementDefinition.getType().stream().map(IElementTypeRefComponentAccessor::getCode)
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());

        return switch (typeCodes.size()) {
            case 0 -> throw logger.throwing(new GeneratorException(String.format(
                    "Element %s does not have a type code assigned", elementDefinition.getId().orElse("(no ID)"))));
            case 1 -> {
                // only consider, if a unique and known type code is provided
                String typeCode = typeCodes.iterator().next();
                try {
                    URI typeReference = frameworkTypeLocator.makeAbsoluteStructureDefinitionReference(typeCode);
                    Optional<TypeName> frameworkType = frameworkTypeLocator.determineType(typeReference);
                    if (frameworkType.isPresent()) {
                        yield logger.exit(frameworkTypeLocator.isDerivedFromPrimitiveType(frameworkType.get()));
                    } else {
                        // Could be a type declared by the IG itself.
                        // Search the base hierarchy of its StructureDefinition for a framework type.
                        IStructureDefinitionAccessor structureDefinition = accessorProvider
                                .provideStructureDefinitionAccessor(typeReference);
                        Optional<Boolean> result = searchBaseStructureHierarchy(structureDefinition, sd -> {
                            URI uri = URI.create(sd.getUrl().orElseThrow());
                            Optional<TypeName> type = frameworkTypeLocator.determineType(uri);
                            return type.isPresent()
                                    ? Optional.of(frameworkTypeLocator.isDerivedFromPrimitiveType(type.get()))
                                    : Optional.empty();
                        });
                        yield result.orElse(false);
                    }
                } catch (UnresolvableURIException | URISyntaxException e) {
                    throw logger
                            .throwing(new GeneratorException(String.format(
                                    "Unable to resolve type reference %s of element %s", typeCode,
                                    elementDefinition.getId().orElse("(no ID)")), e));
                }
            }
            default -> logger.exit(false);
        };

    }

    /**
     * Searches the base definition hierarchy of a given structure definition until
     * a result is found.
     * 
     * @param <T>                 The type of the result.
     * @param structureDefinition The StructureDefinition to start with.
     * @param operation           The operation applied to each StructureDefinition of the hierarchy.
     * @return The first result found, or empty if none was found.
     * @throws GeneratorException If a base definition is ambiguous.
     */
    private <T> Optional<T> searchBaseStructureHierarchy(IStructureDefinitionAccessor structureDefinition,
            Function<IStructureDefinitionAccessor, Optional<T>> operation)
            throws GeneratorException {
        logger.entry(structureDefinition);

        Optional<IStructureDefinitionAccessor> currentStructureDefinition = Optional.of(structureDefinition);

        while (currentStructureDefinition.isPresent()) {
            String structureName = currentStructureDefinition.get().getName().orElse("(no name)");
            logger.debug("Checking StructureDefinition {}", structureName);

            Optional<T> result = operation.apply(currentStructureDefinition.get());
            if (result.isPresent()) {
                return logger.exit(result);
            }

            Optional<String> baseDefinition = currentStructureDefinition.get().getBaseDefinition();

            if (baseDefinition.isEmpty()) {
                logger.debug("StructureDefinition {} does not have a baseDefinition", structureName);
                return logger.exit(Optional.empty());
            }

            try {
                URI baseDefinitionURI = URI.create(baseDefinition.get());
                Optional<IBaseResource> baseResource = packageRegistry
                        .getUniqueResource(FhirResourceType.STRUCTURE_DEFINITION, baseDefinitionURI);
                if (baseResource.isPresent()) {
                    IStructureDefinitionAccessor baseAccessor = accessorProvider
                            .provideStructureDefinitionAccessor(baseResource.get());
                    currentStructureDefinition = Optional.of(baseAccessor);
                } else {
                    logger.warn("baseDefinition {} of StructureDefinition {} cannot be resolved", baseDefinitionURI,
                            structureName);
                    currentStructureDefinition = Optional.empty();
                }
            } catch (AmbiguousResourceURIException e) {
                throw logger
                        .throwing(new GeneratorException(String.format(
                                "Ambiguous resource encountered when resolving bases of StructureDefinition %s",
                                structureName), e));
            }
        }

        return logger.exit(Optional.empty());
    }

}
