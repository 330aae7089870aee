/*
 * Holds one type mapping: an optional profile and type code, each with an optional URI, plus two
 * candidate Java type names. It is built through a Lombok builder whose setters start with "with",
 * and any field left unset defaults to an empty Optional.
 */
package de.dranorel.accessors.implementations;

import com.palantir.javapoet.TypeName;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Builder(setterPrefix = "with")
@Getter
@EqualsAndHashCode
public class MappedType implements IMappedType {
    @Builder.Default
    private final Optional<String> profile = Optional.empty();
    @Builder.Default
    private final Optional<URI> profileURI = Optional.empty();
    @Builder.Default
    private final Optional<String> typeCode = Optional.empty();
    @Builder.Default
    private final Optional<URI> typeCodeURI = Optional.empty();
    @Builder.Default
    private final Optional<TypeName> preferredType = Optional.empty();
    @Builder.Default
    private final Optional<TypeName> frameworkType = Optional.empty();

    @Override
    public Optional<TypeName> getType() {
        // The preferred type wins whenever it is present; otherwise the framework type is
        // returned, which may itself be empty.
        return preferredType.isPresent() ? preferredType : frameworkType;
    }
}
