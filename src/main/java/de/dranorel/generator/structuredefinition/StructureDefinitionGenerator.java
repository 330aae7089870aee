/*
 * Turns the type information of one StructureDefinition into a TopLevelClass model and passes it
 * to the injected code emitter. generate checks that the target name is a ClassName and builds the
 * top-level class. It then adds attributes, fixed-value rules and nested classes, and each nested
 * class gets its own attributes and fixed values. Each attribute becomes a ClassAttribute with
 * derived collection types, HAPI FHIR annotation descriptors (Child, Extension, Description,
 * Binding) and an accessor generation mode. Fixed values become rule trees built by recursion. The
 * framework type locator answers every question about primitive mapping, primitive derivation and
 * casting methods, and the two injected collaborators are the only state.
 */
package de.dranorel.generator.structuredefinition;

import ca.uhn.fhir.model.api.annotation.Binding;
import ca.uhn.fhir.model.api.annotation.Child;
import ca.uhn.fhir.model.api.annotation.Description;
import ca.uhn.fhir.model.api.annotation.Extension;

import com.google.common.collect.ImmutableCollection;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.ParameterizedTypeName;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.accessors.implementations.IMappedType;
import de.dranorel.accessors.model.StringifiedValue;
import de.dranorel.generator.GeneratorException;
import de.dranorel.generator.structuredefinition.code.AccessorGenerationMode;
import de.dranorel.generator.structuredefinition.code.ClassAttribute;
import de.dranorel.generator.structuredefinition.code.ClassAttributeAnnotation;
import de.dranorel.generator.structuredefinition.code.ClassData;
import de.dranorel.generator.structuredefinition.code.FixedValueRule;
import de.dranorel.generator.structuredefinition.code.IClassAttributeAnnotation;
import de.dranorel.generator.structuredefinition.code.ICodeEmitter;
import de.dranorel.generator.structuredefinition.code.IFixedValueRule;
import de.dranorel.generator.structuredefinition.code.NestedClass;
import de.dranorel.generator.structuredefinition.code.TopLevelClass;
import de.dranorel.generator.structuredefinition.intermediate.ITypeAttribute;
import de.dranorel.generator.structuredefinition.intermediate.ITypeFixedValue;
import de.dranorel.generator.structuredefinition.intermediate.ITypeInformation;
import de.dranorel.process.config.NestedClassConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureClassInstantiation;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of {@link IStructureDefinitionGenerator}.
 *
 */
@Named
public class StructureDefinitionGenerator implements IStructureDefinitionGenerator {

    /**
     * XLogger's exit returns its argument, which lets the methods below write return
     * log.exit(value) and trace entry and result in one step.
     */
    private static final XLogger log = XLoggerFactory.getXLogger(StructureDefinitionGenerator.class);

    /** Project-specific links for framework types. */
    private final IFrameworkTypeLocator frameworkTypeLocator;

    /** Code emitter. */
    private final ICodeEmitter codeEmitter;

    /**
     * Constructs the generator.
     *
     * @param frameworkTypeLocator Framework-specific type locator
     * @param codeEmitter          Framework-specific code emitter
     */
    @Inject
    public StructureDefinitionGenerator(final IFrameworkTypeLocator frameworkTypeLocator,
            final ICodeEmitter codeEmitter) {
        this.frameworkTypeLocator = frameworkTypeLocator;
        this.codeEmitter = codeEmitter;
    }

    @Override
    public void generate(final ProcessConfiguration configuration, final ITypeInformation typeInformation)
            throws GeneratorException {

        log.entry(typeInformation);

        // The pattern binding gives className for later use. Any other TypeName kind, such as a
        // parameterized or primitive name, cannot name a generated class, so generation stops with
        // a GeneratorException that names both the type and the resource URI.
        if (!(typeInformation.getTypeName() instanceof final ClassName className)) {
            throw new GeneratorException(
                    String.format("Target type name %s for StructureDefinition %s is not a ClassName",
                        typeInformation.getTypeName(), typeInformation.getResourceURI()));
        }

        log.info("Generating class {} for StructureDefinition {}", typeInformation.getTypeName(),
                typeInformation.getResourceURI());

        // The model is filled completely before it reaches the emitter, so emission never sees a
        // class with only some of its attributes, rules or nested classes.
        final TopLevelClass topLevelClass = createTopLevelClass(configuration, typeInformation, className);
        createAttributes(topLevelClass, typeInformation);
        createFixedValues(topLevelClass, typeInformation);
        createNestedTypes(topLevelClass, typeInformation);

        this.codeEmitter.generate(topLevelClass);

        log.exit();
    }

    /*
     * Creates the top-level class for the given class name.
     */
    private TopLevelClass createTopLevelClass(final ProcessConfiguration configuration,
            final ITypeInformation typeInformation, final ClassName className) {

        log.entry(className);

        // Precondition: the type must carry a top-level configuration. A missing one throws
        // NoSuchElementException.
        final StructureDefinitionClassConfiguration classConfig =
                typeInformation.getTopLevelConfiguration().orElseThrow();
        // Only the ABSTRACT instantiation makes the class abstract; every other instantiation
        // value yields a concrete class.
        final boolean isAbstract = classConfig.getInstantiation() == StructureClassInstantiation.ABSTRACT;

        // A parent type is required. If it is missing, orElseThrow raises an unchecked
        // NoSuchElementException rather than a GeneratorException, and that exception escapes
        // generate.
        final TypeName superClassName = typeInformation.getParentTypeName().orElseThrow();

        // The primitive-derivation flag is computed from the superclass, so a profile whose parent
        // is a framework primitive type is marked as such.
        final TopLevelClass classData = TopLevelClass.builder()
                .withOutputPath(configuration.getOutputPath()).withClassName(className)
                .withSuperclassName(superClassName)
                .withAbstractClass(isAbstract)
                .withDerivedFromPrimitiveType(this.frameworkTypeLocator.isDerivedFromPrimitiveType(superClassName))
                .withStructureDefinitionURL(typeInformation.getResourceURI().toString())
                .withStructureDefinitionName(typeInformation.getDefinitionName())
                .withDescription(typeInformation.getDescription())
                .withClassAnnotation(typeInformation.getClassAnnotation())
                .build();

        return log.exit(classData);
    }

    /*
     * Adds the attributes to the given class.
     */
    private void createAttributes(final ClassData classData, final ITypeInformation typeInformation) {

        log.entry(classData);

        // Each attribute is converted on its own, and every derived value below is recomputed per
        // attribute from that attribute alone.
        for (final ITypeAttribute sourceAttribute : typeInformation.getAttributes()) {

            log.debug("Transferring attribute {}", sourceAttribute.getJavaName());

            final Optional<String> description = getAttributeDescription(sourceAttribute);
            final Collection<IClassAttributeAnnotation> annotations = getAttributeAnnotations(sourceAttribute);
            // The primitive mapping is looked up once and used both for the primitive type and for
            // the accessor mode, so the two cannot disagree.
            final Optional<TypeName> primitiveType = getAttributePrimitiveType(sourceAttribute);

            // Actual and creation types share one rule and differ only in the collection class.
            // For a repeating attribute of type T this gives List<T> as the declared type and
            // ArrayList<T> as the instantiated type.
            final ClassAttribute classAttribute = ClassAttribute.builder().withName(sourceAttribute.getJavaName())
                    .withFhirName(sourceAttribute.getFhirName()).withElementId(sourceAttribute.getElementId())
                    .withAttributeType(sourceAttribute.getAttributeType())
                    .withActualType(getActualAttributeType(sourceAttribute))
                    .withCreationType(getAttributeCreationType(sourceAttribute))
                    .withPrimitiveType(primitiveType).withModelTypes(sourceAttribute.getModelTypes())
                    .withPropertyTypes(getPropertyTypes(sourceAttribute))
                    .withBaseCastingMethod(getBaseCastingMethod(sourceAttribute))
                    .withAccessorGenerationMode(getAttributeAccessorGenerationMode(sourceAttribute, primitiveType))
                    .withDescription(description)
                    .withDefinition(sourceAttribute.getDefinition()).withMin(sourceAttribute.getMin())
                    .withMax(sourceAttribute.getMax())
                    .withDerivedFromPrimitiveType(this.frameworkTypeLocator
                            .isDerivedFromPrimitiveType(sourceAttribute.getAttributeType()))
                    .withExtensionUrl(sourceAttribute.getExtensionUrl()).withExtension(sourceAttribute.isExtension())
                    .withModifierExtension(sourceAttribute.isModifier()).withAnnotations(annotations).build();

            // addAttribute is declared on ClassData, so the same method fills both top-level and
            // nested classes.
            classData.addAttribute(classAttribute);
        }

        log.exit();
    }

    /*
     * Adds the nested types to the given class.
     */
    private void createNestedTypes(final TopLevelClass topLevelClass, final ITypeInformation typeInformation) {

        log.entry(topLevelClass);

        for (final ITypeInformation nestedType : typeInformation.getNestedTypes()) {

            log.debug("Transferring nested type {}", nestedType.getTypeName());
            // Unlike generate, this step casts without checking first, so a nested type whose name
            // is not a ClassName fails with a ClassCastException.
            final NestedClass nestedClass = createNestedClass(nestedType, (ClassName) nestedType.getTypeName());

            // The loop walks only the direct nested types of the top-level type. It never reads
            // nestedType.getNestedTypes(), so every nested class is attached directly to the
            // top-level class.
            createAttributes(nestedClass, nestedType);
            createFixedValues(nestedClass, nestedType);

            topLevelClass.addNestedClass(nestedClass);
        }

        log.exit();
    }

    /*
     * Creates a nested class for the given generated type.
     */
    private NestedClass createNestedClass(final ITypeInformation typeInformation, final ClassName className) {

        log.entry(className);

        // Precondition: nested types must carry a NestedClassConfiguration. A missing one throws.
        final NestedClassConfiguration classConfig =
                typeInformation.getNestedConfiguration().orElseThrow();
        // This is the same abstract rule as for the top-level class: only ABSTRACT makes the class
        // abstract.
        final boolean isAbstract = classConfig.getInstantiation() == StructureClassInstantiation.ABSTRACT;

        final TypeName superClassName = typeInformation.getParentTypeName().orElseThrow();

        // A nested class must carry an element id, and orElseThrow fails if it has none. Unlike
        // the top-level class, it gets no output path and no description.
        final NestedClass classData = NestedClass.builder()
                .withElementId(typeInformation.getElementId().orElseThrow())
                .withClassName(className).withSuperclassName(superClassName)
                .withAbstractClass(isAbstract)
                .withStructureDefinitionURL(typeInformation.getResourceURI().toString())
                .withStructureDefinitionName(typeInformation.getDefinitionName())
                .withDerivedFromPrimitiveType(this.frameworkTypeLocator.isDerivedFromPrimitiveType(superClassName))
                .withClassAnnotation(typeInformation.getClassAnnotation())
                .build();

        return log.exit(classData);
    }

    /*
     * Determines the description content for the given attribute.
     */
    private Optional<String> getAttributeDescription(final ITypeAttribute attribute) {

        log.entry(attribute);

        // The description joins the short definition and the definition with a blank line between
        // them. For example, "Name" and "Full name." give "Name\n\nFull name.", and either one
        // alone is used as it is. When both are absent, a fixed sentence naming the FHIR element
        // is used instead.
        final StringBuilder descriptionBuilder = new StringBuilder();

        final Optional<String> shortDefinition = attribute.getShortDefinition();
        final Optional<String> definition = attribute.getDefinition();

        if (shortDefinition.isPresent()) {
            descriptionBuilder.append(shortDefinition.get());
        }

        if (shortDefinition.isPresent() && definition.isPresent()) {
            descriptionBuilder.append("\n\n");
        }

        if (definition.isPresent()) {
            descriptionBuilder.append(definition.get());
        }

        if (shortDefinition.isEmpty() && definition.isEmpty()) {
            descriptionBuilder.append(String.format(
                    "FHIR element %s (no further definition provided in the model).", attribute.getFhirName()));
        }

        // The builder always ends up with text, so this Optional is never empty. If an existing
        // definition is an empty string, the result is an empty string, not an empty Optional.
        final Optional<String> description = Optional.of(descriptionBuilder.toString());
        return log.exit(description);
    }

    /*
     * Create annotations for a class attribute.
     */
    @SuppressWarnings("PMD.UselessParentheses")
    private Collection<IClassAttributeAnnotation> getAttributeAnnotations(final ITypeAttribute attribute) {

        log.entry(attribute);

        // Child is always added first; Extension, Description and Binding follow in that order
        // when their conditions hold, so the list has one to four entries.
        final ArrayList<IClassAttributeAnnotation> result = new ArrayList<>();

        // Child
        result.add(generateAttributeAnnotationChild(attribute));

        // Extension
        if (attribute.isExtension()) {
            result.add(generateAttributeAnnotationExtension(attribute));
        }

        // Description
        if (attribute.getDefinition().isPresent() || attribute.getShortDefinition().isPresent()) {
            // The annotation is added only when a real definition exists. The fallback text from
            // getAttributeDescription never becomes a Description annotation.
            result.add(generateAttributeAnnotationDescription(attribute));
        }

        // Terminology binding
        if (attribute.getBindingValueSet().isPresent()) {
            result.add(generateAttributeAnnotationBinding(attribute));
        }

        return log.exit(result);
    }

    /**
     * @see ca.uhn.fhir.model.api.annotation.Child
     */
    private IClassAttributeAnnotation generateAttributeAnnotationChild(final ITypeAttribute attribute) {

        log.entry(attribute);

        final ClassAttributeAnnotation.ClassAttributeAnnotationBuilder childAnnotationBuilder =
                ClassAttributeAnnotation.builder().withAnnotation(ClassName.get(Child.class));
        childAnnotationBuilder.withParameter("name", attribute.getFhirName());
        // Defaults are left out: min is written only when it is not 0 and max only when it is not
        // 1. For example, min 1 and max 1 produce the parameters name and min only.
        if (attribute.getMin() != 0) {
            childAnnotationBuilder.withParameter("min", attribute.getMin());
        }
        if (attribute.getMax() != 1) {
            childAnnotationBuilder.withParameter("max", attribute.getMax());
        }
        final ImmutableCollection<IMappedType> modelTypes = attribute.getModelTypes();
        // A type list is written only for attributes with more than one model type. Mapped types
        // without a Java type are filtered out, so the array can be shorter than the model type
        // list.
        if (modelTypes.size() > 1) {
            childAnnotationBuilder.withParameter("type",
                    modelTypes.stream().map(t -> t.getType()).filter(t -> t.isPresent()).map(t -> t.get())
                            .toArray(TypeName[]::new));
        }
        if (attribute.isModifier()) {
            childAnnotationBuilder.withParameter("modifier", Boolean.TRUE);
        }

        return log.exit(childAnnotationBuilder.build());
    }
    /**
     * @see ca.uhn.fhir.model.api.annotation.Extension
     */
    private IClassAttributeAnnotation generateAttributeAnnotationExtension(final ITypeAttribute attribute) {

        log.entry(attribute);

        final ClassAttributeAnnotation.ClassAttributeAnnotationBuilder extensionAnnotationBuilder =
                ClassAttributeAnnotation.builder().withAnnotation(ClassName.get(Extension.class));
        if (attribute.isModifier()) {
            extensionAnnotationBuilder.withParameter("isModifier", Boolean.TRUE);
        }
        // An extension attribute must have an extension URL; without one, orElseThrow raises
        // NoSuchElementException. The isModifier parameter, when present, is added before url.
        extensionAnnotationBuilder.withParameter("url", attribute.getExtensionUrl().orElseThrow());

        return log.exit(extensionAnnotationBuilder.build());
    }

    /**
     * @see ca.uhn.fhir.model.api.annotation.Description
     */
    private IClassAttributeAnnotation generateAttributeAnnotationDescription(final ITypeAttribute attribute) {

        log.entry(attribute);

        final ClassAttributeAnnotation.ClassAttributeAnnotationBuilder descriptionAnnotationBuilder =
                ClassAttributeAnnotation.builder().withAnnotation(ClassName.get(Description.class));
        final Optional<String> definition = attribute.getDefinition();
        if (definition.isPresent()) {
            // The long definition goes into value and the short definition into shortDefinition.
            // Either one may be missing, but the caller makes sure at least one is present.
            descriptionAnnotationBuilder.withParameter("value", definition.get());
        }
        final Optional<String> shortDefinition = attribute.getShortDefinition();
        if (shortDefinition.isPresent()) {
            descriptionAnnotationBuilder.withParameter("shortDefinition", shortDefinition.get());
        }

        return log.exit(descriptionAnnotationBuilder.build());
    }

    /**
     * @see ca.uhn.fhir.model.api.annotation.Binding
     */
    private IClassAttributeAnnotation generateAttributeAnnotationBinding(final ITypeAttribute attribute) {

        log.entry(attribute);

        // This method is called only when a value set is present, so orElseThrow cannot fail on
        // that call path.
        return log.exit(ClassAttributeAnnotation.builder().withAnnotation(ClassName.get(Binding.class))
                .withParameter("valueSet", attribute.getBindingValueSet().orElseThrow())
                .build());
    }

    /*
     * Calculates the primitive type of the given attribute.
     *
     * @param attribute Model attribute
     *
     * @return {@link TypeName} if the attribute is a primitive whose values can also be read and written as Java
     *         values, otherwise empty. Repeating values stay framework wrapper types inside a collection.
     */
    private Optional<TypeName> getAttributePrimitiveType(final ITypeAttribute attribute) {

        log.entry(attribute);

        // The lookup is delegated entirely to the framework type locator, which decides whether a
        // Java value type exists for the attribute type.
        return log.exit(this.frameworkTypeLocator.determinePrimitiveType(attribute.getAttributeType()));
    }

    /*
     * Calculates the actual attribute type of the given source attribute.
     */
    private TypeName getActualAttributeType(final ITypeAttribute attribute) {

        // This is the declared field type: the attribute type, wrapped in List when the attribute
        // repeats.
        return getAttributeCollectionType(attribute, ClassName.get(List.class));
    }

    /*
     * Calculates the creation type of the given source attribute.
     */
    private TypeName getAttributeCreationType(final ITypeAttribute attribute) {

        // This is the type used to create the field value: the attribute type, wrapped in
        // ArrayList when the attribute repeats.
        return getAttributeCollectionType(attribute, ClassName.get(ArrayList.class));
    }

    /*
     * Calculates a collection type of the given source attribute.
     */
    private TypeName getAttributeCollectionType(final ITypeAttribute attribute, final ClassName collectionType) {

        log.entry(attribute);

        // Any max other than 1 counts as repeating. For example, int with max 5 gives
        // List<Integer> or ArrayList<Integer>, while a type with max 1 is returned unchanged.
        if (attribute.getMax() != 1) {

            final TypeName attributeType = attribute.getAttributeType();
            // Type arguments cannot be primitive, so a primitive attribute type is boxed before it
            // is parameterized.
            if (attributeType.isPrimitive()) {
                return log.exit(
                        ParameterizedTypeName.get(collectionType, attributeType.box()));
            }
            return log.exit(ParameterizedTypeName.get(collectionType, attributeType));

        }

        return log.exit(attribute.getAttributeType());
    }

    /*
     * Calculates the accessor generation mode of the given source attribute.
     */
    private AccessorGenerationMode getAttributeAccessorGenerationMode(final ITypeAttribute attribute,
            final Optional<TypeName> primitiveType) {

        log.entry(attribute);

        final ImmutableCollection<IMappedType> modelTypes = attribute.getModelTypes();
        // Having more than one model type is checked first, so for choice attributes the primitive
        // mapping does not affect the mode. Single-type attributes then split on max and on the
        // primitive mapping. For example, one type with max 1 and a present primitive mapping
        // gives SINGLE_TYPE_NON_REPEATING_PRIMITIVE.
        if (modelTypes.size() > 1) {
            if (attribute.getMax() != 1) {
                // Multi-type: Repeating property that has multiple versions, each of which itself can be a
                // repeating type.
                return log.exit(AccessorGenerationMode.MULTI_TYPE_REPEATING);
            } else {
                // Multi-type: Single occurrence property that has multiple versions, each of which itself can be a
                // repeating type.
                return log.exit(AccessorGenerationMode.MULTI_TYPE_NON_REPEATING);
            }
        } else {
            if (attribute.getMax() != 1) {
                if (primitiveType.isPresent()) {
                    // Single-type: Repeating element of a primitive type.
                    return log.exit(AccessorGenerationMode.SINGLE_TYPE_REPEATING_PRIMITIVE);
                } else {
                    // Single-type: Repeating element with complex child properties that use a common type.
                    return log.exit(AccessorGenerationMode.SINGLE_TYPE_REPEATING_ELEMENT);
                }
            } else {
                if (primitiveType.isPresent()) {
                    // Single-type: Single occurrence property of a primitive type.
                    return log.exit(
                            AccessorGenerationMode.SINGLE_TYPE_NON_REPEATING_PRIMITIVE);
                } else {
                    // Single-type: Single occurrence property of a type that includes complex child properties.
                    return log.exit(AccessorGenerationMode.SINGLE_TYPE_NON_REPEATING_ELEMENT);
                }
            }
        }
    }

    /*
     * Determines the FHIR types of the given model attribute.
     */
    private Iterable<String> getPropertyTypes(final ITypeAttribute sourceAttribute) {

        log.entry(sourceAttribute);

        // Model types without a type code are skipped, and the remaining codes keep the order of
        // the model types.
        final List<String> typeCodes = sourceAttribute.getModelTypes().stream()
                .map(IMappedType::getTypeCode).filter(Optional::isPresent)
                .map(Optional::get).toList();

        return log.exit(typeCodes);
    }

    /*
     * Determines the base casting method for the given model attribute.
     */
    private Optional<String> getBaseCastingMethod(final ITypeAttribute sourceAttribute) {

        log.entry(sourceAttribute);

        // The locator decides this; the result is empty when the locator offers no casting method
        // for the attribute type.
        final Optional<String> result =
                this.frameworkTypeLocator.getBaseCastingMethod(sourceAttribute.getAttributeType());

        return log.exit(result);
    }

    /*
     * Handle the fixed values.
     */
    private void createFixedValues(final ClassData targetClass, final ITypeInformation typeInformation) {

        log.entry(targetClass);

        for (final ITypeFixedValue fixedValue : typeInformation.getFixedValues()) {

            log.debug("Transferring fixed value of element {}", fixedValue.getElementPath());

            // Top-level rules start without a prefix; prefixes appear only for component rules
            // created by the recursion.
            targetClass.addFixedValueRule(createFixedValueRule(fixedValue, Optional.empty()));

        }

        log.exit();
    }

    /*
     * Recursive method that creates a fixed value rule together with sub-properties for complex fixed values. The
     * prefix parameter is used to provide a hierarchical name for sub-rules.
     */
    private IFixedValueRule createFixedValueRule(final ITypeFixedValue fixedValue, final Optional<String> prefix) {

        log.entry(fixedValue);

        // The local name becomes the rule's property name, and the recursion also uses it to build
        // the component prefix.
        final String elementId = fixedValue.getLocalName();

        final FixedValueRule.FixedValueRuleBuilder ruleBuilder = FixedValueRule.builder()
                .withPath(fixedValue.getElementPath()).withPropertyName(elementId).withPrefix(prefix)
                .withPropertyType(fixedValue.getType());

        // A complex value gets component sub-rules and no value of its own. A simple value gets
        // its value text and a literal flag instead.
        if (fixedValue.isComplex()) {

            // Prefixes accumulate with an underscore. A component of rule "coding" gets prefix
            // "coding", and components of a complex component "system" under it get
            // "coding_system". A choice marker is left out, so "value[x]" gives "value".
            final String componentPrefix =
                    (prefix.isPresent() ? (prefix.get() + "_" + elementId) : elementId).replace("[x]", "");
            for (final ITypeFixedValue componentValue : fixedValue.getComponentValues()) {
                // The recursion goes as deep as the component values are nested, and each
                // component rule is attached in the order the components are listed.
                final IFixedValueRule componentRule = createFixedValueRule(componentValue, Optional.of(componentPrefix));
                ruleBuilder.withProperty(componentRule);
            }

        } else {

            final Optional<StringifiedValue> stringifiedValue = fixedValue.getValue();
            if (stringifiedValue.isPresent()) {
                ruleBuilder.withValue(Optional.of(stringifiedValue.get().getValue()))
                        .withLiteral(stringifiedValue.get().isLiteral());
            } else {
                // Without a stringified value, the rule is still built and added, just without a
                // value or literal flag, and only a warning is logged.
                log.warn("Unable to obtain stringified fixed value for element {}", fixedValue.getElementId());
            }

        }

        // The built rule holds either its component rules or its value, according to the branch
        // taken above.
        return log.exit(ruleBuilder.build());
    }
}
