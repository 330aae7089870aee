package de.dranorel.generator;

import com.palantir.javapoet.ClassName;

import de.dranorel.process.config.ProcessConfiguration;

import java.net.URI;
import java.util.Optional;

/**
 * Lookups reflect only the most recent setConfiguration call. They return empty for URIs that were
 * not configured, and nested element IDs must match the configured ones exactly.
 */
public interface IGeneratedTypeNameRegistry {

    /**
     * Load the configuration and generate names based on it.
     *
     * @param configuration The process configuration to read the names from.
     * @throws GeneratorException If a generated name is invalid or no target namespace is available if one is required.
     */
    void setConfiguration(ProcessConfiguration configuration) throws GeneratorException;

    /**
     * Retrieve a generated name for a ValueSet-based enum.
     *
     * @param valueSetURI The URI of the ValueSet.
     * @return The generated name, if one is registered.
     */
    Optional<ClassName> getEnumName(URI valueSetURI);

    /**
     * Retrieve a generated name for a StructureDefinition-based class.
     *
     * @param structureDefinitionURI The URI of the StructureDefinition.
     * @return The generated name, if one is registered.
     */
    Optional<ClassName> getClassName(URI structureDefinitionURI);

    /**
     * Retrieve a generated name for a class nested in a StructureDefinition class.
     *
     * @param parentURI The URI of the parent StructureDefinition.
     * @param elementId The ID of the element defining the nested class.
     * @return The generated name, if one is registered.
     */
    Optional<ClassName> getNestedClassName(URI parentURI, String elementId);

}
