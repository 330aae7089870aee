/*
 * Static helpers for two kinds of work: flattening a nested concept hierarchy into one list, and
 * finding an element id's parent by cutting at its last separator.
 */
package de.dranorel.fhir;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.model.IConceptDefinitionComponentAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.XSlf4j;
import lombok.val;

@XSlf4j
public final class FhirUtilities {

    private FhirUtilities() {}

    public static ImmutableList<IConceptDefinitionComponentAccessor> flattenConceptHierarchy(
            List<IConceptDefinitionComponentAccessor> concepts) {

        logger.entry(concepts);
        val result = new ArrayList<IConceptDefinitionComponentAccessor>();
        // The deque is read from its head by pop and filled at its tail by addAll, so all
        // top-level concepts come first, then their children level by level (breadth-first), never
        // depth-first.
        val queue = new ArrayDeque<>(concepts);

        // walk the concept tree, collecting every concept including all nested child concepts
        while (!queue.isEmpty()) {
            val current = queue.pop();
            result.add(current);
            queue.addAll(current.getChildConcept());
        }

        return logger.exit(ImmutableList.copyOf(result));
    }

    public static Optional<String> getParentId(String elementId) {
        logger.entry(elementId);

        // the parent is delimited either by a child path separator or by a slice separator
        val childIndex = elementId.lastIndexOf(".");
        val sliceIndex = elementId.lastIndexOf(":");
        // Whichever separator comes last wins, e.g. "Patient.name:official.given" cuts at the
        // final dot and gives "Patient.name:official", while "Patient.name:official" cuts at the
        // colon and gives "Patient.name".
        val lastElementIndex  = Math.max(childIndex, sliceIndex);
        // An index of -1 means neither separator is present, e.g. "Patient", and an index of 0
        // would leave an empty parent; both give an empty Optional.
        if (lastElementIndex <= 0) {
            return logger.exit(Optional.empty());
        }

        return logger.exit(Optional.of(elementId.substring(0, lastElementIndex)));
    }

}
