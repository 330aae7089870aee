/*
 * Turns the process configuration into Java type names for generated enums and classes, and serves
 * them from two maps keyed by the source URI. setConfiguration must run before any lookup;
 * otherwise the getters return empty. It clears both maps, then registers every ValueSet enum,
 * then every StructureDefinition class together with its nested classes. Each name is checked as a
 * Java identifier and placed in the entry's own namespace or the global default. Nested classes
 * are keyed by the parent URI with the element ID as its fragment, and getNestedClassName rebuilds
 * that key the same way.
 */
package de.dranorel.generator;

import com.google.common.base.Strings;
import com.palantir.javapoet.ClassName;

import de.dranorel.process.config.NestedClassConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;
import de.dranorel.process.config.ValueSetEnumConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.lang.model.SourceVersion;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Named
@Singleton
public class GeneratedTypeNameRegistry implements IGeneratedTypeNameRegistry {

    private static final XLogger log = XLoggerFactory.getXLogger(GeneratedTypeNameRegistry.class);

    /**
     * Keyed by ValueSet URI and filled only by setConfiguration.
     */
    private final Map<URI, ClassName> enumNames = new HashMap<>();
    /**
     * Holds top-level class names, keyed by StructureDefinition URI, and nested class names, keyed
     * by that URI plus the element ID as fragment, so both lookups share one map.
     */
    private final Map<URI, ClassName> classNames = new HashMap<>();


    @Override
    public void setConfiguration(ProcessConfiguration configuration) throws GeneratorException {
        log.entry(configuration);
        // Clearing first makes a second call replace, not merge, the names of an earlier
        // configuration.
        enumNames.clear();
        classNames.clear();
        // Any invalid entry stops the loop with a GeneratorException.
        for (ValueSetEnumConfiguration valueSet : configuration.getValueSetEnums()) {
            processValueSet(configuration, valueSet);
        }
        for (StructureDefinitionClassConfiguration structureDefinition : configuration.getStructureDefinitionClasses()) {
            processStructureDefinition(configuration, structureDefinition);
        }
        log.exit();
    }

    @Override
    public Optional<ClassName> getEnumName(URI valueSetURI) {
        log.entry(valueSetURI);
        // An unregistered URI yields an empty Optional rather than null.
        if (enumNames.containsKey(valueSetURI)) {
            return log.exit(Optional.of(enumNames.get(valueSetURI)));
        }
        return log.exit(Optional.empty());
    }

    @Override
    public Optional<ClassName> getClassName(URI structureDefinitionURI) {
        log.entry(structureDefinitionURI);
        if (classNames.containsKey(structureDefinitionURI)) {
            return log.exit(Optional.of(classNames.get(structureDefinitionURI)));
        }
        return log.exit(Optional.empty());
    }

    @Override
    public Optional<ClassName> getNestedClassName(URI parentURI, String elementId) {
        log.entry(parentURI, elementId);
        // The key must be built exactly as in processStructureDefinition, or registered nested
        // classes are not found.
        URI searchURI = buildNestedURI(parentURI, elementId);
        if (classNames.containsKey(searchURI)) {
            return log.exit(Optional.of(classNames.get(searchURI)));
        }
        return log.exit(Optional.empty());
    }

    private void processValueSet(ProcessConfiguration configuration, ValueSetEnumConfiguration valueSet) throws GeneratorException {
        log.entry(valueSet);
        URI valueSetURI = valueSet.getValueSet();
        validateName(valueSet.getEnumName());
        String namespace = determineNamespace(configuration, valueSet.getTargetNamespace());
        ClassName enumName = ClassName.get(namespace, valueSet.getEnumName());
        log.debug("Storing enum name {} for ValueSet {}", enumName, valueSetURI);
        // A later entry with the same URI overwrites an earlier one, so the last in configuration
        // order wins.
        enumNames.put(valueSetURI, enumName);
        log.exit();
    }

    private void processStructureDefinition(ProcessConfiguration configuration, StructureDefinitionClassConfiguration structureDefinition) throws GeneratorException {
        log.entry(structureDefinition);
        URI structureDefinitionURI = structureDefinition.getStructureDefinition();
        validateName(structureDefinition.getClassName());
        String namespace = determineNamespace(configuration, structureDefinition.getTargetNamespace());
        ClassName className = ClassName.get(namespace, structureDefinition.getClassName());
        log.debug("Storing class name {} for StructureDefinition {}", className, structureDefinitionURI);
        classNames.put(structureDefinitionURI, className);

        // Nested names are derived from the parent ClassName, so they share its package: parent
        // com.x.Patient with nested class Contact gives com.x.Patient.Contact.
        for (NestedClassConfiguration nestedClass : structureDefinition.getNestedClasses()) {
            validateName(nestedClass.getClassName());
            URI nestedClassURI = buildNestedURI(structureDefinitionURI, nestedClass.getElementId());
            ClassName nestedClassName = className.nestedClass(nestedClass.getClassName());
            log.debug("Storing nested class name {} for StructureDefinition {}", nestedClassName, nestedClassURI);
            classNames.put(nestedClassURI, nestedClassName);
        }

        log.exit();
    }

    private String determineNamespace(ProcessConfiguration configuration, Optional<String> localNamespace) throws GeneratorException {
        log.entry(configuration, localNamespace);
        String namespace;
        // With entry namespace "a.b" and default "c" the result is "a.b"; with no entry namespace
        // it is "c"; with neither, an exception is thrown.
        if (localNamespace.isPresent()) {
            namespace = localNamespace.get();
        } else {
            Optional<String> globalNamespace = configuration.getDefaultNamespace();
            if (globalNamespace.isPresent()) {
                namespace = globalNamespace.get();
            } else {
                throw log.throwing(
                        new GeneratorException(
                                "The target namespace must be specified " +
                                        "(either as global default or for each configuration entry individually."
                        )
                );
            }
        }
        return log.exit(namespace);
    }

    /**
     * Null or empty names are rejected before the syntax check. A name must be a single identifier
     * that is not a keyword, so dotted names such as a.b are rejected.
     */
    private void validateName(String name) throws GeneratorException {
        log.entry(name);
        if (Strings.isNullOrEmpty(name)) {
            throw log.throwing(new GeneratorException("The target name must be specified."));
        }
        // For example "Patient" passes, while "class" fails as a keyword and "1Patient" fails as a
        // non-identifier.
        if(!SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name)) {
            throw log.throwing(
                    new GeneratorException(
                            String.format("The target name %s is not a valid Java type name.", name)
                    )
            );
        }
        log.exit();
    }

    private URI buildNestedURI(URI parentURI, String elementId) {
        log.entry(parentURI, elementId);
        try {
            return log.exit(new URI(parentURI.getScheme(), parentURI.getSchemeSpecificPart(), elementId));
        } catch (URISyntaxException e) {
            throw log.throwing(
                    new RuntimeException(
                            String.format(
                                    "Unable to create URI for nested class of parent URI %s, element ID %s",
                                    parentURI,
                                    elementId
                            )
                    ,e)
            );
        }
    }

}
