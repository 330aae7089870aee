/*
 * Gathers FHIR resources into nodes and, on build, walks outward from them to find every resource
 * they reference, producing a DependencyGraph. addResource wraps each resource in a node that
 * carries its URI, resource type and located framework type, and rejects a resource already added.
 * build passes these nodes to a fresh inner collector that visits them in FIFO order: the resource
 * visitor calls back collect for each reference, and collect turns the reference into a node and
 * records a dependency from the node being visited. That node is reused by URI, resolved from the
 * package registry, or created with only a URI. Newly found nodes without a framework type are
 * queued and visited in turn until the queue is empty.
 */
package de.dranorel.fhir.dependencies;

import com.google.common.base.Strings;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.dependencies.IDependencyResourceVisitor;
import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.fhir.IResourceUtilities;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.FhirResourceType;
import de.dranorel.packages.IPackageRegistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.XSlf4j;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * Builder for the dependency graph.
 */
@XSlf4j
@Named
public class DependencyGraphBuilder implements IDependencyGraphBuilder {

    private final IPackageRegistry packageRegistry;
    private final IResourceUtilities resourceUtilities;
    private final IFrameworkTypeLocator frameworkTypeLocator;
    private final IDependencyResourceVisitor dependencyResourceVisitor;

    /**
     * Nodes added through addResource are kept across build calls, so every build starts from this
     * same list and reuses these node instances.
     */
    private final List<IDependencyNode> resourceNodes;

    @Inject
    public DependencyGraphBuilder(IPackageRegistry packageRegistry, IResourceUtilities resourceUtilities,
            IFrameworkTypeLocator frameworkTypeLocator, IDependencyResourceVisitor dependencyResourceVisitor) {
        this.packageRegistry = packageRegistry;
        this.resourceUtilities = resourceUtilities;
        this.frameworkTypeLocator = frameworkTypeLocator;
        this.dependencyResourceVisitor = dependencyResourceVisitor;
        this.resourceNodes = new ArrayList<>();
    }

    @Override
    public void addResource(IBaseResource resource) throws DependencyException {
        logger.entry(resource);
        // A resource equal to one already added is rejected; two different resources that share a
        // URI are not caught here.
        if (resourceNodes.stream()
                .anyMatch(n -> n.getResource().isPresent() && n.getResource().get().equals(resource))) {
            throw new DependencyException(
                    String.format("Resource %s has already been added to the dependency graph", resource));
        }
        resourceNodes.add(createNode(resource));
        logger.exit();
    }

    @Override
    public IDependencyGraph build() throws DependencyException {
        // A new inner builder is created on each call, so nodes and dependencies discovered by an
        // earlier build do not carry over.
        return new InternalDependencyGraphBuilder().build(resourceNodes);
    }

    /**
     * Creates a node with only a URI and a framework type, used for references the registry cannot
     * resolve to a single resource; such a node has no resource to visit.
     */
    private IDependencyNode createNode(URI resourceURI) {
        logger.entry(resourceURI);
        Optional<TypeName> frameworkType = frameworkTypeLocator.determineType(resourceURI);
        return logger.exit(DependencyNode.builder()
                .withResourceURI(resourceURI)
                .withFrameworkType(frameworkType)
                .build());
    }

    private IDependencyNode createNode(IBaseResource resource) throws DependencyException {
        logger.entry(resource);
        try {
            // A resource whose URI cannot be read cannot become a node, because nodes are
            // identified by URI throughout the build.
            IResourceUtilities.ResourceURIContents uriContents = resourceUtilities.readResourceURI(resource);
            if (uriContents.uri().isEmpty()) {
                throw logger.throwing(new DependencyException("Unable to determine URI for resource"));
            }
            Optional<TypeName> frameworkType = determineFrameworkType(resource);
            return logger.exit(DependencyNode.builder()
                    .withResource(Optional.of(resource))
                    .withResourceType(Optional.of(FhirResourceType.fromResource(resource)))
                    .withResourceURI(uriContents.uri().orElseThrow())
                    .withFrameworkType(frameworkType)
                    .build());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from reading the URI or the resource type is rewrapped,
            // so callers only ever see DependencyException.
            throw logger.throwing(new DependencyException("Unable to create node for resource", e));
        }
    }

    private Optional<TypeName> determineFrameworkType(IBaseResource resource) {
        logger.entry(resource);
        // Reads the URI again rather than receiving it from createNode; an unreadable URI yields
        // no framework type.
        IResourceUtilities.ResourceURIContents uriContents = resourceUtilities.readResourceURI(resource);
        Optional<URI> uri = uriContents.uri();
        if (uri.isPresent()) {
            return frameworkTypeLocator.determineType(uri.get());
        }
        return logger.exit(Optional.empty());
    }

    /**
     * Holds the state of a single build run; its map, set and queue are only ever added to, so
     * each run needs a new instance.
     */
    private class InternalDependencyGraphBuilder implements IDependencyCollector {

        /**
         * Every node known in this run, keyed by resource URI; it deduplicates references and
         * becomes the graph's node list.
         */
        private final Map<URI, IDependencyNode> dependencyNodes;
        /**
         * A set, so a reference repeated with the same dependent, target, origin and fallback is
         * stored once under Lombok value equality.
         */
        private final Set<IDependency> dependencies;
        private final Deque<IDependencyNode> remainingNodes;
        /**
         * The node whose resource is being visited; collect records dependencies from this node,
         * so it must be set before the visitor calls back.
         */
        private IDependencyNode currentNode;

        InternalDependencyGraphBuilder() {
            this.dependencyNodes = new HashMap<>();
            this.dependencies = new HashSet<>();
            this.remainingNodes = new LinkedList<>();
            this.currentNode = null;
        }

        public IDependencyGraph build(List<IDependencyNode> initialNodes) throws DependencyException {
            logger.entry();
            logger.debug("Starting dependency resolution with {} initial dependencyNodes", initialNodes.size());
            // Add all the known resources to the dependency graph
            for (IDependencyNode initialNode : initialNodes) {
                // Every initial node is queued whatever its framework type; the framework-type
                // filter applies only to nodes discovered later.
                remainingNodes.add(initialNode);
                dependencyNodes.put(initialNode.getResourceURI(), initialNode);
            }
            // Now work our way through the nodes still remaining to be visited
            while (!remainingNodes.isEmpty()) {
                // The queue is FIFO, so nodes are visited breadth-first: the initial nodes first,
                // then the nodes found from them in the order they were discovered.
                currentNode = remainingNodes.removeFirst();
                URI resourceURI = currentNode.getResourceURI();
                logger.debug("Visiting resource {} to determine dependencies", resourceURI);
                Optional<IBaseResource> fhirResource = currentNode.getResource();
                if (fhirResource.isPresent()) {
                    dependencyResourceVisitor.visit(fhirResource.get(), this);
                } else {
                    logger.warn("Unable to retrieve resource for URI {}, no dependencies determined", resourceURI);
                }
            }
            // Constructing the graph runs its consistency check over the nodes in the map and the
            // collected dependencies.
            return logger.exit(new DependencyGraph(dependencyNodes.values(), dependencies));
        }

        @Override
        public void collect(String dependency, IDependency.Origin origin) throws DependencyException {
            // A null fallback means the dependency is recorded without one.
            collect(dependency, origin, null);
        }

        @Override
        public void collect(String dependency, IDependency.Origin origin, String fallback) throws DependencyException {
            logger.entry(dependency, origin, fallback);
            // Guards against calls made outside build's visiting loop, where no dependent is
            // known.
            if (currentNode == null) {
                throw new IllegalStateException("Current node not set (implementation error)");
            }
            logger.debug("Adding dependency {} --> {} ({})", currentNode.getResourceURI(), dependency, origin);
            IDependencyNode dependencyNode = findOrCreateNode(dependency);
            // Null and empty fallback strings both mean no fallback; a given fallback is resolved
            // just like the dependency and may itself create and queue a new node.
            Optional<IDependencyNode> fallbackNode = Strings.isNullOrEmpty(fallback) ? Optional.empty()
                    : Optional.of(findOrCreateNode(fallback));
            dependencies.add(Dependency.builder()
                    .withDependent(currentNode)
                    .withDependency(dependencyNode)
                    .withOrigin(origin)
                    .withFallback(fallbackNode)
                    .build());
            logger.exit();
        }

        private IDependencyNode findOrCreateNode(String resourceURI) throws DependencyException {
            logger.entry(resourceURI);
            // A reference string that cannot be parsed aborts the whole build with
            // DependencyException.
            IResourceUtilities.ResourceURIContents uriContents = resourceUtilities.parseResourceURI(resourceURI);
            if (uriContents.uri().isEmpty()) {
                throw logger.throwing(new DependencyException(String.format("Resource URI %s cannot be parsed", resourceURI)));
            }
            URI uri = uriContents.uri().orElseThrow();
            IDependencyNode dependencyNode;
            // Looking up by the parsed URI makes every reference to one resource share a single
            // node, which the graph relies on when it compares nodes by reference.
            if (dependencyNodes.containsKey(uri)) {
                dependencyNode = dependencyNodes.get(uri);
            } else {
                try {
                    // Now we can try to resolve the resource from the registry
                    Optional<IBaseResource> dependencyResource = packageRegistry.getUniqueResource(uri);
                    if (dependencyResource.isEmpty()) {
                        logger.warn("Unable to resolve resource {}", resourceURI);
                        dependencyNode = createNode(uri);
                    } else {
                        dependencyNode = createNode(dependencyResource.get());
                    }
                } catch (AmbiguousResourceURIException e) {
                    logger.warn("Unable to resolve resource {} unambiguously", resourceURI, e);
                    dependencyNode = createNode(uri);
                }
                // New node exists, so register it first (so that we have it available if we hit a circular dependency)
                logger.debug("Created node for resource {}", uri);
                // The map key is the parsed reference URI, not the URI read from the resolved
                // resource.
                dependencyNodes.put(uri, dependencyNode);
                if (dependencyNode.getFrameworkType().isEmpty()) {
                    // Only nodes without a framework type are visited to determine their own dependencies
                    remainingNodes.addLast(dependencyNode);
                }
            }
            return dependencyNode;
        }

    }

}
