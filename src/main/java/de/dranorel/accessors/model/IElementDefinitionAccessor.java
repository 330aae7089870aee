package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR element definitions.
 */
public interface IElementDefinitionAccessor extends IBackboneTypeAccessor {

    /**
     * This element definition id.
     *
     * @return The {@code id} field of the {@code ElementDefinition} resource.
     */
    Optional<String> getId();

    /**
     * Complex type or resource element definition that affected by this constraint element definition.
     *
     * @return The {@code path} field of the {@code ElementDefinition} resource.
     */
    Optional<String> getPath();

    /**
     * The minimum number of times this element SHALL appear in the instance - if fixed, the number of times this element appears
     * in the instance (this might be more than one - e.g. for extensions).
     *
     * @return The {@code min} field of the {@code ElementDefinition} resource.
     */
    Optional<Integer> getMin();

    /**
     * The maximum number of times this element is permitted to appear in the instance - if fixed to 1, there can only be one of
     * the value (might be more than one occurrence of the underlying element if this element defines an extension).
     *
     * @return The {@code max} field of the {@code ElementDefinition} resource.
     */
    Optional<String> getMax();

    /**
     * Provides a complete explanation of the meaning of the data element for human readability - what the data element means, and
     * its relationship to other elements, the context of the definitional resource, and how it is intended to be used.
     *
     * @return The {@code definition} field of the {@code ElementDefinition} resource.
     */
    Optional<String> getDefinition();

    /**
     * A concise description of what this element means.
     *
     * @return The {@code short} field of the {@code ElementDefinition} resource.
     */
    Optional<String> getShort();

    /**
     * Specifies a value that must exactly match the value used for the value/the value SHALL be exactly this value.
     *
     * @return The {@code fixed} field of the {@code ElementDefinition} resource.
     */
    Optional<ITypeAccessor> getFixed();

    /**
     * Specifies a value that the value in the instance must follow - that is, any value in the pattern must be found in the
     * value.
     * Other additional values may be found too. This is effectively constraint by example.
     *
     * @return The {@code pattern} field of the {@code ElementDefinition} resource.
     */
    Optional<ITypeAccessor> getPattern();

    /**
     * Identifies the value set used to constraint element definition.
     *
     * @return The {@code binding} field of the {@code ElementDefinition} resource.
     */
    Optional<IElementDefinitionBindingComponentAccessor> getBinding();

    /**
     * The data type or resource that the value of this element is permitted to be.
     *
     * @return The {@code type} field of the {@code ElementDefinition} resource.
     */
    ImmutableList<IElementTypeRefComponentAccessor> getType();

}
