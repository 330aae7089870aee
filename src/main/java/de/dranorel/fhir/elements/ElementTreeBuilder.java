package de.dranorel.fhir.elements;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorProvider;
import de.dranorel.accessors.UnresolvableURIException;
import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.accessors.implementations.IMappedType;
import de.dranorel.accessors.implementations.TypeLocatorException;
import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Builds element trees from the snapshot of a StructureDefinition, optionally
 * relating each element to a base StructureDefinition.
 */
@Named
public class ElementTreeBuilder implements IElementTreeBuilder {

    private static final XLogger logger = XLoggerFactory.getXLogger(ElementTreeBuilder.class);

    private final IAccessorProvider accessorProvider;

    private final IFrameworkTypeLocator frameworkTypeLocator;

    @Inject
    public ElementTreeBuilder(final IAccessorProvider accessorProvider, final IFrameworkTypeLocator frameworkTypeLocator) {
        this.accessorProvider = accessorProvider;
        this.frameworkTypeLocator = frameworkTypeLocator;
    }

    @Override
    public IElementTree buildElementTree(final IStructureDefinitionAccessor structureDefinition) {
        logger.entry(structureDefinition);

        // The root is attached only after every element has been inserted, so the tree has no root
        // while nodes are being built.
        final ElementTree tree = new ElementTree(structureDefinition);
        final IElementTreeNode rootNode = buildTreeInternal(tree, structureDefinition, Optional.empty());
        tree.setRootNode(rootNode);
        return logger.exit(tree);
    }

    @Override
    public IElementTree buildElementTree(final IStructureDefinitionAccessor structureDefinition,
            final IStructureDefinitionAccessor baseStructure) {
        logger.entry(structureDefinition, baseStructure);

        final ElementTree tree = new ElementTree(structureDefinition, baseStructure);
        // Optional.of rejects null, so a null base structure fails here with a
        // NullPointerException instead of being treated as absent.
        final IElementTreeNode rootNode = buildTreeInternal(tree, structureDefinition, Optional.of(baseStructure));
        tree.setRootNode(rootNode);
        return logger.exit(tree);
    }

    private IElementTreeNode buildTreeInternal(final ElementTree tree,
            final IStructureDefinitionAccessor structureDefinition, final Optional<IStructureDefinitionAccessor> baseStructure) {
        logger.entry();
        logger.debug("Building element tree for StructureDefinition {}", structureDefinition.getUrl().orElse("(no URL)"));

        // Validation has to run before the lookup tables are built, because their constructor
        // calls orElseThrow on the snapshot and, with a base, on the differential.
        validateStructures(structureDefinition, baseStructure);

        final ElementLookupTables elementLookupTables = new ElementLookupTables(structureDefinition, baseStructure);

        final ImmutableList<IElementDefinitionAccessor> snapshotElements = structureDefinition.getSnapshot()
                .orElseThrow().getElement();

        // Stays null for an empty snapshot, in which case the tree ends up with a null root node.
        ElementTreeNode rootNode = null;
        for (final IElementDefinitionAccessor snapshotElement : snapshotElements) {
            // Every snapshot element needs an id; one without an id fails with
            // NoSuchElementException.
            final String elementId = snapshotElement.getId().orElseThrow();
            final Optional<IElementDefinitionAccessor> differentialElement = elementLookupTables
                    .getDifferentialElement(elementId);

            final Optional<IElementDefinitionAccessor> baseElement = elementLookupTables.getBaseElement(elementId);

            // The first snapshot element becomes the root, and every later id has to start with
            // its id.
            if (rootNode == null) {
                // first node, this is the root
                logger.debug("Creating root node {}", elementId);

                final ElementBaseRelationship baseRelationship = determineBaseRelationship(structureDefinition,
                        elementLookupTables, snapshotElement, Optional.empty());
                rootNode = ElementTreeNode.builder().withTree(tree).withSnapshotElement(snapshotElement)
                        .withLocalName(elementId).withDifferentialElement(differentialElement)
                        .withBaseElement(baseElement).withBaseRelationship(baseRelationship).build();
            } else {
                // not first node, so find out if this is a slice or child
                logger.debug("Creating node {}", elementId);

                // Relies on snapshot order listing each element after its parent. If a parent is
                // missing, the element is attached under the first missing ancestor's name
                // instead.
                final InsertionPoint insertionPoint = determineInsertionPoint(rootNode, snapshotElement);

                final ElementBaseRelationship baseRelationship = determineBaseRelationship(structureDefinition,
                        elementLookupTables, snapshotElement, Optional.of(insertionPoint));
                logger.debug("New node {} is a {} named {} of node {} with relationship {}", elementId,
                        insertionPoint.mode, insertionPoint.subId, insertionPoint.parent.getId(), baseRelationship);
                addElementToTree(tree, insertionPoint, snapshotElement, differentialElement, baseElement,
                        baseRelationship);
            }
        }

        return logger.exit(rootNode);
    }

    private void validateStructures(final IStructureDefinitionAccessor structureDefinition,
            final Optional<IStructureDefinitionAccessor> baseStructure) {
        logger.entry();
        // There must be a snapshot component
        if (structureDefinition.getSnapshot().isEmpty()) {
            throw new IllegalArgumentException(String.format("No snapshot is provided for StructureDefinition %s",
                    structureDefinition.getUrl().orElse(structureDefinition.getName().orElse("???"))));
        }

        // A base needs both its own snapshot and this structure's differential, since the lookup
        // tables index both and unwrap them with orElseThrow.
        if (baseStructure.isPresent() && baseStructure.get().getSnapshot().isEmpty()) {
            final IStructureDefinitionAccessor baseStructureDefinition = baseStructure.get();
            throw new IllegalArgumentException(String.format("No snapshot is provided for base StructureDefinition %s",
                    baseStructureDefinition.getUrl().orElse(baseStructureDefinition.getName().orElse("???"))));
        }

        // If a base StructureDefinition is specified, check if that StructureDefinition
        // has a differential
        if (baseStructure.isPresent() && structureDefinition.getDifferential().isEmpty()) {
            throw new IllegalArgumentException(String.format("No differential is provided for StructureDefinition %s",
                    structureDefinition.getUrl().orElse(structureDefinition.getName().orElse("???"))));
        }

        logger.exit();
    }

    /**
     * Convenience class for accessing differential and base structure element
     * definitions quickly by their ID.
     */
    private static class ElementLookupTables {

        private static final XLogger logger = XLoggerFactory.getXLogger(ElementLookupTables.class);

        private final Map<String, IElementDefinitionAccessor> differentialElementIndex;

        private final Map<String, IElementDefinitionAccessor> baseElementIndex;

        public ElementLookupTables(final IStructureDefinitionAccessor structureDefinition,
                final Optional<IStructureDefinitionAccessor> baseStructure) {
            logger.entry();
            final ImmutableList<IElementDefinitionAccessor> snapshotElements = structureDefinition.getSnapshot()
                    .orElseThrow().getElement();
            // Without a base, the differential is not indexed, so every differential lookup comes
            // back empty. Collectors.toMap throws IllegalStateException if two elements share an
            // id.
            this.differentialElementIndex = baseStructure.isPresent()
                    ? structureDefinition.getDifferential().orElseThrow().getElement().stream()
                            .collect(Collectors.toMap(e -> e.getId().orElseThrow(), e -> e))
                    : new HashMap<>();
            this.baseElementIndex = baseStructure.isPresent()
                    ? baseStructure.orElseThrow().getSnapshot().orElseThrow().getElement().stream()
                            .collect(Collectors.toMap(e -> e.getId().orElseThrow(), e -> e))
                    : new HashMap<>();

            logger.debug("snapshot: {} entries, differential element index: {} entries, base element index: {} entries",
                    snapshotElements.size(), this.differentialElementIndex.size(), this.baseElementIndex.size());

            logger.exit();
        }

        public boolean hasDifferentialElement(final String elementId) {
            return this.differentialElementIndex.containsKey(elementId);
        }

        public Optional<IElementDefinitionAccessor> getDifferentialElement(final String elementId) {
            return Optional.ofNullable(this.differentialElementIndex.get(elementId));
        }

        /**
         * Presence is read from the index, so a base whose snapshot has no elements counts as no
         * base and yields NO_BASE.
         */
        public boolean hasBaseStructure() {
            return !this.baseElementIndex.isEmpty();
        }

        public boolean hasBaseElement(final String elementId) {
            return this.baseElementIndex.containsKey(elementId);
        }

        public Optional<IElementDefinitionAccessor> getBaseElement(final String elementId) {
            return Optional.ofNullable(this.baseElementIndex.get(elementId));
        }

    }

    private enum InsertionMode {
        CHILD, SLICE;
    }

    /**
     * subId is the id fragment that follows the separator. For a CHILD it is the child's name, for
     * a SLICE it is the slice name.
     */
    private static record InsertionPoint(ElementTreeNode parent, String subId, InsertionMode mode) {
    }

    /**
     * Walks the current element tree to find the place in the tree where the new
     * element has to be inserted.
     *
     * @param currentNode
     *                          The current starting point
     * @param snapshotElement
     *                          The new element, which ID must contain the ID of the
     *                          current starting point as a prefix
     * @return The {@link InsertionPoint} instance which defines the location of the
     *         new child or slice of the element to be inserted
     *
     * @throws IllegalStateException
     *                                   If the remainder of the ID after the prefix
     *                                   starts with neither "." nor ":", or the ID
     *                                   does not have the ID of the current node as
     *                                   a prefix.
     */
    private InsertionPoint determineInsertionPoint(final ElementTreeNode currentNode,
            final IElementDefinitionAccessor snapshotElement) {
        logger.entry(currentNode, snapshotElement);
        // get node ID as string, remove known prefix
        final String currentId = currentNode.getId();
        final String newId = snapshotElement.getId().orElseThrow();

        // This is a plain string prefix test. At node "Patient", the id "Patient.contact.name"
        // leaves the remainder ".contact.name", which is reduced to the fragment "contact".
        if (newId.startsWith(currentId)) {
            // TODO: how does this work with units of measure? Are they really slices?
            String newSubId = newId.substring(currentId.length());
            // The first character of the remainder decides the mode. Any other character, such as
            // the "s" left over from "Patient.names" at node "Patient.name", ends in the exception
            // below.
            final boolean isChild = newSubId.startsWith(".");
            final boolean isSlice = newSubId.startsWith(":");
            // remove first character
            newSubId = newSubId.substring(1);

            // retrieve next separator position
            newSubId = determineLeadingIdFragment(newSubId);

            final InsertionPoint insertionPoint;
            if (isChild) {
                final Optional<IElementTreeNode> child = currentNode.getChild(newSubId);
                if (child.isPresent()) {
                    // already exists a child with direct lower element
                    logger.trace("Handing element {} to existing child {}", newId, newSubId);
                    // Descends one level and repeats the prefix test there. The cast relies on
                    // every node inserted by this builder being an ElementTreeNode.
                    insertionPoint = determineInsertionPoint((ElementTreeNode) child.get(), snapshotElement);
                } else {
                    logger.trace("Locating element {} as child {} of {}", newId, newSubId, currentId);
                    insertionPoint = new InsertionPoint(currentNode, newSubId, InsertionMode.CHILD);
                }
            } else if (isSlice) {
                // The sub-ID names a slice of the current node; descend into it if it
                // already exists, otherwise the element becomes a new slice.
                final Optional<IElementTreeNode> slice = currentNode.getSlice(newSubId);
                if (slice.isPresent()) {
                    logger.trace("Handing element {} to existing slice {}", newId, newSubId);
                    // "Patient.identifier:ssn.system" at node "Patient.identifier" reaches the
                    // existing slice "ssn" and continues there.
                    insertionPoint = determineInsertionPoint((ElementTreeNode) slice.get(), snapshotElement);
                } else {
                    logger.trace("Locating element {} as slice {} of {}", newId, newSubId, currentId);
                    insertionPoint = new InsertionPoint(currentNode, newSubId, InsertionMode.SLICE);
                }
            } else {
                // An id that equals the current node's id also ends up here, because its remainder
                // is empty.
                throw logger.throwing(new IllegalStateException(String.format(
                        "Element with id %s arrived at id %s, but can not be identified as either slice or child (unknown separator)",
                        newId, currentId)));
            }

            return logger.exit(insertionPoint);
        }

        // Only reached when the id does not continue the current node's id, for example an element
        // under a different root name.
        throw logger.throwing(new IllegalStateException(String.format(
                "Element with id %s arrived at id %s with completely different path - don't know how to handle this.",
                newId, currentId)));
    }

    private ElementBaseRelationship determineBaseRelationship(final IStructureDefinitionAccessor structureDefinition,
            final ElementLookupTables elementLookupTables,
            final IElementDefinitionAccessor snapshotElement, final Optional<InsertionPoint> insertionPoint) {
        logger.entry(snapshotElement);

        final String elementId = snapshotElement.getId().orElseThrow();

        // The root call has no insertion point, so it is handled as a child without a parent.
        final InsertionMode insertionMode = insertionPoint.map(InsertionPoint::mode).orElse(InsertionMode.CHILD);
        final ElementTreeNode parent = insertionPoint.map(InsertionPoint::parent).orElse(null);

        final ElementBaseRelationship baseRelationship;
        // Checks run in this order: no base, then present in the base snapshot, then inference
        // from the parent's types.
        if (!elementLookupTables.hasBaseStructure()) {
            // No base structure
            baseRelationship = ElementBaseRelationship.NO_BASE;
        } else if (elementLookupTables.hasBaseElement(elementId)) {
            // element is present in the base structure snapshot -> either changed or
            // unchanged
            if (elementLookupTables.hasDifferentialElement(elementId)) {
                // CHANGED means the element is in the base snapshot and has a differential entry;
                // otherwise it is UNCHANGED.
                baseRelationship = ElementBaseRelationship.CHANGED;
            } else {
                baseRelationship = ElementBaseRelationship.UNCHANGED;
            }
        } else {
            // modeled element is NOT present in the base structure -> it must have been
            // added!
            // EXCEPT: if a sub-child or sub-slice of an added element is NOT present in the
            // base structure, e.g. a single named children of a choice like
            // Patient.deceased[x]. In that case, the relationship has to be determined
            // differently.
            if (insertionMode == InsertionMode.CHILD) {
                if (parent == null) {
                    // no parent available, treat as added
                    baseRelationship = ElementBaseRelationship.ADDED;
                } else {
                    // The element may belong to a type the parent introduces, so the parent's type
                    // structures decide instead.
                    baseRelationship = determineBaseRelationshipByParent(elementId, elementLookupTables, parent,
                            structureDefinition);
                }
            } else {
                // A slice missing from the base snapshot is always ADDED; the parent is not
                // consulted.
                baseRelationship = ElementBaseRelationship.ADDED;
            }
        }

        return logger.exit(baseRelationship);
    }

    private ElementBaseRelationship determineBaseRelationshipByParent(final String elementId,
            final ElementLookupTables elementLookupTables, final ElementTreeNode parent,
            final IStructureDefinitionAccessor structureDefinition) {
        logger.entry(elementId, parent);
        final ElementBaseRelationship baseRelationship;

        // Resolve the the StructureDefinition(s) that define the tree element
        // StructureDefinition(s) that define the type(s) have to be found. The type
        // code info is attached to each child node, but is not mandatory.
        // And to be more complicated, if that property occurs multiple times in the
        // base structure, the parent may be of multiple types (multiple profiles?).
        final ImmutableList<IStructureDefinitionAccessor> parentTypeStructures = getTypesOfTreeNode(parent,
                structureDefinition);

        // An empty list means type lookup failed or no type structure could be loaded, and the
        // element then counts as ADDED.
        if (!parentTypeStructures.isEmpty()) {
            // Strips the leading word up to the first dot, so "Patient.contact.name" becomes
            // ".contact.name". An id without a dot, or whose first segment holds a character
            // outside letters, digits and underscore, is kept whole.
            final Pattern idShorteningPattern = Pattern.compile("^\\w+(\\..*)$");

            // loop over all type structure definitions
            // and build list of all element IDs that are supposed to be parents of the new
            // element

            final List<String> parentTypesElementIndex = new ArrayList<>();

            // TODO also include elements from base definitions
            for (final IStructureDefinitionAccessor structure : parentTypeStructures) {
                // Each resolved type structure must have a snapshot; otherwise orElseThrow fails
                // here.
                final ImmutableList<IElementDefinitionAccessor> parentSnapshotElements = structure.getSnapshot()
                        .orElseThrow().getElement();

                // Skipping the root keeps a bare type name such as "HumanName" out of the suffix
                // list, where it would match any id ending in that text.
                parentTypesElementIndex.addAll(parentSnapshotElements.stream()
                        // first element is always the type root, which is skipped
                        .skip(1)
                        .map(element -> element.getId().orElseThrow())
                        // remove type name prefix, e.g. Patient.contact.name -> .contact.name
                        .map(id -> {
                            final Matcher elementIdMatcher = idShorteningPattern.matcher(id);

                            return elementIdMatcher.matches() ? elementIdMatcher.group(1) : id;
                        })
                        .toList());
            }

            // shorten element ID in new element
            final Matcher searchIdMatcher = idShorteningPattern.matcher(elementId);
            final String searchId = searchIdMatcher.matches() ? searchIdMatcher.group(1) : elementId;

            // This is a suffix match. The type element "HumanName.family" shortens to ".family",
            // and "Patient.contact.name.family" shortens to ".contact.name.family", which ends
            // with it and so counts as known.
            if (parentTypesElementIndex.stream().noneMatch(searchId::endsWith)) {
                // If not found among the element IDs, it is definitely added
                baseRelationship = ElementBaseRelationship.ADDED;
            } else if (elementLookupTables.hasDifferentialElement(elementId)) {
                // not present in base structure, but present in differential -> changed
                baseRelationship = ElementBaseRelationship.CHANGED;
            } else {
                baseRelationship = ElementBaseRelationship.UNCHANGED;
            }
        } else {
            baseRelationship = ElementBaseRelationship.ADDED;
        }

        return logger.exit(baseRelationship);
    }

    private ImmutableList<IStructureDefinitionAccessor> getTypesOfTreeNode(final ElementTreeNode treeNode,
            final IStructureDefinitionAccessor structureDefinition) {
        logger.entry(treeNode);
        final IElementDefinitionAccessor snapshotElement = treeNode.getSnapshotElement();
        final String elementId = snapshotElement.getId().orElse("(unknown)");
        final ImmutableCollection<IMappedType> elementTypes;
        try {
            // A lookup failure is logged, not propagated, and leads the caller to ADDED.
            elementTypes = frameworkTypeLocator.determineModelTypes(snapshotElement);
        } catch (final TypeLocatorException e) {
            logger.error("Could not determine types of {}", elementId, e);

            return logger.exit(ImmutableList.of());
        }

        List<IStructureDefinitionAccessor> typeStructureDefinitions;
        // Falls back to the declared base definition, or to this structure itself if there is none
        // or it cannot be resolved.
        if (elementTypes.isEmpty()) {
            // If no mapped types are present, fall back to the base definition or the parent structure
            final Optional<String> baseDefinition = structureDefinition.getBaseDefinition();
            if (baseDefinition.isPresent()) {
                try {
                    final URI baseDefinitionURI = frameworkTypeLocator
                            .makeAbsoluteStructureDefinitionReference(baseDefinition.get());
                    final IStructureDefinitionAccessor baseDefinitionAccessor = accessorProvider
                            .provideStructureDefinitionAccessor(baseDefinitionURI);

                    logger.debug("No type set for element {}, falling back to base definition {}", elementId,
                            baseDefinitionURI);
                    typeStructureDefinitions = List.of(baseDefinitionAccessor);
                } catch (final UnresolvableURIException | URISyntaxException e) {
                    logger.warn("Unable to resolve baseDefinition {}, falling back to {}", baseDefinition.get(),
                            structureDefinition, e);
                    typeStructureDefinitions = List.of(structureDefinition);
                }
            } else {
                logger.debug(
                        "No type set for element {} and no baseDefinition present, falling back to parent resource {}",
                        elementId, structureDefinition);
                typeStructureDefinitions = List.of(structureDefinition);
            }
        } else {
            typeStructureDefinitions = loadStructureDefinitionForTypes(elementTypes);
        }

        // Copied so callers get an immutable list whatever branch produced it.
        return logger.exit(ImmutableList.copyOf(typeStructureDefinitions));
    }

    private List<IStructureDefinitionAccessor> loadStructureDefinitionForTypes(
            final Collection<IMappedType> types) {
        logger.entry(types);
        final ArrayList<IStructureDefinitionAccessor> typeStructureDefinitions = new ArrayList<>();
        for (final IMappedType type : types) {
            // A profile takes precedence over the type code when both are present.
            if (type.getProfile().isPresent()) {
                try {
                    // A type whose load throws IllegalArgumentException is dropped, so the result
                    // can be shorter than the input or empty.
                    typeStructureDefinitions.add(accessorProvider
                            .provideStructureDefinitionAccessor(type.getProfileURI().orElseThrow()));
                } catch (final IllegalArgumentException e) {
                    logger.warn("Could not load Structure Definition for profile {}, {}",
                            type.getProfile().orElse("(unknown)"), e.getMessage());
                }
            } else if (type.getTypeCode().isPresent()) {
                try {
                    // no profile set, fall back to the type code
                    typeStructureDefinitions.add(accessorProvider
                            .provideStructureDefinitionAccessor(type.getTypeCodeURI().orElseThrow()));
                } catch (final IllegalArgumentException e) {
                    logger.warn("Could not load Structure Definition for type {}, {}",
                            type.getTypeCode().orElse("(unknown)"), e.getMessage());
                }
            } else {
                // should never happen!
                logger.warn("Type does contain neither a profile or type code, skipping");
            }
        }

        return logger.exit(typeStructureDefinitions);
    }

    private void addElementToTree(final ElementTree tree, final InsertionPoint insertionPoint,
            final IElementDefinitionAccessor snapshotElement,
            final Optional<IElementDefinitionAccessor> differentialElement,
            final Optional<IElementDefinitionAccessor> baseElement, final ElementBaseRelationship baseRelationship) {
        logger.entry(insertionPoint.parent(), snapshotElement);

        final InsertionMode mode = insertionPoint.mode();
        if (mode == InsertionMode.CHILD) {
            logger.trace("Adding element {} as child {} of {}", snapshotElement.getId().orElseThrow(),
                    insertionPoint.subId(), insertionPoint.parent().getId());

            // A child's local name is the fragment that follows its parent's id.
            final ElementTreeNode childNode = ElementTreeNode.builder().withTree(tree)
                    .withSnapshotElement(snapshotElement).withLocalName(insertionPoint.subId())
                    .withDifferentialElement(differentialElement).withBaseElement(baseElement)
                    .withBaseRelationship(baseRelationship).withParent(Optional.of(insertionPoint.parent())).build();

            insertionPoint.parent().addChild(childNode);
        } else if (mode == InsertionMode.SLICE) {
            logger.trace("Adding element {} as slice {} of {}", snapshotElement.getId().orElseThrow(),
                    insertionPoint.subId(), insertionPoint.parent().getId());
            // A slice keeps its parent's local name and carries the fragment as slice name, so
            // "Patient.identifier:ssn" gets local name "identifier" and slice name "ssn".
            final ElementTreeNode sliceNode = ElementTreeNode.builder().withTree(tree)
                    .withSnapshotElement(snapshotElement).withLocalName(insertionPoint.parent().getLocalName())
                    // use sub-id as slice name
                    .withSliceName(Optional.of(insertionPoint.subId())).withDifferentialElement(differentialElement)
                    .withBaseElement(baseElement).withBaseRelationship(baseRelationship)
                    .withParent(Optional.of(insertionPoint.parent())).build();

            insertionPoint.parent().addSlice(sliceNode);
        }

        logger.exit();
    }

    private String determineLeadingIdFragment(String currentId) {
        logger.entry(currentId);

        // The id is cut at whichever separator comes first. "contact.name" gives "contact", and
        // "identifier:ssn.system" gives "identifier".
        final int dotPosition = currentId.indexOf('.');
        final int colonPosition = currentId.indexOf(':');

        // With no separator the input is returned unchanged; an empty string stays empty.
        if (dotPosition >= 0 || colonPosition >= 0) {
            if (dotPosition >= 0 && colonPosition < 0) {
                // only a dot reported, so only that is interesting
                currentId = currentId.substring(0, dotPosition);
            } else if (dotPosition < 0 && colonPosition >= 0) {
                // only a colon reported, so only that is interesting
                currentId = currentId.substring(0, colonPosition);
            } else {
                // both characters reported, so pick the first
                currentId = currentId.substring(0, Math.min(dotPosition, colonPosition));
            }
        }

        return logger.exit(currentId);
    }

}
