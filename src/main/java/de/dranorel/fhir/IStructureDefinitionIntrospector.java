/*
 * Contract for classifying structure definitions during code generation. It answers which
 * extension kind a definition is and which class annotation fits a definition or a JavaPoet type.
 * It also answers whether an element derives from a primitive type. An empty Optional means no
 * annotation applies.
 */
package de.dranorel.fhir;

import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.model.IElementDefinitionAccessor;
import de.dranorel.accessors.model.IStructureDefinitionAccessor;
import de.dranorel.generator.GeneratorException;

import java.util.Optional;

@SuppressWarnings({"UseOfConcreteClass", "InterfaceNamingConvention"})
public interface IStructureDefinitionIntrospector {

    ExtensionType getExtensionType(IStructureDefinitionAccessor structureDefinition) throws GeneratorException;

    Optional<ClassAnnotation> getClassAnnotationForFrameworkType(TypeName frameworkType);

    Optional<ClassAnnotation> getClassAnnotation(IStructureDefinitionAccessor structureDefinition) throws GeneratorException;

    @Deprecated
    boolean isDerivedFromPrimitiveType(IElementDefinitionAccessor elementDefinition) throws GeneratorException;

}
