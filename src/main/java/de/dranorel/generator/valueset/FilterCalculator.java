package de.dranorel.generator.valueset;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.model.FilterOperator;
import de.dranorel.accessors.model.ICodeSystemAccessor;
import de.dranorel.accessors.model.IConceptDefinitionComponentAccessor;
import de.dranorel.accessors.model.IConceptPropertyComponentAccessor;
import de.dranorel.accessors.model.IConceptSetFilterComponentAccessor;
import de.dranorel.accessors.model.IPrimitiveTypeAccessor;
import de.dranorel.accessors.model.PrimitiveDatatype;
import de.dranorel.fhir.FhirUtilities;
import de.dranorel.generator.GeneratorException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Computes the concepts of a code system selected by one ValueSet filter. Holds no mutable state
 * and its static Patterns are immutable, so one instance can be shared. Result lists may contain
 * the same concept more than once.
 */
@Named
public class FilterCalculator implements IFilterCalculator {

    private static final XLogger logger = XLoggerFactory.getXLogger(FilterCalculator.class);

    private static final String CODE_NAME = "code";
    private static final String CONCEPT_NAME = "concept";
    private static final String DESIGNATION_NAME = "designation";
    /**
     * The nine search comparator prefixes. Only ever tested with matches() against a whole
     * property code, never with find().
     */
    private static final Pattern SEARCH_SEMANTICS_PREFIX =
            Pattern.compile("^(eq|ne|gt|lt|ge|le|sa|eb|ap)");
    /**
     * Splits on a comma together with the blanks around it; UNICODE_CHARACTER_CLASS makes \s match
     * Unicode white space such as a no-break space. Example: 'a , b,c' gives [a, b, c].
     */
    private static final Pattern COMMA_BLANK_SPLIT =
            Pattern.compile("\\s*,\\s*", Pattern.UNICODE_CHARACTER_CLASS);

    @Inject
    public FilterCalculator() {}

    /**
     * Op, property and value must all be present. An empty result means no concept matched;
     * unsupported operator and property combinations throw GeneratorException instead of returning
     * empty.
     */
    @Override
    public ImmutableList<IConceptDefinitionComponentAccessor> getMatchingConcepts(
            String valueSetUrl,
            IConceptSetFilterComponentAccessor filterAccessor,
            ICodeSystemAccessor codeSystemAccessor) throws GeneratorException {

        logger.entry();

        var optFilterAccessorOp = filterAccessor.getOp();
        var optFilterAccessorProperty = filterAccessor.getProperty();
        var optFilterAccessorValue = filterAccessor.getValue();

        // An empty op, property or value must be communicated via an exception
        if (optFilterAccessorOp.isEmpty()
                || optFilterAccessorProperty.isEmpty()
                || optFilterAccessorValue.isEmpty()) {
            // logger.throwing logs the exception and returns it, so it can be thrown in one
            // expression. An incomplete filter is rejected before the hierarchy is flattened.
            throw logger.throwing(
                    new GeneratorException(
                            String.format("Filter %s on ValueSet %s is invalid", filterAccessor, valueSetUrl)));
        }

        var filterProperty = optFilterAccessorProperty.get();
        var filterValue = optFilterAccessorValue.get();
        ImmutableList<IConceptDefinitionComponentAccessor> result;

        // If we arrive here, all required properties of the filter are present
        // Only the codes for the following operators are valid
        // '=', 'is-a', 'descendent-of', 'is-not-a', 'regex', 'in', 'not-in',
        // 'generalizes', 'child-of', 'descendentleaf', 'exists'

        var flattenedConceptHierarchy = FhirUtilities.flattenConceptHierarchy(codeSystemAccessor.getConcept());

        // The switch has no default, so it must list every FilterOperator constant; a new constant
        // stops this from compiling until a case is added. Every branch gets the same flattened
        // list, computed once per call.
        result = switch (optFilterAccessorOp.get()) {
            case EQUAL ->
                    calculateEqualFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case ISA ->
                    calculateIsAFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case DESCENDENTOF ->
                    calculateDescendentOfFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case ISNOTA ->
                    calculateIsNotAFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case REGEX ->
                    calculateRegexFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case IN ->
                    calculateInFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case NOTIN ->
                    calculateNotInFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case GENERALIZES ->
                    calculateGeneralizesFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case CHILDOF ->
                    calculateChildOfFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case DESCENDENTLEAF ->
                    calculateDescendentLeafFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
            case EXISTS ->
                    calculateExistsFilter(valueSetUrl, filterProperty, filterValue, flattenedConceptHierarchy);
        };

        return logger.exit(result);
    }

    /**
     * EQUAL specifies that the definition of the filter is solely based on the content of a single property of the referenced code system.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateEqualFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        // Checked before the loop, so it fails even for a code system without concepts.
        if (filterProperty.equals(DESIGNATION_NAME)) {
            throw logger.throwing(
                    new GeneratorException(
                            String.format("ValueSet %s: Equal filter on designations are currently not supported", valueSetUrl)));
        }

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {

            for (var property : concept.getProperty()) {
                // A concept is added once per matching property, so a concept with two equal
                // properties appears twice; the list keeps duplicates and order.
                if (checkPropertyEquality(property, valueSetUrl, filterProperty, filterValue)) {
                    conceptAccessorList.add(concept);
                }
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * True only when the property's code equals filterProperty and its STRING or INTEGER value
     * equals filterValue; false for other codes or for a value with no string form.
     */
    private boolean checkPropertyEquality(
            IConceptPropertyComponentAccessor property,
            String valueSetUrl,
            String filterProperty,
            String filterValue
    ) throws GeneratorException {
        var propertyCode = property.getCode();
        var propertyValue = property.getValue();
        // If the property code does not exist or does not match, nothing more has to be done
        if (propertyCode.isPresent() && propertyCode.get().equals(filterProperty)) {
            // Only primitive types can be compared
            if (propertyValue.isPresent()
                    && propertyValue.get() instanceof IPrimitiveTypeAccessor primitiveValue) {
                // If the primitive value does not match string or integer, comparison cannot be done.
                // This rules out search values (e.g. 'eq') or things like 'DateType' or unimplemented stuff.
                // Furthermore, if the property has a prefix like 'eq' and the value is an integer, comparison cannot be done
                if (!(primitiveValue.isType(PrimitiveDatatype.STRING)
                        || primitiveValue.isType(PrimitiveDatatype.INTEGER))) {
                    throw logger.throwing(
                            new GeneratorException(
                                    String.format(
                                            "ValueSet %s: Filter on %s: Currently only StringType and IntegerType are supported for filter",
                                            valueSetUrl, filterProperty)));
                } else if (primitiveValue.isType(PrimitiveDatatype.INTEGER)
                        && SEARCH_SEMANTICS_PREFIX.matcher(propertyCode.get()).matches()) {
                    // Reached only for INTEGER values. matches() needs the whole code to match the
                    // anchored group, so a property code of exactly 'ge' is rejected while
                    // 'gender' is not.
                    throw logger.throwing(
                            new GeneratorException(
                                    String.format(
                                            "ValueSet %s: Filter on %s: Search semantics are currently not supported",
                                            valueSetUrl, filterProperty)));
                }
                // Compare if they are equal
                // If there is no string value, then return false immediately
                var stringifiedValue = primitiveValue.getStringifiedValue();
                // Compared as strings and case-sensitive, so an INTEGER property matches only when
                // filterValue equals its string form exactly.
                return stringifiedValue.isPresent() && stringifiedValue.get().getValue().equals(filterValue);
            } else {
                // If the property value is not a primitive type, currently nothing will be implemented
                // nevertheless, throw an exception
                throw logger.throwing(
                        new GeneratorException(
                                String.format(
                                        "ValueSet %s: Filter on %s: Non-primitive values are not supported",
                                        valueSetUrl, filterProperty)));
            }
        } else {
            return false;
        }
    }

    /**
     * IS-A means that the definition of the filter is based on selecting the transitive closure of is-a relationships from a specific concept in the code system.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateIsAFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        checkFilterPropertyIsOnlyConcept(valueSetUrl, filterProperty, FilterOperator.ISA.toString());

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            var conceptCode = concept.getCode();
            if (conceptCode.isPresent() && conceptCode.get().equals(filterValue)) {
                conceptAccessorList.add(concept);
                // Descendants come from the concept's own child links, not from the flattened
                // list. If several concepts share the code, each is added with its descendants.
                conceptAccessorList.addAll(calculateTransitiveChildren(concept));
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * DESCENDENT-OF means that the definition of the filter is based on selecting all the descendants (but not the stated ancestor) of a concept based on is-a relationships.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateDescendentOfFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        checkFilterPropertyIsOnlyConcept(valueSetUrl, filterProperty, FilterOperator.DESCENDENTOF.toString());

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            var conceptCode = concept.getCode();
            // If the concept matches, than all children regardless of nesting have to be added - but not the parent
            if (conceptCode.isPresent() && conceptCode.get().equals(filterValue)) {
                conceptAccessorList.addAll(calculateTransitiveChildren(concept));
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * IS-NOT-A selects all concepts except the stated concept and its transitive children.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateIsNotAFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        checkFilterPropertyIsOnlyConcept(valueSetUrl, filterProperty, FilterOperator.ISNOTA.toString());

        // A mutable copy is edited while the immutable input is iterated, which avoids a
        // ConcurrentModificationException. remove drops only the first equal element, whereas
        // removeAll drops every element equal to any descendant.
        var conceptAccessorList = new ArrayList<>(concepts);

        for (var concept : concepts) {
            var conceptCode = concept.getCode();
            if (conceptCode.isPresent() && conceptCode.get().equals(filterValue)) {
                conceptAccessorList.remove(concept);
                conceptAccessorList.removeAll(calculateTransitiveChildren(concept));
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * REGEX tests whether the code or the value of a given property of the referenced code system matches a regex.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateRegexFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        Pattern filterValueRegex;
        try {
            // matches() later needs a full match: 'A.' matches 'AB' but not 'ABC'.
            filterValueRegex = Pattern.compile(filterValue);
        } catch (PatternSyntaxException e) {
            throw logger.throwing(
                    new GeneratorException(
                            String.format(
                                    "ValueSet %s: The provided value %s for the regex filter on %s is not a valid regex",
                                    valueSetUrl, filterValue, filterProperty), e));
        }

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            // Checked per concept and after the regex compiled: with no concepts this returns an
            // empty list instead of failing, and an invalid regex is reported before this error.
            if (filterProperty.equals(DESIGNATION_NAME)) {
                throw logger.throwing(
                        new GeneratorException(
                                String.format("ValueSet %s: Regex filter on designations are currently not supported", valueSetUrl)));
            } else if (filterProperty.equals(CODE_NAME)) {
                var conceptCode = concept.getCode();
                // Concepts without a code never match.
                if (conceptCode.isPresent() && filterValueRegex.matcher(conceptCode.get()).matches()) {
                    conceptAccessorList.add(concept);
                }
            } else {
                for (var property : concept.getProperty()) {
                    if (checkPropertyRegexMatch(property, valueSetUrl, filterProperty, filterValueRegex)) {
                        conceptAccessorList.add(concept);
                    }
                }
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * Regex counterpart of checkPropertyEquality with the same value rules, except that INTEGER
     * properties with a search prefix code are not rejected here.
     */
    private boolean checkPropertyRegexMatch(
            IConceptPropertyComponentAccessor property,
            String valueSetUrl,
            String filterProperty,
            Pattern filterValueRegex
    ) throws GeneratorException {
        var propertyCode = property.getCode();
        var propertyValue = property.getValue();
        // If the property code does not exist or does not match, nothing more has to be done
        if (propertyCode.isPresent() && propertyCode.get().equals(filterProperty)) {
            // Only primitive types can be compared
            if (propertyValue.isPresent()
                    && propertyValue.get() instanceof IPrimitiveTypeAccessor primitiveValue) {
                // If the primitive value does not match string or integer, comparison cannot be done
                // Integers are also accepted; the regex is applied to their string representation
                if (!(primitiveValue.isType(PrimitiveDatatype.STRING)
                        || primitiveValue.isType(PrimitiveDatatype.INTEGER))) {
                    throw logger.throwing(
                            new GeneratorException(
                                    String.format(
                                            "ValueSet %s: Filter on %s: Currently only StringType and IntegerType are supported for filter",
                                            valueSetUrl, filterProperty)));
                }
                // Check if the value matches the regex
                // If there is no string value, then return false immediately
                var stringifiedValue = primitiveValue.getStringifiedValue();
                // Integers are tested through their string form, so a pattern like \d+ matches an
                // INTEGER value.
                return stringifiedValue.isPresent() && filterValueRegex.matcher(stringifiedValue.get().getValue()).matches();
            } else {
                // If the property value is not a primitive type, currently nothing will be implemented
                // nevertheless, throw an exception
                throw logger.throwing(
                        new GeneratorException(
                                String.format(
                                        "ValueSet %s: Filter on %s: Non-primitive values are not supported",
                                        valueSetUrl, filterProperty)));
            }
        } else {
            return false;
        }
    }

    /**
     * IN selects concepts having a value of the given property that is contained in the comma-separated filter value.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateInFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        // trim() strips only characters up to U+0020, the split handles blanks next to commas.
        // split discards trailing empty pieces, so 'a,b,' gives [a, b], but ',a' gives ['', a] and
        // an empty value gives [''].
        var valueList = Arrays.stream(COMMA_BLANK_SPLIT.split(filterValue.trim())).toList();
        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            for (var property : concept.getProperty()) {
                if (checkPropertyInValueList(property, valueSetUrl, filterProperty, valueList)) {
                    conceptAccessorList.add(concept);
                }
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * NOT-IN selects concepts having a property whose value is not contained in the comma-separated filter value.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateNotInFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        // Same splitting rules as the IN filter.
        var valueList = Arrays.stream(COMMA_BLANK_SPLIT.split(filterValue.trim())).toList();
        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            for (var property : concept.getProperty()) {
                // Only a property of the filtered code selects the concept, never one of another code.
                if (property.getCode().filter(filterProperty::equals).isPresent()
                        && !checkPropertyInValueList(property, valueSetUrl, filterProperty, valueList)) {
                    conceptAccessorList.add(concept);
                }
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * Membership counterpart of checkPropertyEquality with the same value rules; a search prefix
     * code is not rejected here either.
     */
    private boolean checkPropertyInValueList(
            IConceptPropertyComponentAccessor property,
            String valueSetUrl,
            String filterProperty,
            List<String> valueList
    ) throws GeneratorException {
        var propertyCode = property.getCode();
        var propertyValue = property.getValue();
        // If the property code does not exist or does not match, nothing more has to be done
        if (propertyCode.isPresent() && propertyCode.get().equals(filterProperty)) {
            // Only primitive types can be compared
            if (propertyValue.isPresent()
                    && propertyValue.get() instanceof IPrimitiveTypeAccessor primitiveValue) {
                // If the primitive value does not match string or integer, comparison cannot be done
                if (!(primitiveValue.isType(PrimitiveDatatype.STRING)
                        || primitiveValue.isType(PrimitiveDatatype.INTEGER))) {
                    throw logger.throwing(
                            new GeneratorException(
                                    String.format(
                                            "ValueSet %s: Filter on %s: Currently only StringType and IntegerType are supported for filter",
                                            valueSetUrl, filterProperty)));
                }
                // Check if the value is contained in the list
                // If there is no string value, then return false immediately
                var stringifiedValue = primitiveValue.getStringifiedValue();
                // Exact membership: a list from 'a, b' contains 'b' but not 'B'.
                return stringifiedValue.isPresent() && valueList.contains(stringifiedValue.get().getValue());
            } else {
                // If the property value is not a primitive type, currently nothing will be implemented
                // nevertheless, throw an exception
                throw logger.throwing(
                        new GeneratorException(
                                String.format(
                                        "ValueSet %s: Filter on %s: Non-primitive values are not supported",
                                        valueSetUrl, filterProperty)));
            }
        } else {
            return false;
        }
    }

    /**
     * GENERALIZES selects the stated concept and all of its transitive parents based on is-a relationships.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateGeneralizesFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        checkFilterPropertyIsOnlyConcept(valueSetUrl, filterProperty, FilterOperator.GENERALIZES.toString());

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            var conceptCode = concept.getCode();
            // If the concept matches, than this concept as well as all transitive parents have to be added
            if (conceptCode.isPresent() && conceptCode.get().equals(filterValue)) {
                conceptAccessorList.add(concept);
                // The flattened list is passed so that parents at any depth can be found; the
                // result starts with the stated concept, e.g. [C, B, A] for A→B→C.
                conceptAccessorList.addAll(calculateParentsForChild(concepts, concept));
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * EXISTS matches concepts depending on whether the property exists on the code system concept, as requested by the filter value 'true' or 'false'.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateExistsFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {

        logger.entry(filterProperty, filterValue);

        // Only 'true' or 'false' (ignoring case) are accepted
        boolean shouldExist;
        // No trimming is applied: 'TRUE' is accepted, ' true' is rejected.
        if ("true".equalsIgnoreCase(filterValue)) {
            shouldExist = true;
        } else if ("false".equalsIgnoreCase(filterValue)) {
            shouldExist = false;
        } else {
            throw logger.throwing(
                    new GeneratorException(
                            String.format(
                                    "ValueSet %s: The provided value for the exists filter on %s must be 'true' or 'false', was '%s'",
                                    valueSetUrl, filterProperty, filterValue)));
        }

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            // Decided per concept: whether any of its properties has the code, not per property.
            var exists = concept.getProperty().stream()
                    .anyMatch(property -> property.getCode().filter(filterProperty::equals).isPresent());
            if (exists == shouldExist) {
                conceptAccessorList.add(concept);
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * CHILD-OF means that the definition of the filter is based on selecting the direct children only (excluding the stated parent) of a concept based on is-a relationships.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateChildOfFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {
        logger.entry(filterProperty, filterValue);

        checkFilterPropertyIsOnlyConcept(valueSetUrl, filterProperty, FilterOperator.CHILDOF.toString());

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        // Grandchildren are not included; several concepts with the code each add their direct
        // children.
        for (var concept : concepts) {
            var conceptCode = concept.getCode();
            // If the concept matches, all direct child concepts have to be added
            if (conceptCode.isPresent() && conceptCode.get().equals(filterValue)) {
                // Only add the direct child concepts
                conceptAccessorList.addAll(concept.getChildConcept());
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * DESCENDENT-LEAF means that the definition of the filter is based on selecting all the descendants by testing whether they are leaf concepts
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateDescendentLeafFilter(
            String valueSetUrl,
            String filterProperty,
            String filterValue,
            ImmutableList<IConceptDefinitionComponentAccessor> concepts
    ) throws GeneratorException {
        logger.entry(filterProperty);

        checkFilterPropertyIsOnlyConcept(valueSetUrl, filterProperty, FilterOperator.DESCENDENTLEAF.toString());

        var conceptAccessorList = new ArrayList<IConceptDefinitionComponentAccessor>();

        for (var concept : concepts) {
            var conceptCode = concept.getCode();
            if (conceptCode.isPresent() && conceptCode.get().equals(filterValue)) {
                // Add all direct and transitive children, if they have no children themselves
                conceptAccessorList.addAll(calculateLeafChildren(concept));
            }
        }

        return logger.exit(ImmutableList.copyOf(conceptAccessorList));
    }

    /**
     * Gets all direct and transitive children for a concept, regardless of nesting.
     *
     * @param parent The parent concept of which to get all children
     * @return A list of Concept accessors containing all transitive children
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateTransitiveChildren(
            IConceptDefinitionComponentAccessor parent) {
        logger.entry(parent);
        // All children must be returned
        var allChildConcepts = new ArrayList<IConceptDefinitionComponentAccessor>();
        // For easier handling, we use a queue and immediately add the direct children into it
        var queue = new ArrayDeque<>(parent.getChildConcept());
        // pop takes from the head and addAll appends to the tail, so children come out
        // breadth-first: with A→{B, C} and B→{D} the result is [B, C, D]. No visited set is kept,
        // so the child links must contain no cycle or the loop never ends, and a concept reached
        // along two paths is listed twice. ArrayDeque rejects null children with a
        // NullPointerException.
        while (!queue.isEmpty()) {
            // Get the current concept and add it to the results
            var currentConcept = queue.pop();
            allChildConcepts.add(currentConcept);
            // All children need not be checked immediately, the check can and must be done later on the children regardless if they have already been added to the list or not
            queue.addAll(currentConcept.getChildConcept());
        }
        return logger.exit(ImmutableList.copyOf(allChildConcepts));
    }

    /**
     * Returns only those descendants of parent that have no children of their own.
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateLeafChildren(IConceptDefinitionComponentAccessor parent) {
        logger.entry(parent);
        // All children not having their own children must be returned
        var allChildConcepts = new ArrayList<IConceptDefinitionComponentAccessor>();
        // For easier handling, we use a queue and immediately add the direct children into it
        var queue = new ArrayDeque<>(parent.getChildConcept());
        // Same breadth-first walk, but only concepts without children are kept, and the start
        // concept is never added even if it is a leaf itself: with A→{B, D} and B→{C} the result
        // is [D, C].
        while (!queue.isEmpty()) {
            // Get the current concept
            var currentConcept = queue.pop();
            // Not all concepts must be added. If a concept has children itself,
            // it is not allowed to be added (it is no leaf).
            // However, possible children of the child concept MUST be added (if they have no children themselves)
            if (currentConcept.getChildConcept().isEmpty()) {
                allChildConcepts.add(currentConcept);
            } else {
                queue.addAll(currentConcept.getChildConcept());
            }
        }
        return logger.exit(ImmutableList.copyOf(allChildConcepts));
    }

    /**
     * Returns all parents for a child concept, regardless of nesting
     *
     * @param concepts     The concepts to search for parents
     * @param childConcept The child concept
     * @return A list of Concept accessors containing all transitive parents
     */
    private ImmutableList<IConceptDefinitionComponentAccessor> calculateParentsForChild(
            ImmutableList<IConceptDefinitionComponentAccessor> concepts,
            IConceptDefinitionComponentAccessor childConcept) {
        logger.entry(childConcept);
        // All parents must be returned
        var allParentConcepts = new ArrayList<IConceptDefinitionComponentAccessor>();
        // Every concept having the child as a direct child is a parent; its own parents are collected recursively
        for (var parentConcept : concepts) {
            // contains relies on the accessors' equals. The whole list is scanned at every level,
            // so it must be the flattened hierarchy or parents of nested concepts are not found.
            // Each parent is followed by its own ancestors, e.g. [B, A] for C in A→B→C; a concept
            // with two parent paths yields the shared ancestors twice, and a cycle recurses until
            // the stack overflows.
            if (parentConcept.getChildConcept().contains(childConcept)) {
                allParentConcepts.add(parentConcept);
                allParentConcepts.addAll(calculateParentsForChild(concepts, parentConcept));
            }
        }
        return logger.exit(ImmutableList.copyOf(allParentConcepts));
    }

    /**
     * Checks whether the filterProperty is associated with a concept
     *
     * @param valueSetUrl    The ValueSet URL (for error message)
     * @param filterProperty The filter property
     * @param filterName     The filter name (for error message)
     * @throws GeneratorException If the filterProperty is anything but a concept
     */
    private void checkFilterPropertyIsOnlyConcept(String valueSetUrl, String filterProperty, String filterName)
            throws GeneratorException {
        logger.entry(filterProperty);
        // Exact, case-sensitive comparison with 'concept'. Only the hierarchy operators call this;
        // EQUAL, REGEX, IN, NOT-IN and EXISTS accept any property name.
        if (!filterProperty.equals(CONCEPT_NAME)) {
            throw logger.throwing(
                    new GeneratorException(
                            String.format(
                                    "ValueSet %s: %s filter are only allowed for property '%s', but provided '%s'",
                                    valueSetUrl, filterName, CONCEPT_NAME, filterProperty)));
        }
        logger.exit();
    }
}
