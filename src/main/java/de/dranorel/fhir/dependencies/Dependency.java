/*
 * Immutable Lombok value recording that one node depends on another, with the origin of that link
 * and an optional fallback node that defaults to empty.
 */
package de.dranorel.fhir.dependencies;

import java.util.Optional;

import lombok.Builder;
import lombok.Value;

/**
 * Dependency encapsulation.
 */
@Value
@Builder(setterPrefix = "with")
public class Dependency implements IDependency {
    IDependencyNode dependent;
    IDependencyNode dependency;
    Origin origin;
    @Builder.Default
    Optional<IDependencyNode> fallback = Optional.empty();

    @Override
    public String toString() {
        return "Dependency [dependent=" + dependent.getResourceURI() + ", dependency=" + dependency.getResourceURI()
                + ", origin=" + origin + "]";
    }

}
