package de.dranorel.generator.structuredefinition.code;

import ca.uhn.fhir.model.api.annotation.Block;
import ca.uhn.fhir.model.api.annotation.DatatypeDef;
import ca.uhn.fhir.model.api.annotation.ResourceDef;
import ca.uhn.fhir.util.ElementUtil;

import com.google.common.collect.Lists;
import com.palantir.javapoet.AnnotationSpec;
import com.palantir.javapoet.ArrayTypeName;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.FieldSpec;
import com.palantir.javapoet.JavaFile;
import com.palantir.javapoet.MethodSpec;
import com.palantir.javapoet.ParameterizedTypeName;
import com.palantir.javapoet.TypeName;
import com.palantir.javapoet.TypeSpec;

import de.dranorel.accessors.IAccessorProvider;
import de.dranorel.accessors.implementations.IFrameworkTypeLocator;
import de.dranorel.accessors.implementations.IMappedType;
import de.dranorel.generator.GeneratorException;
import de.dranorel.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.lang.model.element.Modifier;

import lombok.AccessLevel;
import lombok.Getter;

import org.hl7.fhir.exceptions.FHIRException;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A CodeEmitter generates the actual code of the classes.
 */
@Named
public class CodeEmitter implements ICodeEmitter {

  private static final XLogger log = XLoggerFactory.getXLogger(CodeEmitter.class);

  @Getter(AccessLevel.PRIVATE)
  private final IAccessorProvider accessorProvider;

  @Getter(AccessLevel.PRIVATE)
  private final IFrameworkTypeLocator frameworkTypeLocator;

  /**
   * Creates a new instance of {@link CodeEmitter}.
   *
   * @param accessorProvider    the accessor provider
   * @param frameworkTypeLocator the framework type locator
   */
  @Inject
  public CodeEmitter(
      IAccessorProvider accessorProvider, IFrameworkTypeLocator frameworkTypeLocator) {
    this.accessorProvider = accessorProvider;
    this.frameworkTypeLocator = frameworkTypeLocator;
  }

  /**
   * Generates the source code for a class and the included nested classes. The generated code is
   * written to the path indicated by {@link ITopLevelClass#getOutputPath()}.
   *
   * @param topLevelClass the metadata of the top level class
   * @throws GeneratorException if an error occurs during the generation
   */
  @Override
  public void generate(ITopLevelClass topLevelClass) throws GeneratorException {

    log.debug(
        "Generating code of class {} for StructureDefinition {}",
        topLevelClass.getClassName().canonicalName(),
        topLevelClass.getStructureDefinitionName());

    // Base initialization
    TypeSpec.Builder topLevelClassBuilder = initializeTopLevelBuilder(topLevelClass);

    // Methods and attributes can be generated the same way for nested and top level elements
    generateCommonMethods(topLevelClassBuilder, topLevelClass);

    // fhirType is generated only for the top-level class; nested classes get no override of their
    // own here.
    generateMethodFhirType(topLevelClassBuilder, topLevelClass);

    // Generate nested classes
    for (INestedClass nestedClass : topLevelClass.getNestedClasses()) {
      log.info(
          "Adding nested class {} for element {}",
          nestedClass.getClassName().canonicalName(),
          nestedClass.getElementId());

      // Base initialization of the nested class
      var nestedClassBuilder = initializeNestedBuilder(topLevelClass, nestedClass);

      // Methods and attributes are the same as for top level classes.
      generateCommonMethods(nestedClassBuilder, nestedClass);

      // Add to top level class builder
      topLevelClassBuilder.addType(nestedClassBuilder.build());
    }

    // The file is written only after every nested class has been built. A GeneratorException from
    // any of them means nothing is written for this class.
    writeClassToFile(topLevelClassBuilder, topLevelClass);

    log.exit();
  }

  /**
   * Initializes the type builder for a top level class.
   *
   * @param classData the top level class metadata
   * @return the partially generated type builder
   */
  private TypeSpec.Builder initializeTopLevelBuilder(ITopLevelClass classData) {
    log.entry(classData);

    // The date comes from the current clock in UTC instant form, so regenerating identical input
    // still changes the output file.
    TypeSpec.Builder classBuilder =
        TypeSpec.classBuilder(classData.getClassName())
            .superclass(classData.getSuperclassName())
            .addModifiers(Modifier.PUBLIC)
            .addAnnotation(
                AnnotationSpec.builder(jakarta.annotation.Generated.class)
                    .addMember("value", "$S", "dranorel")
                    .addMember(
                        "date", "$S", ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT))
                    .build())
            .addJavadoc(
                "Representation of the HL7 FHIR StructureDefinition $L.\n($L)\n",
                classData.getStructureDefinitionName(),
                classData.getStructureDefinitionURL());

    var structureDefinitionDescription = classData.getDescription();
    if (structureDefinitionDescription.isPresent()) {
      // The description is appended after the name and URL lines of the class javadoc.
      classBuilder.addJavadoc("$L", structureDefinitionDescription.get());
    }

    if (classData.isAbstractClass()) {
      classBuilder.addModifiers(Modifier.ABSTRACT);
    }

    var classAnnotation = classData.getClassAnnotation();
    if (classAnnotation.isPresent()) {
      // Each annotation kind maps to one annotation. @ResourceDef carries the StructureDefinition
      // URL as its profile, and @DatatypeDef carries the StructureDefinition name.
      switch (classAnnotation.get()) {
        case RESOURCE -> {
          classBuilder.addAnnotation(
              AnnotationSpec.builder(ResourceDef.class)
                  .addMember("profile", "$S", classData.getStructureDefinitionURL())
                  .build());
        }
        case DATATYPE -> {
          classBuilder.addAnnotation(
              AnnotationSpec.builder(DatatypeDef.class)
                  .addMember("name", "$S", classData.getStructureDefinitionName())
                  .build());
        }
        case BLOCK -> {
          classBuilder.addAnnotation(AnnotationSpec.builder(Block.class).build());
        }
      }
    }

    return log.exit(classBuilder);
  }

  /**
   * Initializes the type builder for a nested class.
   *
   * @param topLevelClass the top level class metadata
   * @param nestedClass   the nested class metadata
   * @return the partially generated type builder
   */
  private TypeSpec.Builder initializeNestedBuilder(
      ITopLevelClass topLevelClass, INestedClass nestedClass) throws GeneratorException {
    log.entry(topLevelClass, nestedClass);
    // Nested classes are static, so generated code such as an adder's new Details() can
    // instantiate them without an enclosing instance.
    TypeSpec.Builder classBuilder =
        TypeSpec.classBuilder(nestedClass.getClassName())
            .superclass(nestedClass.getSuperclassName())
            .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
            .addJavadoc("Representation of the element $L.\n", nestedClass.getElementId());

    if (nestedClass.isAbstractClass()) {
      classBuilder.addModifiers(Modifier.ABSTRACT);
    }

    var classAnnotation = nestedClass.getClassAnnotation();
    if (classAnnotation.isPresent()) {
      switch (classAnnotation.get()) {
        case RESOURCE -> {
          // Nested classes cannot carry @ResourceDef; meeting one aborts generation of the whole
          // top-level file.
          throw log.throwing(
              new GeneratorException(
                  "Adding @ResourceDef annotations to nested classes is not supported at the moment."));
        }
        case DATATYPE -> {
          classBuilder.addAnnotation(
              AnnotationSpec.builder(DatatypeDef.class)
                  .addMember("name", "$S", nestedClass.getStructureDefinitionName())
                  .build());
        }
        case BLOCK -> {
          classBuilder.addAnnotation(AnnotationSpec.builder(Block.class).build());
        }
      }
    }

    return log.exit(classBuilder);
  }

  /**
   * Generates all common methods for top level classes and nested classes. These methods are the
   * same for all classes.
   *
   * @param classBuilder the partially generated class builder
   * @param classData    the metadata of the class
   * @throws GeneratorException if a generator related error is encountered
   */
  private void generateCommonMethods(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    // Generate attributes and accessors
    addAttributes(classBuilder, classData);
    // Members appear in the generated file in the order they are added: fields, then accessors,
    // then the framework methods.
    addAccessors(classBuilder, classData);

    // Generate the default methods
    generateMethodAddChild(classBuilder, classData);
    generateMethodCopy(classBuilder, classData);
    generateMethodEqualsDeep(classBuilder, classData);
    generateMethodEqualsShallow(classBuilder, classData);
    generateMethodIsEmpty(classBuilder, classData);
    generateMethodGetNamedProperty(classBuilder, classData);
    generateMethodGetProperty(classBuilder, classData);
    generateMethodGetTypesForProperty(classBuilder, classData);
    generateMethodListChildren(classBuilder, classData);
    generateMethodMakeProperty(classBuilder, classData);
    generateMethodRemoveChild(classBuilder, classData);
    generateMethodSetPropertyByHash(classBuilder, classData);
    generateMethodSetPropertyByName(classBuilder, classData);

    // Generate methods in case of primitive element value
    if (classData.isDerivedFromPrimitiveType()) {
      // The extension overrides are emitted only for classes derived from a primitive type. Each
      // of the four still produces nothing when no matching extension attributes exist.
      generateMethodGetExtension(classBuilder, classData);
      generateMethodHasExtension(classBuilder, classData);
      generateMethodGetModifierExtension(classBuilder, classData);
      generateMethodHasModifierExtension(classBuilder, classData);
    }

    // Generate the factory method
    generateMethodCreate(classBuilder, classData);
  }

  /**
   * Adds all attributes to a class builder.
   *
   * @param classBuilder    the partially generated class builder
   * @param classData the metadata of the class
   */
  private void addAttributes(TypeSpec.Builder classBuilder, IClassData classData) {
    log.entry();

    // Each attribute becomes a private field of its actual type. For repeating attributes that is
    // the list type, as with List<Coding> for class_, while getAttributeType is the entry type and
    // getCreationType the list class created on demand.
    for (var attribute : classData.getAttributes()) {
      log.debug("Adding attribute {}", attribute.getName());

      // Create attribute
      var attributeBuilder =
          FieldSpec.builder(
              attribute.getActualType(),
              attribute.getName(),
              Modifier.PRIVATE);

      // Add javadoc
      var description = attribute.getDescription();
      if (description.isPresent()) {
        attributeBuilder.addJavadoc("$L", description.get());
      }

      // Add annotations
      for (var annotation : attribute.getAnnotations()) {
        var annotationBuilder = AnnotationSpec.builder(annotation.getAnnotation());

        // Add all annotation parameters
        for (var parameter : annotation.getParameters().entrySet()) {
          var parameterValue = parameter.getValue();

          // Special handling for arrays
          if (parameterValue.getClass().isArray()) {
            // Only arrays of reference types are handled. A primitive array such as int[] fails
            // this cast with ClassCastException.
            var arrayValue = (Object[]) parameterValue;
            var formatString = getFormatString(arrayValue);
            // The array itself is passed as the varargs array, so each element becomes its own
            // format argument. Each one matches one placeholder of a format such as "{ $S, $S }".
            annotationBuilder.addMember(parameter.getKey(), formatString, arrayValue);
            continue;
          }

          // Handle other types
          var formatString = getFormatString(parameterValue);
          annotationBuilder.addMember(parameter.getKey(), formatString, parameterValue);
        }

        // Add annotation
        attributeBuilder.addAnnotation(annotationBuilder.build());
      }

      // Add field to class builder
      classBuilder.addField(attributeBuilder.build());
    }

    log.exit();
  }

  /**
   * Generates all accessors for all attributes. Depending on the configuration, this may include
   * setter, adder and/or getter.
   *
   * @param classBuilder    the partially generated class builder
   * @param classData the metadata of the class
   * @throws GeneratorException if a generator related error is encountered
   */
  private void addAccessors(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry();

    // Generate accessors for each attribute
    for (IClassAttribute attribute : classData.getAttributes()) {
      log.debug(
          "Using accessor generation mode {} for attribute {}",
          attribute.getAccessorGenerationMode(),
          attribute.getName());

      // The mode fixes which accessors exist. addChild, makeProperty, removeChild, setProperty and
      // hasExtension call these methods by name and assume the set emitted here.
      switch (attribute.getAccessorGenerationMode()) {
        case MULTI_TYPE_NON_REPEATING -> {
          addGettersForMultiType(classBuilder, attribute);
          addCheckerForSingle(classBuilder, attribute, "");
          addCheckersForMultiTypes(classBuilder, attribute);
          addSettersForGenericTypeWithCheck(classBuilder, classData, attribute);
          // The generic setter and the per-type overloads share the name set<Name> and differ only
          // in parameter type. Every mapped model type must therefore differ from the attribute
          // type and from the others, or the generated class has duplicate methods.
          addSettersForMultiTypes(classBuilder, classData, attribute);
        }
        case MULTI_TYPE_REPEATING -> {
          addAddersForNewMultiType(classBuilder, attribute);
          addAddersForRepeatingMultiType(classBuilder, classData, attribute);
          addGetterForRepeatingElement(classBuilder, attribute);
          addCheckerForRepeating(classBuilder, attribute);
          addSetterForElement(classBuilder, classData, attribute, "");
        }
        case SINGLE_TYPE_NON_REPEATING_ELEMENT -> {
          addGetterForSingleElementType(classBuilder, attribute);
          addCheckerForSingle(classBuilder, attribute, "");
          addSetterForElement(classBuilder, classData, attribute, "");
        }
        case SINGLE_TYPE_NON_REPEATING_PRIMITIVE -> {
          addGetterForSinglePrimitiveType(classBuilder, attribute);
          // For primitive attributes, get<Name> returns the raw value and get<Name>Element returns
          // the wrapper. makeProperty calls the Element variant.
          addGetterForSingleElementType(classBuilder, attribute);
          addCheckerForSingle(classBuilder, attribute, "");
          addCheckerForSingle(classBuilder, attribute, "Element");
          // set<Name>Element replaces the wrapper. set<Name>, added next, writes the value into
          // the existing wrapper and creates it first if needed.
          addSetterForElement(classBuilder, classData, attribute, "Element");
          addSetterForSinglePrimitiveType(classBuilder, classData, attribute);
        }
        case SINGLE_TYPE_REPEATING_ELEMENT -> {
          addAdderForNewSingleType(classBuilder, attribute);
          addAdderForExistingSingleElementType(classBuilder, classData, attribute);
          addGetterForRepeatingElement(classBuilder, attribute);
          addGetterForRepeatingElementFirst(classBuilder, attribute);
          addCheckerForRepeating(classBuilder, attribute);
          addSetterForElement(classBuilder, classData, attribute, "");
        }
        case SINGLE_TYPE_REPEATING_PRIMITIVE -> {
          addAdderForNewSingleType(classBuilder, attribute);
          addAdderForExistingSinglePrimitiveType(classBuilder, classData, attribute);
          addGetterForRepeatingElement(classBuilder, attribute);
          addGetterForRepeatingElementFirst(classBuilder, attribute);
          addCheckerForRepeating(classBuilder, attribute);
          addSetterForElement(classBuilder, classData, attribute, "");
        }
      }
    }

    log.exit();
  }

  /**
   * Adds an adder to create a new embedded class for an attribute of the type <code>0..*</code>.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Details addDetails() {
   *   Details t = new Details();
   *   if (this.detail == null)
   *     this.detail = new ArrayList&lt;&gt;();
   *   this.detail.add(t);
   *   return t;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addAdderForNewSingleType(TypeSpec.Builder classBuilder, IClassAttribute attribute) {
    log.entry(attribute);
    var methodName = getAdderForNewSingleTypeName(attribute);

    log.debug("Generating method {}", methodName);
    // The list is created only when the field is null, so existing entries are kept and the new
    // one is appended last.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(attribute.getAttributeType())
            .addJavadoc(
                "Creates a new $1L entry and adds it to the list of existing entries.\n"
                    + "This method will create a new list if necessary.\n"
                    + "@return the newly created $1L entry\n",
                attribute.getElementId())
            .addStatement("$1T t = new $1T()", attribute.getAttributeType())
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .addStatement("this.$N = new $T()", attribute.getName(), attribute.getCreationType())
            .endControlFlow()
            .addStatement("this.$N.add(t)", attribute.getName())
            .addStatement("return t")
            .build());

    log.exit();
  }

  /**
   * Determines the method name for an adder for a new entry of the type <code>0..*</code>.
   *
   * @param attribute the attribute metadata
   * @return the method name
   */
  private String getAdderForNewSingleTypeName(IClassAttribute attribute) {
    // Primitive attributes get the Element suffix, which matches get<Name>Element;
    // add<Name>(value) is the separate adder taking the raw value. For attribute display this
    // gives addDisplayElement().
    return attribute.getPrimitiveType().isPresent()
        ? getMethodName("add", attribute, "Element")
        : getMethodName("add", attribute);
  }

  /**
   * Add adders to create a new embedded classes for a multi type attribute of the type <code>0..
   * *</code>. This creates an adder for every possible type.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Condition addEvidenceEvidence() {
   *   Condition t = new Condition();
   *   if (this.evidence == null)
   *     this.evidence = new ArrayList&lt;&gt;();
   *   this.evidence.add(t);
   *   return t;
   * }
   *
   * public Observation addEvidenceDetail() {
   *   Observation t = new Observation();
   *   if (this.evidence == null)
   *     this.evidence = new ArrayList&lt;&gt;();
   *   this.evidence.add(t);
   *   return t;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addAddersForNewMultiType(TypeSpec.Builder classBuilder, IClassAttribute attribute)
      throws GeneratorException {
    log.entry(attribute);

    for (var modelType : attribute.getModelTypes()) {
      var mappedModelType = getMappedModelType(modelType);
      var methodName = getAdderForNewMultiTypeName(attribute, modelType);

      log.debug("Generating method {}", methodName);
      classBuilder.addMethod(
          MethodSpec.methodBuilder(methodName)
              .addModifiers(Modifier.PUBLIC)
              .returns(attribute.getAttributeType())
              .addJavadoc(
                  "Creates a new $1L entry of type $2T and adds it to the list of existing entries.\n"
                      + "This method will create a new list if necessary.\n"
                      + "@return the newly created $1L entry of type $2T\n",
                  attribute.getElementId(),
                  mappedModelType)
              .addStatement("$1T t = new $1T()", mappedModelType)
              .beginControlFlow("if (this.$N == null)", attribute.getName())
              .addStatement(
                  "this.$N = new $T()", attribute.getName(), attribute.getCreationType())
              .endControlFlow()
              .addStatement("this.$N.add(t)", attribute.getName())
              .addStatement("return t")
              .build());
    }

    log.exit();
  }

  /**
   * Determines the method name for an adder for a new entry of with a polymorphic type.
   *
   * @param attribute the attribute metadata
   * @param modelType the model type the adder creates
   * @return the method name
   */
  private String getAdderForNewMultiTypeName(IClassAttribute attribute, IMappedType modelType)
      throws GeneratorException {
    // A multi-type adder name needs the type code, so a model type without one aborts generation.
    var typeCode =
        modelType
            .getTypeCode()
            .orElseThrow(
                () ->
                    new GeneratorException(
                        String.format(
                            "Attribute %s has a model type %s without a type code. This is currently not supported",
                            attribute.getName(), modelType.getType().toString())));

    return getMethodName("add", attribute, typeCode);
  }

  /**
   * Adds an adder to add an existing entry to the list of entries of a <code>0..*</code> element
   * that represents a primitive type.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public SubstanceReferenceInformation addProperty(Boolean value) {
   *   BooleanType t = new BooleanType();
   *   t.setValue(value);
   *   if (this.property == null)
   *     this.property = new ArrayList&lt;&gt;();
   *   this.property.add(t);
   *   return this;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   */
  private void addAdderForExistingSinglePrimitiveType(
      TypeSpec.Builder classBuilder, IClassData classData, IClassAttribute attribute) {
    log.entry(attribute);
    var methodName = getMethodName("add", attribute);

    log.debug("Generating method {}", methodName);
    // The raw value is wrapped in a new instance before it is appended. A null value still appends
    // a wrapper.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(classData.getClassName())
            .addJavadoc(
                "Adds an existing $1L entry to the list of existing entries.\n"
                    + "This method will create a new list if necessary.\n"
                    + "@param value the existing value to add to the element $1L\n"
                    + "@return the parent $2T object to allow for method chaining\n",
                attribute.getElementId(),
                classData.getClassName())
            .addParameter(attribute.getPrimitiveType().orElseThrow(), "value")
            .addStatement("$1T t = new $1T()", attribute.getAttributeType())
            .addStatement("t.setValue(value)")
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .addStatement(
                "this.$N = new $T()", attribute.getName(), attribute.getCreationType())
            .endControlFlow()
            .addStatement("this.$N.add(t)", attribute.getName())
            .addStatement("return this")
            .build());

    log.exit();
  }

  /**
   * Adds an adder to add an existing entry to the list of entries of a <code>0..*</code> element
   * that no not represent a primitive type.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public SubstanceReferenceInformation addTarget(Reference value) {
   *   if (value == null)
   *     return this;
   *   if (this.target == null)
   *     this.target = new ArrayList&lt;&gt;();
   *   this.target.add(value);
   *
   *   return this;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   */
  private void addAdderForExistingSingleElementType(
      TypeSpec.Builder classBuilder, IClassData classData, IClassAttribute attribute) {
    log.entry(attribute);
    var methodName = getMethodName("add", attribute);

    log.debug("Generating method {}", methodName);
    // A null value is ignored, and the parent is returned without creating the list.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(classData.getClassName())
            .addParameter(attribute.getAttributeType(), "value")
            .addJavadoc(
                "Adds an existing $1L entry to the list of existing entries.\n"
                    + "This method will create a new list if necessary.\n"
                    + "@param value the existing value to add to the element $1L\n"
                    + "@return the parent $2T object to allow for method chaining\n",
                attribute.getElementId(),
                classData.getClassName())
            .beginControlFlow("if (value == null)")
            .addStatement("return this")
            .endControlFlow()
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .addStatement(
                "this.$N = new $T()", attribute.getName(), attribute.getCreationType())
            .endControlFlow()
            .addStatement("this.$N.add(value)", attribute.getName())
            .addStatement("return this")
            .build());

    log.exit();
  }

  /**
   * Adds adders to add an existing entry of a specific type to the list of entries of a <code>0..*
   * </code> element with a polymorphic type.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public SubstanceReferenceInformation addProtein(SubstanceNucleicAcid value) {
   *   if (value == null)
   *     return this;
   *   if (this.protein == null)
   *     this.protein = new ArrayList&lt;&gt;();
   *   this.protein.add(value);
   *
   *   return this;
   * }
   *
   * public SubstanceReferenceInformation addProtein(SubstanceProtein value) {
   *   if (value == null)
   *     return this;
   *   if (this.protein == null)
   *     this.protein = new ArrayList&lt;&gt;();
   *   this.protein.add(value);
   *
   *   return this;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   */
  private void addAddersForRepeatingMultiType(
      TypeSpec.Builder classBuilder, IClassData classData, IClassAttribute attribute)
      throws GeneratorException {
    log.entry(attribute);

    for (var modelType : attribute.getModelTypes()) {

      // Get the model type
      var mappedType = getMappedModelType(modelType);
      // The javadoc uses simpleName(), so only plain class names are accepted. A parameterized or
      // array type aborts generation.
      if (!(mappedType instanceof ClassName)) {
        throw new GeneratorException("Model type must refer to a class");
      }
      var modelClass = (ClassName) mappedType;

      // All these adders share the name add<Name> and differ only in the parameter class. Two
      // model types mapping to the same class would yield duplicate methods.
      var methodName = getMethodName("add", attribute);

      log.debug("Generating method {}", methodName);
      classBuilder.addMethod(
          MethodSpec.methodBuilder(methodName)
              .addModifiers(Modifier.PUBLIC)
              .returns(classData.getClassName())
              .addParameter(modelClass, "value")
              .addJavadoc(
                  "Adds an existing $1L entry of type $2L to the list of existing entries.\n"
                      + "This method will create a new list if necessary.\n"
                      + "@param value the existing $2L value to add to the element $1L\n"
                      + "@return the parent $3T object to allow for method chaining\n",
                  attribute.getElementId(),
                  modelClass.simpleName(),
                  classData.getClassName())
              .beginControlFlow("if (value == null)")
              .addStatement("return this")
              .endControlFlow()
              .beginControlFlow("if (this.$N == null)", attribute.getName())
              .addStatement(
                  "this.$N = new $T()", attribute.getName(), attribute.getCreationType())
              .endControlFlow()
              .addStatement("this.$N.add(value)", attribute.getName())
              .addStatement("return this")
              .build());
    }

    log.exit();
  }

  /**
   * Adds a getter for a <code>0..1</code> attribute that represents a primitive type and returns
   * the primitive value of the element.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public HumanName.NameUse getUse() {
   *   return this.use == null || this.use.isEmpty() ? null : this.use.getValue();
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addGetterForSinglePrimitiveType(
      TypeSpec.Builder classBuilder, IClassAttribute attribute) {
    log.entry(attribute);

    var methodName = getGetterForGenericMultiTypeName(attribute);

    log.debug("Generating method {}", methodName);
    // The attribute must have a primitive type; when it is absent, orElseThrow raises
    // NoSuchElementException. An empty wrapper reads as null, so a Java primitive is returned boxed.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(attribute.getPrimitiveType().orElseThrow().box())
            .addJavadoc(
                "Retrieves the value of the element $1L.\n"
                    + "This method will return <code>null</code> if the element is empty.\n"
                    + "@return the value of the element $1L\n",
                attribute.getElementId())
            .addStatement(
                "return this.$1N == null || this.$1N.isEmpty() ? null : this.$1N.getValue()",
                attribute.getName())
            .build());

    log.exit();
  }

  /**
   * Adds a getter that created an entry for a <code>0..1</code> attribute that represents either a
   * single simple type or an embedded type and returns the entry of the element.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Period getPeriod() throws FHIRException {
   *   if (this.period == null) {
   *     if (Configuration.errorOnAutoCreate())
   *       throw new FHIRException("Unable to auto-create element period");
   *     else if (Configuration.doAutoCreate())
   *       this.period = new Period();
   *   }
   *   return this.period;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addGetterForSingleElementType(
      TypeSpec.Builder classBuilder, IClassAttribute attribute) {
    log.entry(attribute);

    // Determine configuration class
    var configurationClass = getFrameworkTypeLocator().getConfigurationType();

    var methodName = getGetterForSingleElementTypeName(attribute);

    log.debug("Generating method {}", methodName);
    // In the generated getter, errorOnAutoCreate is checked before doAutoCreate. If neither is
    // set, an unset field is returned as null.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(attribute.getAttributeType())
            .addException(FHIRException.class)
            .addJavadoc(
                "Retrieves the value of the element $1L.\n"
                    + "This method will automatically create an entry or raise an error according to the\n"
                    + "settings provided by $2T.\n"
                    + "@return the value of the element $1L\n"
                    + "@throws $3T if the element $1L is not yet initialized and auto-creation is disabled.\n",
                attribute.getElementId(),
                configurationClass,
                ClassName.get(FHIRException.class))
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .beginControlFlow("if ($T.errorOnAutoCreate())", configurationClass)
            .addStatement(
                "throw new $T($S)",
                ClassName.get(FHIRException.class),
                String.format("Unable to auto-create element %s", attribute.getElementId()))
            .nextControlFlow("else if ($T.doAutoCreate())", configurationClass)
            .addStatement(
                "this.$N = new $T()", attribute.getName(), attribute.getAttributeType())
            .endControlFlow()
            .endControlFlow()
            .addStatement("return this.$N", attribute.getName())
            .build());

    log.exit();
  }

  /**
   * Determines the method name for getting a single entry of the type <code>0..1</code> of a single
   * element or primitive type.
   *
   * @param attribute the attribute metadata
   * @return the method name
   */
  private String getGetterForSingleElementTypeName(IClassAttribute attribute) {
    log.entry(attribute);

    // Primitive attributes expose the wrapper as get<Name>Element, because get<Name> returns the
    // raw value.
    return log.exit(
        attribute.getPrimitiveType().isPresent()
            ? getMethodName("get", attribute, "Element")
            : getGetterForGenericMultiTypeName(attribute));
  }

  /**
   * Adds a getter that returns all existing entries for the field represented by the attribute
   * metadata. If necessary, an empty list will be created.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public List&lt;Coding&gt; getClass_() {
   *   if (this.class_ == null)
   *     this.class_ = new ArrayList&lt;&gt;();
   *   return this.class_;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addGetterForRepeatingElement(
      TypeSpec.Builder classBuilder, IClassAttribute attribute) {
    log.entry(attribute);
    var methodName = getGetterForGenericMultiTypeName(attribute);

    log.debug("Generating method {}", methodName);
    // The list is created on demand, so the generated getter never returns null.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(attribute.getActualType())
            .addJavadoc(
                "Retrieves the list of entries of the element $1L.\n"
                    + "This method will create a new empty list if necessary.\n"
                    + "@return the list of entries of the element $1L\n",
                attribute.getElementId())
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .addStatement("this.$N = new $T()", attribute.getName(), attribute.getCreationType())
            .endControlFlow()
            .addStatement("return this.$N", attribute.getName())
            .build());

    log.exit();
  }

  /**
   * Adds a getter that returns the first entry in the list of entries. If the list is empty, a
   * new entry is created and added first.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Coding getClass_FirstRep() {
   *   if (this.getClass_().isEmpty())
   *     addClass_();
   *   return getClass_().get(0);
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addGetterForRepeatingElementFirst(
      TypeSpec.Builder classBuilder, IClassAttribute attribute) {
    log.entry(attribute);
    var listGetterName = getGetterForGenericMultiTypeName(attribute);
    // This must resolve to the same name that getAdderForNewSingleTypeName produces, since the
    // generated FirstRep getter calls that adder.
    var listAdderName =
        attribute.getPrimitiveType().isPresent()
            ? getMethodName("add", attribute, "Element")
            : getMethodName("add", attribute);
    var methodName = getMethodName("get", attribute, "FirstRep");

    log.debug("Generating method {}", methodName);
    // The FirstRep getter goes through the list getter and the adder. On an empty list it creates
    // both the list and a first entry.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(attribute.getAttributeType())
            .addJavadoc(
                "Retrieves the first entry in the list of entries of the element $1L.\n"
                    + "This method will create a new list if necessary and will also create\n"
                    + "a new $1L element if the list is empty.\n"
                    + "@return the first entry in the list of $1L entries\n",
                attribute.getElementId())
            .beginControlFlow("if (this.$N().isEmpty())", listGetterName)
            .addStatement("$N()", listAdderName)
            .endControlFlow()
            .addStatement("return $N().get(0)", listGetterName)
            .build());

    log.exit();
  }

  /**
   * Adds getters that enable direct access of the value for all embedded types.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Type getValue() {
   *   return this.value;
   * }
   *
   * public PositiveIntType getValuePositiveIntType() throws FHIRException {
   *   if (this.value == null)
   *     this.value = new PositiveIntType();
   *   if (!(this.value instanceof PositiveIntType))
   *     throw new FHIRException(String.format("Type mismatch: The type PositiveIntType was expected, but %s was encountered", this.value.getClass().getName()));
   *   return (PositiveIntType) this.value;
   * }
   *
   * public Quantity getValueQuantity() throws FHIRException {
   *   if (this.value == null)
   *     this.value = new Quantity();
   *   if (!(this.value instanceof Quantity))
   *     throw new FHIRException(String.format("Type mismatch: The type Quantity was expected, but %s was encountered", this.value.getClass().getName()));
   *   return (Quantity) this.value;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addGettersForMultiType(TypeSpec.Builder classBuilder, IClassAttribute attribute)
      throws GeneratorException {
    log.entry(attribute);

    // Generate the method that simply returns the entry (without casting)
    var methodName = getGetterForGenericMultiTypeName(attribute);
    log.debug("Generating method {}", methodName);
    // The untyped getter returns the field as the framework's generic type, without creating or
    // checking anything.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(frameworkTypeLocator.getGenericType())
            .addJavadoc("@return the value of the field $L", attribute.getElementId())
            .addStatement("return this.$N", attribute.getName())
            .build());

    for (var modelType : attribute.getModelTypes()) {
      // Get the model type
      var mappedType = getMappedModelType(modelType);
      // The method name is built from simpleName(); attribute value with class Quantity gives
      // getValueQuantity. Types that are not plain classes abort generation.
      if (!(mappedType instanceof ClassName)) {
        throw new GeneratorException("Model type must refer to a class");
      }
      var modelClass = (ClassName) mappedType;

      var typedMethodName = getMethodName("get", attribute, modelClass.simpleName());
      log.debug("Generating method {}", typedMethodName);
      // When the field is null, the generated typed getter first creates an instance of the
      // requested type, so the instanceof check that follows succeeds. A field holding another
      // type is not replaced; it raises FHIRException. In the message format, %% survives this
      // format call as %s, so the expected type is fixed now and the actual class is filled in at
      // run time. For Quantity the literal becomes "Type mismatch: The type Quantity was expected,
      // but %s was encountered".
      var typedMethodBuilder =
          MethodSpec.methodBuilder(typedMethodName)
              .addModifiers(Modifier.PUBLIC)
              .returns(modelClass)
              .addException(FHIRException.class)
              .addJavadoc(
                  "Retrieves the value of the element $1L as type $2T.\n"
                      + "This method will create a instance of $2T if necessary.\n"
                      + "@return the value of the field $1L as a $2T\n"
                      + "@throws $3T if the element $1L already contains an instance of a different type\n",
                  attribute.getElementId(),
                  modelClass,
                  ClassName.get(FHIRException.class));

      // If there is no existing entry, we can simply create it
      typedMethodBuilder
          .beginControlFlow("if (this.$N == null)", attribute.getName())
          .addStatement("this.$N = new $T()", attribute.getName(), mappedType)
          .endControlFlow();

      // If the existing entry is of a wrong type, raise an error
      typedMethodBuilder
          .beginControlFlow("if (!(this.$N instanceof $T))", attribute.getName(), mappedType)
          .addStatement(
              "throw new $T(String.format($S, this.$N.getClass().getName()))",
              ClassName.get(FHIRException.class),
              String.format(
                  "Type mismatch: The type %s was expected, but %%s was encountered",
                  modelClass.simpleName()),
              attribute.getName())
          .endControlFlow();

      // Do the final casting
      classBuilder.addMethod(
          typedMethodBuilder
              .addStatement("return ($T) this.$N", mappedType, attribute.getName())
              .build());
    }

    log.exit();
  }

  /**
   * Determines the method name for getters for generic data types and types with multiple possible
   * entry types ({@code 0..1} and {@code 0..*}).
   *
   * @param attribute the attribute metadata
   * @return the method name
   */
  private String getGetterForGenericMultiTypeName(IClassAttribute attribute) {
    // This is the same name as getMethodName("get", attribute); the Element variant for primitives
    // comes from getGetterForSingleElementTypeName.
    return getMethodName("get", attribute);
  }

  /**
   * Adds a checker that checks whether an attribute with an element type of <code>0..1</code> has a
   * non-empty value.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public boolean hasType() {
   *   return this.type != null && !this.type.isEmpty();
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   * @param suffix       the suffix of the actual checker method name
   */
  private void addCheckerForSingle(
      TypeSpec.Builder classBuilder, IClassAttribute attribute, String suffix) {
    log.entry(attribute);
    var methodName = getMethodName("has", attribute, suffix);

    log.debug("Generating method {}", methodName);
    // An element that is present but empty counts as absent.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addJavadoc(
                "Determines whether the element $1L is present and contains a value.\n"
                    + "@return <code>true</code> if the element $1L is present and contains a value\n",
                attribute.getElementId())
            .addStatement("return this.$1N != null && !this.$1N.isEmpty()", attribute.getName())
            .build());

    log.exit();
  }

  /**
   * Adds a checker that checks whether an attribute with an element type of <code>0..*</code> has a
   * non-empty value. Empty items are ingored.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public boolean hasDisplay() {
   *   if (this.display == null)
   *     return false;
   *   for (var item : this.display)
   *     if (!item.isEmpty())
   *       return true;
   *   return false;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addCheckerForRepeating(TypeSpec.Builder classBuilder, IClassAttribute attribute) {
    log.entry(attribute);
    var methodName = getMethodName("has", attribute);

    log.debug("Generating method {}", methodName);
    // A list holding only empty items reports false; a single non-empty item is enough for true.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addJavadoc(
                "Determines whether the element $1L is present and contains at least one value.\n"
                    + "This method will return <code>false</code> if the list only contains empty items.\n"
                    + "@return <code>true</code> if the element $1L is present and contains a value\n",
                attribute.getElementId())
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .addStatement("return false")
            .endControlFlow()
            .beginControlFlow("for (var item : this.$N)", attribute.getName())
            .beginControlFlow("if (!item.isEmpty())")
            .addStatement("return true")
            .endControlFlow()
            .endControlFlow()
            .addStatement("return false")
            .build());

    log.exit();
  }

  /**
   * Adds checkers for all entry types of a multi-type attribute with an element type of
   * <code>0..1</code> that cheks whether the attribute exists for every possible type.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public boolean hasValuePositiveIntType() {
   *   return this.value instanceof PositiveIntType;
   * }
   *
   * public boolean hasValueDateTimeType() {
   *   return this.value instanceof DateTimeType;
   * }
   *
   * public boolean hasValueQuantity() {
   *   return this.value instanceof Quantity;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param attribute    the attribute metadata
   */
  private void addCheckersForMultiTypes(TypeSpec.Builder classBuilder, IClassAttribute attribute)
      throws GeneratorException {
    log.entry(attribute);

    for (var modelType : attribute.getModelTypes()) {
      // Get the model type
      var mappedType = getMappedModelType(modelType);
      if (!(mappedType instanceof ClassName)) {
        throw new GeneratorException("Model type must refer to a class");
      }
      var modelClass = (ClassName) mappedType;

      // has<Name><Type> tests instanceof only, so a null field yields false and an empty instance
      // of the type yields true.
      var methodName = getMethodName("has", attribute, modelClass.simpleName());
      log.debug("Generating method {}", methodName);
      classBuilder.addMethod(
          MethodSpec.methodBuilder(methodName)
              .addModifiers(Modifier.PUBLIC)
              .returns(TypeName.BOOLEAN)
              .addJavadoc(
                  "Determines whether the element $1L is present and of type $2T.\n"
                      + "Note that this method will return <code>true</code> even if the actual\n"
                      + "value is empty; this is in accordance with the behaviour of the HAPI\n"
                      + "implementations.\n"
                      + "@return <code>true</code> if the element $1L is present and of type $2T\n",
                  attribute.getElementId(),
                  modelClass)
              .addStatement(
                  "return this.$1N instanceof $2T", attribute.getName(), modelClass)
              .build());
    }

    log.exit();
  }

  /**
   * Adds a setter that changes the value of the field represented by the attribute metadata.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Definition setDefinition(List&lt;UriType&gt; value) {
   *   this.definition = value;
   *   return this;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   * @param nameSuffix          the suffix of the final method name
   */
  private void addSetterForElement(
      TypeSpec.Builder classBuilder,
      IClassData classData,
      IClassAttribute attribute,
      String nameSuffix) {
    log.entry(attribute);
    var methodName = getMethodName("set", attribute, nameSuffix);

    log.debug("Generating method {}", methodName);
    // The argument is stored unchanged, null included. For repeating attributes this replaces the
    // whole list.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(classData.getClassName())
            .addParameter(attribute.getActualType(), "value")
            .addJavadoc(
                "Changes the value of the element $1L.\n"
                    + "@param value the new value of the element $1L\n"
                    + "@return the parent $2T object to allow for method chaining\n",
                attribute.getElementId(),
                classData.getClassName())
            .addStatement("this.$N = value", attribute.getName())
            .addStatement("return this")
            .build());

    log.exit();
  }

  /**
   * Adds a setter that changes the primitive value of the field represented by the attribute
   * metadata and already creates the primitive entry that wraps the new value.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public DateType setValue(Date value) {
   *   if (this.value == null)
   *     this.value = new DateType();
   *   this.value.setValue(value);
   *   return this;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   */
  private void addSetterForSinglePrimitiveType(
      TypeSpec.Builder classBuilder, IClassData classData, IClassAttribute attribute) {
    log.entry(attribute);
    var methodName = getMethodName("set", attribute);

    log.debug("Generating method {}", methodName);
    // The wrapper is created only when the field is null; later calls reuse it and only replace
    // its value.
    classBuilder.addMethod(
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(classData.getClassName())
            .addParameter(attribute.getPrimitiveType().orElseThrow(), "value")
            .addJavadoc(
                "Changes the value of the element $1L.\n"
                    + "This method will create a new $2T instance if required and transfer the value.\n"
                    + "@param value the new value of the element $1L\n"
                    + "@return the parent $3T object to allow for method chaining\n",
                attribute.getElementId(),
                attribute.getAttributeType(),
                classData.getClassName())
            .beginControlFlow("if (this.$N == null)", attribute.getName())
            .addStatement(
                "this.$N = new $T()", attribute.getName(), attribute.getAttributeType())
            .endControlFlow()
            .addStatement("this.$N.setValue(value)", attribute.getName())
            .addStatement("return this")
            .build());

    log.exit();
  }

  /**
   * Adds a setters that change the primitive value of the field represented by the attribute
   * metadata for all possible types that the attribute can have.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public Element setValue(PositiveIntType value) {
   *   this.value = value;
   *   return this;
   * }
   *
   * public Element setValue(DateTimeType value) {
   *   this.value = value;
   *   return this;
   * }
   *
   * public Element setValue(Quantity value) {
   *   this.value = value;
   *   return this;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   */
  private void addSettersForMultiTypes(
      TypeSpec.Builder classBuilder, IClassData classData, IClassAttribute attribute)
      throws GeneratorException {
    log.entry(attribute);

    for (var modelType : attribute.getModelTypes()) {
      // Get the model type
      var mappedType = getMappedModelType(modelType);
      // Every model type gets the same method name. The compiler picks the overload from the
      // static type of the argument.
      var methodName = getMethodName("set", attribute);

      log.debug("Generating method {}", methodName);
      classBuilder.addMethod(
          MethodSpec.methodBuilder(methodName)
              .addModifiers(Modifier.PUBLIC)
              .returns(classData.getClassName())
              .addParameter(mappedType, "value")
              .addJavadoc(
                  "Changes the value of the element $1L.\n"
                      + "@param value the new value of the element $1L of type $2T\n"
                      + "@return the parent $3T object to allow for method chaining\n",
                  attribute.getElementId(),
                  mappedType,
                  classData.getClassName())
              .addStatement("this.$N = value", attribute.getName())
              .addStatement("return this")
              .build());
    }

    log.exit();
  }

  /**
   * Adds a setter that changes the value of the field represented by the attribute metadata. The
   * setter accepts the generic type and only allows values of the supported types.
   *
   * <p>Generated code example:
   *
   * <pre>
   * <code>
   * public BackboneElement setValue(Type value) throws FHIRException {
   *   if (value instanceof BooleanType) {
   *     this.value = value;
   *     return this;
   *   }
   *   if (value instanceof StringType) {
   *     this.value = value;
   *     return this;
   *   }
   *   throw new FHIRException(String.format("Unsupported type %s for element value",
   *       value.getClass().getName()));
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder        the class builder to add the method to
   * @param classData the data of the class the property is located in
   * @param attribute           the attribute metadata
   */
  private void addSettersForGenericTypeWithCheck(
      TypeSpec.Builder classBuilder, IClassData classData, IClassAttribute attribute)
      throws GeneratorException {
    log.entry(attribute);
    var methodName = getMethodName("set", attribute);

    log.debug("Generating method {}", methodName);
    // A throw is appended after the type checks below, so only values matching one of the model
    // types are stored. Its format keeps %%s as a runtime placeholder and fills in the element id
    // now. For element id foo, the generated literal is "Unsupported type %s for element foo".
    var setterBuilder =
        MethodSpec.methodBuilder(methodName)
            .addModifiers(Modifier.PUBLIC)
            .returns(classData.getClassName())
            .addParameter(attribute.getAttributeType(), "value")
            .addException(FHIRException.class)
            .addJavadoc(
                "Changes the value of the element $1L. This method accepts a generic parameter,\n"
                    + "but performs a check to only allow compatible types.\n"
                    + "@param value the new value of the element $1L\n"
                    + "@return the parent $2T object to allow for method chaining\n"
                    + "@throws $3T if the value is of an unsupported type\n",
                attribute.getElementId(),
                classData.getClassName(),
                ClassName.get(FHIRException.class));

    // Perform type check
    for (var modelType : attribute.getModelTypes()) {
      // Get the model type
      var mappedType = getMappedModelType(modelType);
      // The checks are emitted in model type order, and the first matching instanceof stores the
      // value and returns. A value of no listed type reaches the throw.
      setterBuilder
          .beginControlFlow("if (value instanceof $T)", mappedType)
          .addStatement("this.$N = value", attribute.getName())
          .addStatement("return this")
          .endControlFlow();
    }

    // Add setter
    classBuilder.addMethod(
        setterBuilder
            .addStatement(
                "throw new $1T(String.format($2S, value.getClass().getName()))",
                ClassName.get(FHIRException.class),
                String.format("Unsupported type %%s for element %s", attribute.getElementId()))
            .build());

    log.exit();
  }

  /**
   * Generates the method {@code addChild(String)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * public Base addChild(String name) throws FHIRException {
   *   if (name.equals("assertedDate"))
   *     return addAssertedDateElement();
   *   if (name.equals("asserter"))
   *     throw new FHIRException("Cannot call addChild on singleton property Condition.asserter");
   *   if (name.equals("class"))
   *     return addClass_();
   *   if (name.equals("claimResponse"))
   *     return addClaimResponse();
   *   return super.addChild(name);
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodAddChild(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    // Without attributes no addChild is generated, and the superclass's version is inherited
    // unchanged.
    if (attributes.isEmpty()) {
      // Do not generate the method of there are no attributes
      log.exit();
      return;
    }

    var baseType = getFrameworkTypeLocator().getBaseType();

    log.debug("Generating method addChild");
    var methodBuilder =
        MethodSpec.methodBuilder("addChild")
            .addModifiers(Modifier.PUBLIC)
            .returns(baseType)
            .addParameter(String.class, "name")
            .addException(FHIRException.class)
            .addJavadoc("@see $1T#addChild($2T)", baseType, String.class);

    for (IClassAttribute attribute : attributes) {

      // Multi-type attributes get one branch per model type, under typed names. Single-type
      // attributes get one branch, under the plain FHIR name.
      if (!attribute.isMultiType()) {
        // Add single type item branch
        // if (name.equals("patient"))
        //   return addPatient();
        // OR
        // if (name.equals("assertedDate"))
        //   return addAssertedDateElement();
        // OR for singleton properties
        // if (name.equals("active"))
        //   throw new FHIRException("Cannot call addChild on singleton property Condition.active");
        methodBuilder.beginControlFlow("if (name.equals($S))", attribute.getFhirName());

        // Only repeating attributes can have a child added. Singletons get a branch that throws in
        // the generated code instead of falling through to super.addChild.
        if (attribute.isRepeating()) {
          // Create new element
          methodBuilder.addStatement("return $N()", getAdderForNewSingleTypeName(attribute));
        } else {
          // Throw exception
          methodBuilder.addStatement(
              "throw new $T($S)",
              ClassName.get(FHIRException.class),
              String.format("Cannot call addChild on singleton property %s", attribute.getElementId())
          );
        }

        methodBuilder.endControlFlow();
      } else {
        // Add multi type item branches, one per possible type, e.g.
        // if (name.equals("valueDateTime"))
        //   return addValueDateTime();
        // OR for singleton properties
        // if (name.equals("valueDateTime"))
        //   throw new FHIRException("Cannot call addChild on singleton property Observation.value[x]");
        for (var modelType : attribute.getModelTypes()) {
          // A model type without a type code yields just the FHIR name. For a repeating attribute,
          // the adder name lookup below then throws GeneratorException, because that name needs
          // the code.
          var typedFhirName =
              attribute.getFhirName() + StringUtilities.toFirstUpper(modelType.getTypeCode().orElse(""));
          methodBuilder.beginControlFlow("if (name.equals($S))", typedFhirName);

          if (attribute.isRepeating()) {
            // Create new element
            methodBuilder.addStatement("return $N()", getAdderForNewMultiTypeName(attribute, modelType));
          } else {
            // Throw exception
            methodBuilder.addStatement(
                "throw new $T($S)",
                ClassName.get(FHIRException.class),
                String.format("Cannot call addChild on singleton property %s", attribute.getElementId())
            );
          }

          methodBuilder.endControlFlow();
        }
      }
    }

    // Fall back to the method from superclass
    classBuilder.addMethod(methodBuilder.addStatement("return super.addChild(name)").build());

    log.exit();
  }

  /**
   * Generates the methods {@code copy()} and {@code copyValues()}. These methods are necessary to
   * create deep copies of elements.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * public Condition copy() {
   *   var dst = new Condition();
   *   copyValues(dst);
   *   return dst;
   * }
   *
   * public void copyValues(Condition dst) {
   *   super.copyValues(dst);
   *   dst.asserter = asserter == null ? null : asserter.copy();
   *   dst.assertedDate = assertedDate == null ? null : assertedDate.copy();
   *   if (class_ != null) {
   *     dst.class_ = new ArrayList&lt;&gt;();
   *     for (var entry : class_)
   *       dst.class_.add(entry.copy());
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodCopy(TypeSpec.Builder classBuilder, IClassData classData) {
    log.entry(classBuilder, classData);

    // Method copy()
    if (!classData.isAbstractClass()) {
      // copy() instantiates the class itself, which an abstract class cannot do. copyValues is
      // still generated for abstract classes.
      log.debug("Generating method copy");
      classBuilder.addMethod(
          MethodSpec.methodBuilder("copy")
              .addModifiers(Modifier.PUBLIC)
              .returns(classData.getClassName())
              .addJavadoc("@see $T#copy()", classData.getSuperclassName())
              .addStatement("var dst = new $T()", classData.getClassName())
              .addStatement("copyValues(dst)")
              .addStatement("return dst")
              .build());
    }

    // Method copyValues()
    var attributes = classData.getAttributes();
    if (!attributes.isEmpty()) {
      log.debug("Generating method copyValues");
      // super.copyValues runs first, so inherited fields are copied before this class's own.
      var methodBuilder =
          MethodSpec.methodBuilder("copyValues")
              .addModifiers(Modifier.PUBLIC)
              .addParameter(classData.getClassName(), "dst")
              .addJavadoc("@see $1T#copyValues($1T)", classData.getSuperclassName())
              .addStatement("super.copyValues(dst)");

      // Single attributes are copied through copy(), or set to null in dst when the source is
      // null.
      for (IClassAttribute attribute : attributes) {
        // A repeating attribute gets a new list in dst, with each entry copied through copy().
        // When the source list is null, dst's field is left untouched.
        if (attribute.isRepeating()) {
          // Copy the list
          methodBuilder
              .beginControlFlow("if ($N != null)", attribute.getName())
              .addStatement(
                  "dst.$N = new $T()", attribute.getName(), attribute.getCreationType())
              .beginControlFlow("for (var entry : $N)", attribute.getName())
              .addStatement("dst.$N.add(entry.copy())", attribute.getName())
              .endControlFlow()
              .endControlFlow();
        } else {
          // Copy the single item
          methodBuilder.addStatement(
              "dst.$1N = $1N == null ? null : $1N.copy()", attribute.getName());
        }
      }

      classBuilder.addMethod(methodBuilder.build());
    }

    log.exit();
  }

  /**
   * Generates the method {@code equalsDeep(Base)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public boolean equalsDeep(Base other) {
   *   if (!super.equalsDeep(other))
   *     return false;
   *   if (!(other instanceof Condition castOther))
   *     return false;
   *   if (!compareDeep(this.asserter, castOther.asserter, true))
   *     return false;
   *   if (!compareDeep(this.class_, castOther.class_, true))
   *     return false;
   *   return true;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodEqualsDeep(TypeSpec.Builder classBuilder, IClassData classData) {
    log.entry(classBuilder, classData);

    // Only generate this method for classes with attributes
    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      log.exit();
      return;
    }

    log.debug("Generating method equalsDeep");
    // The superclass comparison runs first. A null or differently typed other fails the instanceof
    // pattern and yields false.
    var methodBuilder =
        MethodSpec.methodBuilder("equalsDeep")
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addParameter(getFrameworkTypeLocator().getBaseType(), "other")
            .addAnnotation(Override.class)
            .beginControlFlow("if (!super.equalsDeep(other))")
            .addStatement("return false")
            .endControlFlow()
            .beginControlFlow(
                "if (!(other instanceof $T castOther))", classData.getClassName())
            .addStatement("return false")
            .endControlFlow();

    // Compare all properties
    for (var attribute : attributes) {
      // compareDeep is applied to every attribute, lists and nested types included, in attribute
      // order; the first difference returns false.
      methodBuilder
          .beginControlFlow(
              "if (!compareDeep(this.$1N, castOther.$1N, true))", attribute.getName())
          .addStatement("return false")
          .endControlFlow();
    }

    // Value is equal, return true
    methodBuilder.addStatement("return true");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code equalsShallow(Base)}. Only the attributes derived from a primitive
   * type are compared.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public boolean equalsShallow(Base other) {
   *   if (!super.equalsShallow(other))
   *     return false;
   *   if (!(other instanceof Condition castOther))
   *     return false;
   *   if (!compareValues(this.verificationStatus, castOther.verificationStatus, true))
   *     return false;
   *   return true;
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodEqualsShallow(TypeSpec.Builder classBuilder, IClassData classData) {
    log.entry(classBuilder, classData);

    // Only generate this method for classes with attributes
    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      log.exit();
      return;
    }

    log.debug("Generating method equalsShallow");
    var methodBuilder =
        MethodSpec.methodBuilder("equalsShallow")
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addParameter(getFrameworkTypeLocator().getBaseType(), "other")
            .addAnnotation(Override.class)
            .beginControlFlow("if (!super.equalsShallow(other))")
            .addStatement("return false")
            .endControlFlow()
            .beginControlFlow(
                "if (!(other instanceof $T castOther))", classData.getClassName())
            .addStatement("return false")
            .endControlFlow();

    // Compare all properties
    attributes.stream()
        .filter(IClassAttribute::isDerivedFromPrimitiveType)
        .forEach(
            attribute -> {
              // Only primitive-derived attributes are compared. A class whose attributes include
              // no primitive ones still gets equalsShallow, which then relies on the superclass
              // and the type check alone.
              methodBuilder
                  .beginControlFlow(
                      "if (!compareValues(this.$1N, castOther.$1N, true))",
                      attribute.getName())
                  .addStatement("return false")
                  .endControlFlow();
            });

    // Value is equal, return true
    methodBuilder.addStatement("return true");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code fhirType()}. This method returns the name of the HL7 FHIR
   * StructureDefinition that the generated class is based on.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public String fhirType() {
   *   return "Condition";
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the top level class to generate
   */
  private void generateMethodFhirType(TypeSpec.Builder classBuilder, ITopLevelClass classData) {
    log.entry(classBuilder, classData);
    log.debug("Generating method fhirType");

    classBuilder.addMethod(
        MethodSpec.methodBuilder("fhirType")
            .addModifiers(Modifier.PUBLIC)
            .returns(ClassName.get(String.class))
            .addAnnotation(Override.class)
            .addStatement("return $S", classData.getStructureDefinitionName())
            .build());

    log.exit();
  }

  /**
   * Generates the method {@code isEmpty()}. This method performs a check on all class properties
   * and returns whether the object is empty.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public boolean isEmpty() {
   *   return super.isEmpty() && ElementUtil.isEmpty(asserter, assertedDate, class_, claimResponse);
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodIsEmpty(TypeSpec.Builder classBuilder, IClassData classData) {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are not attributes
      // Generating this method is not necessary
      log.exit();
      return;
    }

    // Generate the proper statement for all attributes
    var attributeFormatEntries = new String[attributes.size()];
    Arrays.fill(attributeFormatEntries, "$N");
    // There is one $N placeholder per attribute. With three attributes the statement reads "return
    // super.isEmpty() && $T.isEmpty($N, $N, $N)".
    var statement =
        String.format(
            "return super.isEmpty() && $T.isEmpty(%s)",
            String.join(", ", attributeFormatEntries));

    // Attributes
    var parameters =
        attributes.stream()
            .map(a -> (Object) a.getName())
            .collect(Collectors.toCollection(() -> new ArrayList<>()));

    // ElementUtil as the first format argument
    parameters.add(0, ClassName.get(ElementUtil.class));

    // Add method
    log.debug("Generating method isEmpty");
    // The arguments must line up with the placeholders: ElementUtil first for $T, then one name
    // per $N in attribute order. With attributes a, b and c they are [ElementUtil, a, b, c]. The
    // names were mapped to Object so that the ClassName could be inserted into the same list at
    // index 0.
    classBuilder.addMethod(
        MethodSpec.methodBuilder("isEmpty")
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addAnnotation(Override.class)
            .addStatement(statement, parameters.toArray())
            .build());

    log.exit();
  }

  /**
   * Generates the method {@code getNamedProperty(int, String, boolean)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public Property getNamedProperty(int hash, String name, boolean checkValid) {
   *   switch (hash) {
   *     case 3575610:
   *       // type
   *       return new Property("type", "code", "The kind of users that are expected to use the code system definition.", 1, 1, this.type);
   *     case -887328209:
   *       // system
   *       return new Property("system", "code", "A statement that defines a filter property on a code system.", 1, 1, this.system);
   *     default:
   *       return super.getNamedProperty(hash, name, checkValid);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodGetNamedProperty(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    // The switch-based methods below are skipped the same way when there are no attributes,
    // leaving the superclass implementations in place.
    if (attributes.isEmpty()) {
      // There are no attributes to be returned, generating this method is not necessary
      log.exit();
      return;
    }

    log.debug("Generating method getNamedProperty");
    var methodBuilder =
        MethodSpec.methodBuilder("getNamedProperty")
            .addModifiers(Modifier.PUBLIC)
            .returns(getFrameworkTypeLocator().getPropertyType())
            .addParameter(TypeName.INT, "hash")
            .addParameter(ClassName.get(String.class), "name")
            .addParameter(TypeName.BOOLEAN, "checkValid")
            .addAnnotation(Override.class)
            .beginControlFlow("switch(hash)");

    for (IClassAttribute attribute : attributes) {
      var modelTypes = attribute.getModelTypes();

      // A single-type attribute must have at least one model type; with an empty set,
      // iterator().next() throws NoSuchElementException. A model type without a type code aborts
      // with GeneratorException in the statement below.
      if (!attribute.isMultiType()) {
        // Branch for simple type
        var modelType = modelTypes.iterator().next();
        // Each case label is the String.hashCode() of the FHIR name, computed at generation time;
        // for example, "type" gives 3575610. Two names in one class with equal hashes would
        // produce duplicate case labels, which do not compile.
        methodBuilder
            .addCode("case $L:\n", attribute.getFhirName().hashCode())
            .addCode("$>// $N\n", attribute.getFhirName())
            .addStatement(
                "return new $T($S, $S, $S, $L, $L, this.$N)",
                getFrameworkTypeLocator().getPropertyType(),
                attribute.getFhirName(),
                modelType
                    .getTypeCode()
                    .orElseThrow(
                        () ->
                            new GeneratorException(
                                String.format(
                                    "Attribute %s has a model type %s without a type code. This is currently not supported",
                                    attribute.getName(), modelType.getType().toString()))),
                attribute.getDefinition().orElse(""),
                attribute.getMin(),
                attribute.getMax(),
                attribute.getName())
            .addCode("$<");
      } else {
        // Branch for multi type
        var propertyNames = Lists.newArrayList(attribute.getFhirName(), attribute.getFhirName() + "[x]");
        // A multi-type attribute answers to its bare name, to the name with "[x]", and to one
        // typed name per type code. For example: "value", "value[x]" and "valueQuantity". Model
        // types without a type code add no typed name.
        modelTypes.stream()
            .map(mt -> mt.getTypeCode())
            .filter(Optional::isPresent)
            .map(tc -> attribute.getFhirName() + StringUtilities.toFirstUpper(tc.get()))
            .forEach(propertyNames::add);

        // All name variants report the same type list joined with "|", such as
        // "dateTime|Quantity". It is taken from the property types, not from the model types.
        var typeCodes = String.join("|", attribute.getPropertyTypes().stream().toList());

        // Each name variant gets its own case, returning a Property that carries that variant as
        // its name.
        for(var propertyName: propertyNames) {
          methodBuilder
              .addCode("case $L:\n", propertyName.hashCode())
              .addCode("$>// $N\n", propertyName)
              .addStatement(
                  "return new $T($S, $S, $S, $L, $L, this.$N)",
                  getFrameworkTypeLocator().getPropertyType(),
                  propertyName,
                  typeCodes,
                  attribute.getDefinition().orElse(""),
                  attribute.getMin(),
                  attribute.getMax(),
                  attribute.getName())
              .addCode("$<");
        }
      }
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>return super.getNamedProperty(hash, name, checkValid)")
        .addCode("$<")
        .endControlFlow();

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code getProperty(int, String, boolean)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public Base[] getProperty(int hash, String name, boolean checkValid) throws FHIRException {
   *   switch (hash) {
   *     case -1540873516:
   *       // constraint
   *       return this.constraint == null ? new Base[0] : this.constraint.toArray(new Base[this.constraint.size()]);
   *     case 3208676:
   *       // id
   *       return this.id == null ? new Base[0] : new Base[] { this.id };
   *     default:
   *       return super.getProperty(hash, name, checkValid);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodGetProperty(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be returned, generating this method is not necessary
      log.exit();
      return;
    }

    log.debug("Generating method getProperty");
    var methodBuilder =
        MethodSpec.methodBuilder("getProperty")
            .addModifiers(Modifier.PUBLIC)
            .returns(ArrayTypeName.of(getFrameworkTypeLocator().getBaseType()))
            .addParameter(TypeName.INT, "hash")
            .addParameter(ClassName.get(String.class), "name")
            .addParameter(TypeName.BOOLEAN, "checkValid")
            .addException(ClassName.get(FHIRException.class))
            .addAnnotation(Override.class)
            .beginControlFlow("switch(hash)");

    for (IClassAttribute attribute : attributes) {
      // Only the plain FHIR name gets a case here, its hash computed at generation time.
      methodBuilder
          .addCode("case $L:\n", attribute.getFhirName().hashCode())
          .addCode("$>// $N\n", attribute.getFhirName());

      // Repeating values are copied into a new array, and a null list yields an empty array.
      // Singletons become a one-element array, or an empty one when null.
      if (attribute.isRepeating()) {
        methodBuilder.addStatement(
            "return this.$1N == null ? new $2T[0] : this.$1N.toArray(new $2T[this.$1N.size()])",
            attribute.getName(),
            getFrameworkTypeLocator().getBaseType());
      } else {
        methodBuilder.addStatement(
            "return this.$1N == null ? new $2T[0] : new $2T[] { this.$1N } ",
            attribute.getName(),
            getFrameworkTypeLocator().getBaseType());
      }

      // This closes the indent opened by $> in the comment line. Every case must balance it, or
      // the following labels end up one level deeper.
      methodBuilder.addCode("$<");
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>return super.getProperty(hash, name, checkValid)")
        .addCode("$<")
        .endControlFlow();

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code getTypesForProperty(int, String)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public String[] getTypesForProperty(int hash, String name) throws FHIRException {
   *   switch (hash) {
   *     case -830829796:
   *       // authoritative
   *       return new String[] { "boolean" };
   *     case 111972721:
   *       // value
   *       return new String[] { "dateTime", "Age", "Period" };
   *     default:
   *       return super.getTypesForProperty(hash, name);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodGetTypesForProperty(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be checked, generating this method is not necessary
      log.exit();
      return;
    }

    log.debug("Generating method getTypesForProperty");
    var methodBuilder =
        MethodSpec.methodBuilder("getTypesForProperty")
            .addModifiers(Modifier.PUBLIC)
            .returns(ArrayTypeName.of(ClassName.get(String.class)))
            .addParameter(TypeName.INT, "hash")
            .addParameter(ClassName.get(String.class), "name")
            .addException(ClassName.get(FHIRException.class))
            .addAnnotation(Override.class)
            .beginControlFlow("switch(hash)");

    for (IClassAttribute attribute : attributes) {
      // Each property type is quoted, and the results are joined for an array initializer. Types
      // dateTime and Age give "dateTime", "Age", which is spliced in through $L.
      var typeCodes =
          String.join(
              ", ",
              attribute.getPropertyTypes().stream().map(s -> String.format("\"%s\"", s)).toList());

      // There is one case per attribute, under the hash of its plain FHIR name.
      methodBuilder
          .addCode("case $L:\n", attribute.getFhirName().hashCode())
          .addCode("$>// $N\n", attribute.getFhirName())
          .addStatement("return new $1T[] { $2L }", ClassName.get(String.class), typeCodes)
          .addCode("$<");
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>return super.getTypesForProperty(hash, name)")
        .addCode("$<")
        .endControlFlow();

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code listChildren(List<Property>)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * protected void listChildren(List&lt;Property&gt; children) {
   *   super.listChildren(children);
   *   children.add(new Property("url", "uri", "An absolute URI that is used to identify this code system when it is referenced in a value set. However, this is not the identifier that is presented to an end user.", 1, 1, this.url));
   *   children.add(new Property("title", "string", "A short, descriptive, user-friendly title for the code system.", 0, 1, this.title));
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodListChildren(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be listed, generating this method is not necessary
      log.exit();
      return;
    }

    log.debug("Generating method listChildren");
    var methodBuilder =
        MethodSpec.methodBuilder("listChildren")
            .addModifiers(Modifier.PROTECTED)
            .addParameter(
                ParameterizedTypeName.get(
                    ClassName.get(List.class), getFrameworkTypeLocator().getPropertyType()),
                "children")
            .addAnnotation(Override.class)
            .addStatement("super.listChildren(children)");

    for (IClassAttribute attribute : attributes) {
      // listChildren joins the types with "|", while getTypesForProperty emits them as a quoted
      // array.
      var typeCodes = String.join("|", attribute.getPropertyTypes().stream().toList());
      // Multi-type attributes are listed under their "[x]" name, such as value[x]; single-type
      // attributes under the plain name.
      var propertyName = attribute.isMultiType() ? attribute.getFhirName() + "[x]" : attribute.getFhirName();

      // Min and max are inlined as literals through $L, and a missing definition becomes an empty
      // string.
      methodBuilder.addStatement(
          "children.add(new $T($S, $S, $S, $L, $L, this.$N))",
          getFrameworkTypeLocator().getPropertyType(),
          propertyName,
          typeCodes,
          attribute.getDefinition().orElse(""),
          attribute.getMin(),
          attribute.getMax(),
          attribute.getName());
    }

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code makeProperty(int, String)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public Base makeProperty(int hash, String name) throws FHIRException {
   *   switch (hash) {
   *     case 3613:
   *       // us
   *       return addUs();
   *     case -1166890833:
   *       // congress
   *       return addCongressElement();
   *     case 284874180:
   *       // territory
   *       return getTerritory();
   *     default:
   *       return super.makeProperty(hash, name);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodMakeProperty(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be created, generating this method is not necessary
      log.exit();
      return;
    }

    log.debug("Generating method makeProperty");
    var methodBuilder =
        MethodSpec.methodBuilder("makeProperty")
            .addModifiers(Modifier.PUBLIC)
            .returns(getFrameworkTypeLocator().getBaseType())
            .addParameter(TypeName.INT, "hash")
            .addParameter(ClassName.get(String.class), "name")
            .addException(ClassName.get(FHIRException.class))
            .addAnnotation(Override.class)
            .beginControlFlow("switch(hash)");

    for (IClassAttribute attribute : attributes) {
      var propertyNames = Lists.newArrayList(attribute.getFhirName());
      // A multi-type attribute is also reachable under its "[x]" name here. Typed names such as
      // valueQuantity get no case in this method.
      if (attribute.isMultiType()) {
        propertyNames.add(attribute.getFhirName() + "[x]");
      }

      for(var propertyName: propertyNames) {
        // The case labels use the hash of each name variant, so "value" and "value[x]" both reach
        // this attribute.
        methodBuilder
            .addCode("case $L:\n", propertyName.hashCode())
            .addCode("$>// $N\n", propertyName);

        // Singletons are produced through the getter, so whether a null field gets a new instance
        // or an exception depends on the configuration checks inside that getter.
        if (!attribute.isRepeating()) {
          // Singleton element
          methodBuilder.addStatement("return $N()", getGetterForSingleElementTypeName(attribute));
        } else {
          // Repeating element
          if (attribute.isMultiType()) {
            log.warn(
                "Not generating a makeProperty branch for multi-type repeating element {}",
                attribute.getElementId());
            // The case label is already written, so it must not fall through into the next one.
            methodBuilder.addStatement("return super.makeProperty(hash, name)");
          } else {
            // Repeating single-type attributes get a fresh entry from the no-argument adder, so
            // every call appends a new element.
            methodBuilder.addStatement("return $N()", getAdderForNewSingleTypeName(attribute));
          }
        }

        methodBuilder.addCode("$<");
      }
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>return super.makeProperty(hash, name)")
        .addCode("$<")
        .endControlFlow();

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code removeChild(String, Base)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * &#064;Override
   * public void removeChild(String name, Base value) throws FHIRException {
   *   switch (name) {
   *     case "resultCode":
   *       this.resultCode = null;
   *       break;
   *     case "procedure":
   *       this.getProcedure().remove(value);
   *       break;
   *     case "report":
   *       this.getReport().remove(castToReference(value));
   *       break;
   *     default:
   *       super.removeChild(name, value);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodRemoveChild(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be removed, generating this method is not necessary
      log.exit();
      return;
    }

    var baseType = getFrameworkTypeLocator().getBaseType();

    log.debug("Generating method removeChild");
    var methodBuilder =
        MethodSpec.methodBuilder("removeChild")
            .addModifiers(Modifier.PUBLIC)
            .addParameter(String.class, "name")
            .addParameter(baseType, "value")
            .addException(FHIRException.class)
            .addAnnotation(Override.class)
            .beginControlFlow("switch(name)");

    for (IClassAttribute attribute : attributes) {
      var propertyNames = Lists.newArrayList(attribute.getFhirName());
      if (attribute.isMultiType()) {
        propertyNames.add(attribute.getFhirName() + "[x]");
      }

      for(var propertyName: propertyNames) {
        // This switch matches on the name itself rather than a hash, but a name repeated across
        // attributes would still give duplicate labels.
        methodBuilder
            .addCode("case $S:\n", propertyName)
            .addCode("$>");

        if (attribute.isRepeating()) {
          // When the attribute names a casting method, the value is converted before removal;
          // otherwise it is passed unchanged. List.remove matches the entry by equals.
          var castingMethod = attribute.getBaseCastingMethod();
          if (castingMethod.isPresent()) {
            methodBuilder.addStatement(
                "this.$N().remove($N(value))",
                getGetterForGenericMultiTypeName(attribute),
                castingMethod.get());
          } else {
            methodBuilder.addStatement(
                "this.$N().remove(value)", getGetterForGenericMultiTypeName(attribute));
          }
        } else {
          // A singleton is removed by clearing the field, whatever value was passed.
          methodBuilder.addStatement("this.$N = null", attribute.getName());
        }

        methodBuilder
            .addStatement("break")
            .addCode("$<");
      }
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>super.removeChild(name, value)")
        .addCode("$<")
        .endControlFlow();

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the method {@code setProperty(int, String, Base)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * public Base setProperty(int hash, String name, Base value) throws FHIRException {
   *   switch (hash) {
   *     case 3575610:
   *       // type
   *       this.type = castToCodeableConcept(value);
   *       return value;
   *     case -1857640538:
   *       // number
   *       this.number = (OidType)value;
   *       return value;
   *     default:
   *       return super.setProperty(name, value);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodSetPropertyByHash(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be set, generating this method is not necessary
      log.exit();
      return;
    }

    var baseType = getFrameworkTypeLocator().getBaseType();

    log.debug("Generating method setProperty");
    var methodBuilder =
        MethodSpec.methodBuilder("setProperty")
            .addModifiers(Modifier.PUBLIC)
            .returns(getFrameworkTypeLocator().getBaseType())
            .addParameter(TypeName.INT, "hash")
            .addParameter(String.class, "name")
            .addParameter(baseType, "value")
            .addException(FHIRException.class)
            .addJavadoc("@see $1T#setProperty(int, String, $1T)", baseType)
            .beginControlFlow("switch(hash)");

    for (IClassAttribute attribute : attributes) {
      // The casting method, such as castToCodeableConcept, converts the generic value. Without
      // one, a plain cast is emitted, and a value of another type fails at run time with
      // ClassCastException.
      var castingMethod = attribute.getBaseCastingMethod();

      var propertyNames = Lists.newArrayList(attribute.getFhirName());
      if (attribute.isMultiType()) {
        propertyNames.add(attribute.getFhirName() + "[x]");
      }

      // Each name variant gets its own case with the same assignment.
      for(var propertyName: propertyNames) {
        methodBuilder
            .addCode("case $L:\n", propertyName.hashCode())
            .addCode("$>// $N\n", propertyName);

        // Repeating attributes append through the list getter, which creates the list on demand.
        // So setProperty adds an entry rather than replacing the list.
        if (attribute.isRepeating()) {
          // Repeating elements are stored in a list
          if (castingMethod.isPresent()) {
            methodBuilder.addStatement(
                "this.$N().add($N(value))",
                getGetterForGenericMultiTypeName(attribute),
                castingMethod.get());
          } else {
            methodBuilder.addStatement(
                "this.$N().add(($T)value)",
                getGetterForGenericMultiTypeName(attribute),
                attribute.getAttributeType());
          }
        } else {
          // Singleton value, simply set it
          if (castingMethod.isPresent()) {
            methodBuilder.addStatement(
                "this.$N = $N(value)", attribute.getName(), castingMethod.get());
          } else {
            methodBuilder.addStatement(
                "this.$N = ($T)value", attribute.getName(), attribute.getAttributeType());
          }
        }

        // The generated method returns the incoming value, not the converted or stored one.
        methodBuilder
            .addStatement("return value")
            .addCode("$<");
      }
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>return super.setProperty(name, value)")
        .addCode("$<")
        .endControlFlow();

    // The default branch of this switch passes only name and value, so unknown hashes resolve
    // through the superclass's name-based setProperty.
    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }


  /**
   * Generates the method {@code setProperty(String, Base)}.
   *
   * <p>Example output:
   *
   * <pre>
   * <code>
   * public Base setProperty(String name, Base value) throws FHIRException {
   *   switch (name) {
   *     case "type":
   *       this.type = castToCodeableConcept(value);
   *       return value;
   *     case "number":
   *       this.number = (OidType)value;
   *       return value;
   *     default:
   *       return super.setProperty(name, value);
   *   }
   * }
   * </code>
   * </pre>
   *
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodSetPropertyByName(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var attributes = classData.getAttributes();
    if (attributes.isEmpty()) {
      // There are no attributes to be set, generating this method is not necessary
      log.exit();
      return;
    }

    var baseType = getFrameworkTypeLocator().getBaseType();

    log.debug("Generating method setProperty");
    var methodBuilder =
        MethodSpec.methodBuilder("setProperty")
            .addModifiers(Modifier.PUBLIC)
            .returns(getFrameworkTypeLocator().getBaseType())
            .addParameter(String.class, "name")
            .addParameter(baseType, "value")
            .addException(FHIRException.class)
            .addJavadoc("@see $1T#setProperty(int, String, $1T)", baseType)
            .beginControlFlow("switch(name)");

    for (IClassAttribute attribute : attributes) {
      var castingMethod = attribute.getBaseCastingMethod();

      var propertyNames = Lists.newArrayList(attribute.getFhirName());
      if (attribute.isMultiType()) {
        propertyNames.add(attribute.getFhirName() + "[x]");
      }

      // The by-name variant uses the same name variants and conversions as the by-hash variant
      // above. The two must stay in step.
      for(var propertyName: propertyNames) {
        methodBuilder
            .addCode("case $S:\n", propertyName)
            .addCode("$>");

        if (attribute.isRepeating()) {
          // Repeating elements are stored in a list
          if (castingMethod.isPresent()) {
            methodBuilder.addStatement(
                "this.$N().add($N(value))",
                getGetterForGenericMultiTypeName(attribute),
                castingMethod.get());
          } else {
            methodBuilder.addStatement(
                "this.$N().add(($T)value)",
                getGetterForGenericMultiTypeName(attribute),
                attribute.getAttributeType());
          }
        } else {
          // Singleton value, simply set it
          if (castingMethod.isPresent()) {
            methodBuilder.addStatement(
                "this.$N = $N(value)", attribute.getName(), castingMethod.get());
          } else {
            methodBuilder.addStatement(
                "this.$N = ($T)value", attribute.getName(), attribute.getAttributeType());
          }
        }

        methodBuilder
            .addStatement("return value")
            .addCode("$<");
      }
    }

    // Default case
    methodBuilder
        .addCode("default:\n")
        .addStatement("$>return super.setProperty(name, value)")
        .addCode("$<")
        .endControlFlow();

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the implementation of the method {@code getExtension()}, but only if the class has
   * extension attributes.
   *
   * @param classBuilder the class builder to generate the method for
   * @param classData the class metadata
   */
  private void generateMethodGetExtension(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var extensionAttributes =
        classData.getAttributes().stream().filter(IClassAttribute::isExtension).toList();
    if (extensionAttributes.isEmpty()) {
      // There are no extension elements, nothing to do here
      log.exit();
      return;
    }
    log.debug("Generating method getExtension");

    var extensionType = getFrameworkTypeLocator().getExtensionType();
    var methodBuilder =
        MethodSpec.methodBuilder("getExtension")
            .addModifiers(Modifier.PUBLIC)
            .returns(ParameterizedTypeName.get(ClassName.get(List.class), extensionType))
            .addAnnotation(Override.class)
            .addStatement("final var extensions = super.getExtension()");

    // generate extensions for every attribute that is actually set
    for (IClassAttribute attribute : extensionAttributes) {
      // Every extension attribute must carry a URL; a missing one aborts generation with
      // GeneratorException.
      var url =
          attribute
              .getExtensionUrl()
              .orElseThrow(
                  () ->
                      new GeneratorException(
                          String.format(
                              "Attribute %s is marked as an extension but does not provide an extension URL",
                              attribute.getName())));
      // In the generated getExtension, an attribute's values are appended only when the field is
      // not null and super's list holds no extension with the same URL. Once an entry with that
      // URL is present, nothing more is appended for that attribute.
      methodBuilder.beginControlFlow(
          "if (extensions.stream().noneMatch(e -> e.getUrl().equals($1S)) && (this.$2N != null))",
          url,
          attribute.getName());

      // A repeating attribute adds one extension per list entry, all under the same URL.
      if (attribute.isRepeating()) {
        methodBuilder
            .beginControlFlow("for(var value: $N)", attribute.getName())
            .addStatement(
                "extensions.add(new $T($S).setValue(value))", extensionType, url)
            .endControlFlow();
      } else {
        // Single element
        methodBuilder.addStatement(
            "extensions.add(new $T($S).setValue(this.$N))",
            extensionType,
            url,
            attribute.getName());
      }

      methodBuilder.endControlFlow();
    }

    methodBuilder.addStatement("return extensions");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the implementation of the method {@code hasExtension()}, but only if the class has
   * extension attributes.
   *
   * @param classBuilder the class builder to generate the method for
   * @param classData the class metadata
   */
  private void generateMethodHasExtension(TypeSpec.Builder classBuilder, IClassData classData)
      throws GeneratorException {
    log.entry(classBuilder, classData);

    var extensionAttributes =
        classData.getAttributes().stream().filter(IClassAttribute::isExtension).toList();
    if (extensionAttributes.isEmpty()) {
      // There are no extension elements, nothing to do here
      log.exit();
      return;
    }
    log.debug("Generating method hasExtension");

    var methodBuilder =
        MethodSpec.methodBuilder("hasExtension")
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addAnnotation(Override.class)
            .addStatement("var hasExtension = super.hasExtension()");

    // check every extension attribute
    for (IClassAttribute attribute : extensionAttributes) {
      // |= does not short-circuit, so every checker runs. This relies on addAccessors having
      // emitted a checker named by getMethodName("has", attribute) for each attribute.
      methodBuilder.addStatement("hasExtension |= this.$N()", getMethodName("has", attribute));
    }

    methodBuilder.addStatement("return hasExtension");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the implementation of the method {@code getModifierExtension()}, but only if the
   * class has modifier extension attributes.
   *
   * @param classBuilder the class builder to generate the method for
   * @param classData the class metadata
   */
  private void generateMethodGetModifierExtension(
      TypeSpec.Builder classBuilder, IClassData classData) throws GeneratorException {
    log.entry(classBuilder, classData);

    // Modifier extension attributes are filtered separately from plain extension attributes, so
    // each group feeds only its own pair of methods.
    var extensionAttributes =
        classData.getAttributes().stream().filter(IClassAttribute::isModifierExtension).toList();
    if (extensionAttributes.isEmpty()) {
      // There are no modifier elements, nothing to do here
      log.exit();
      return;
    }
    log.debug("Generating method getModifierExtension");

    var extensionType = getFrameworkTypeLocator().getExtensionType();
    var methodBuilder =
        MethodSpec.methodBuilder("getModifierExtension")
            .addModifiers(Modifier.PUBLIC)
            .returns(ParameterizedTypeName.get(ClassName.get(List.class), extensionType))
            .addAnnotation(Override.class)
            .addStatement("final var extensions = super.getModifierExtension()");

    // generate extensions for every attribute that is actually set
    for (IClassAttribute attribute : extensionAttributes) {
      // A modifier extension attribute without a URL also aborts generation.
      var url =
          attribute
              .getExtensionUrl()
              .orElseThrow(
                  () ->
                      new GeneratorException(
                          String.format(
                              "Attribute %s is marked as an extension but does not provide an extension URL",
                              attribute.getName())));
      // The same rule as in getExtension applies: values are only added while no extension with
      // this URL is present and the field is not null.
      methodBuilder.beginControlFlow(
          "if (extensions.stream().noneMatch(e -> e.getUrl().equals($1S)) && (this.$2N != null))",
          url,
          attribute.getName());

      if (attribute.isRepeating()) {
        methodBuilder
            .beginControlFlow("for(var value: $N)", attribute.getName())
            .addStatement(
                "extensions.add(new $T($S).setValue(value))", extensionType, url)
            .endControlFlow();
      } else {
        // Single element
        methodBuilder.addStatement(
            "extensions.add(new $T($S).setValue(this.$N))",
            extensionType,
            url,
            attribute.getName());
      }

      methodBuilder.endControlFlow();
    }

    methodBuilder.addStatement("return extensions");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the implementation of the method {@code hasModifierExtension()}, but only if the
   * class has modifier extension attributes.
   *
   * @param classBuilder the class builder to generate the method for
   * @param classData the class metadata
   */
  private void generateMethodHasModifierExtension(
      TypeSpec.Builder classBuilder, IClassData classData) throws GeneratorException {
    log.entry(classBuilder, classData);

    var extensionAttributes =
        classData.getAttributes().stream().filter(IClassAttribute::isModifierExtension).toList();
    if (extensionAttributes.isEmpty()) {
      // There are no modifier elements, nothing to do here
      log.exit();
      return;
    }
    log.debug("Generating method hasModifierExtension");

    var methodBuilder =
        MethodSpec.methodBuilder("hasModifierExtension")
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addAnnotation(Override.class)
            .addStatement("var hasExtension = super.hasModifierExtension()");

    // check every modifier extension attribute
    for (IClassAttribute attribute : extensionAttributes) {
      // This calls the same has<Name> checkers as hasExtension, here for the modifier extension
      // attributes only.
      methodBuilder.addStatement("hasExtension |= this.$N()", getMethodName("has", attribute));
    }

    methodBuilder.addStatement("return hasExtension");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Generates the implementation of the method {@code create()}.
   * @param classBuilder the class builder to add the method to
   * @param classData    the metadata of the class to generate
   */
  private void generateMethodCreate(TypeSpec.Builder classBuilder, IClassData classData) {
    log.entry(classBuilder, classData);

    var rules = classData.getFixedValueRules();
    // Without fixed or pattern value rules, no create() factory is generated at all.
    if (rules.isEmpty()) {
      // Nothing to do here
      log.exit();
      return;
    }
    log.debug("Generating factory method create");

    var generatedClassName = classData.getClassName();
    // create() is static and builds the instance through the class's no-argument constructor.
    var methodBuilder =
        MethodSpec
            .methodBuilder("create")
            .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
            .returns(generatedClassName);

    // Add javadoc with all items
    methodBuilder.addJavadoc(
        "Creates a new instance of $T with the following fixed or pattern values already preset:\n<ul>\n",
        generatedClassName);
    // Nested rules are flattened into the same list, each item labelled with its own path. The
    // opening <ul> above and the closing </ul> below must enclose every call.
    rules.forEach(rule -> this.addValueJavadocForCreateMethod(methodBuilder, rule));
    methodBuilder.addJavadoc("</ul>\n@return a new instance of $T with the fixed/pattern values preset", generatedClassName);

    // Add code
    methodBuilder.addStatement("final var _result = new $T()", generatedClassName);
    // The transfers are emitted in rule order, after the instance exists and before it is
    // returned.
    rules.forEach(rule -> this.addValueTransferForCreateMethod(methodBuilder, rule, "_result"));
    methodBuilder.addStatement("return _result");

    classBuilder.addMethod(methodBuilder.build());

    log.exit();
  }

  /**
   * Adds the javadoc for a fixed/pattern value rule.
   * @param methodBuilder the method builder to add the javadoc to
   * @param rule the rule to add
   */
  private void addValueJavadocForCreateMethod(MethodSpec.Builder methodBuilder, IFixedValueRule rule) {
    log.entry(rule);

    var value = rule.getValue();
    if (value.isPresent()) {
      // Has a value
      if (rule.isLiteral()) {
        // Literal values appear exactly as written; the else branch quotes and escapes the value
        // through $S.
        methodBuilder.addJavadoc("<li>$L = $L</li>\n", rule.getPath(), value.get());
      }
      else {
        // String quotes
        methodBuilder.addJavadoc("<li>$L = $S</li>\n", rule.getPath(), value.get());
      }
    }
    else {
      // A rule without a value adds no list item of its own; only its nested rules that carry
      // values show up.
      for (IFixedValueRule property: rule.getProperties()) {
        this.addValueJavadocForCreateMethod(methodBuilder, property);
      }
    }

    log.exit();
  }

  /**
   * Adds the code for a fixed/pattern value rule.
   * @param methodBuilder the method builder to add the code to
   * @param rule the rule to add
   * @param target the name of the variable the value is transferred to
   */
  private void addValueTransferForCreateMethod(MethodSpec.Builder methodBuilder, IFixedValueRule rule, String target) {
    log.entry(rule);

    // Determine the variable name
    var prefix = rule.getPrefix();
    // The generated local is the property name with any "[x]" marker removed, with the rule's
    // prefix and an underscore in front when there is one. For example, prefix "coding" and
    // property "value[x]" give "coding_value". Without a prefix, two rules for equal property
    // names would declare the same local twice in create(), which does not compile.
    var variableName = prefix.isPresent() ? prefix.get() + "_" + rule.getPropertyName().replace("[x]", "") : rule.getPropertyName().replace("[x]", "");

    // Check value
    var value = rule.getValue();
    // The rule's path becomes a line comment in the generated create(), so each group of
    // statements can be traced back to its rule.
    methodBuilder.addComment(rule.getPath());
    if (value.isPresent()) {
      // Has a value
      if (rule.isLiteral()) {
        // Literal values are spliced in verbatim through $L, so they must already be valid Java
        // source for the constructor argument. Other values go through $S and become escaped
        // string literals.
        methodBuilder.addStatement("final var $N = new $T($L)", variableName, rule.getPropertyType(), value.get());
      }
      else {
        methodBuilder.addStatement("final var $N = new $T($S)", variableName, rule.getPropertyType(), value.get());
      }
    }
    else {
      // A rule without a value becomes an empty instance of its property type. Its nested rules
      // recurse with this local as their target, so the generated statements nest to any depth.
      methodBuilder.addStatement("final var $N = new $T()", variableName, rule.getPropertyType());
      for (IFixedValueRule property : rule.getProperties()) {
        this.addValueTransferForCreateMethod(methodBuilder, property, variableName);
      }
    }

    // Add transfer statement
    methodBuilder.addStatement("$1N.setProperty($2S, $3N)", target, rule.getPropertyName(), variableName);

    log.exit();
  }

  /**
   * Determines the format string to use for arbitrary parameter values that are given in a format
   * suitable for {@link AnnotationSpec.Builder#addMember(String, String, Object...)}.
   *
   * @param value the value to get the format string for
   * @return the format string for the given element
   */
  private String getFormatString(Object value) {
    log.entry(value);
    var formatString =
        switch (value) {
          // This is a pattern switch without a null case, so a null value throws
          // NullPointerException here.
          case String s -> "$S";
          // TypeName values are written as class literals through $T.class, which also lets
          // JavaPoet add the needed import.
          case TypeName t -> "$T.class";
          default -> "$L";
        };
    return log.exit(formatString);
  }

  /**
   * Determines the format string to use for arbitrary array parameter values that are given in a
   * format suitable for {@link AnnotationSpec.Builder#addMember(String, String, Object...)}.
   *
   * @param value the value to get the format string for
   * @return the format string for the given element
   */
  private String getFormatString(Object[] value) {
    log.entry(value);

    // Determine format of array members
    var arrayType = value.getClass().getComponentType();

    String elementFormat;
    // The array's component type decides the placeholder, not the runtime class of each element.
    // An Object[] holding strings is therefore emitted with $L.
    if (String.class.isAssignableFrom(arrayType)) {
      elementFormat = "$S";
    } else if (TypeName.class.isAssignableFrom(arrayType)) {
      elementFormat = "$T.class";
    } else {
      elementFormat = "$L";
    }

    // Create list of formats
    String[] elementFormats = new String[Array.getLength(value)];
    // There is one placeholder per element. For a String[] of two elements the result is "{ $S, $S
    // }"; for an empty array it is "{  }", an empty array initializer.
    Arrays.fill(elementFormats, elementFormat);

    // Join the list
    var formatString = String.format("{ %s }", String.join(", ", elementFormats));

    return log.exit(formatString);
  }

  /**
   * Writes the generated code to a file.
   *
   * @param classBuilder the partially generated class data
   * @param classData    the metadata of the top level class
   * @throws GeneratorException if an error occurs while writing the code to a file
   */
  private void writeClassToFile(TypeSpec.Builder classBuilder, ITopLevelClass classData)
      throws GeneratorException {
    log.entry();

    // Generate the file
    TypeSpec enumSpec = classBuilder.build();
    // java.lang types are referenced without imports, and the output is indented with tabs.
    var javaFile =
        JavaFile.builder(classData.getClassName().packageName(), enumSpec)
            .skipJavaLangImports(true)
            .indent("\t")
            .build();

    // Write it
    try {
      // JavaPoet writes into package subdirectories below the output path. An IOException is
      // wrapped in a GeneratorException that names the class and the path.
      javaFile.writeTo(new File(classData.getOutputPath()));
    } catch (IOException e) {
      throw log.throwing(
          new GeneratorException(
              String.format(
                  "Unable to write generated implementation %s to output path %s",
                  classData.getClassName().canonicalName(), classData.getOutputPath()),
              e));
    }

    log.exit();
  }

  /**
   * Gets the mapped model type {@link TypeName} for the provided model type.
   *
   * @param modelType the model type to get the mapped type name for
   * @return the mapped model type name
   * @throws GeneratorException if the model type has not been mapped to a Java type
   */
  private TypeName getMappedModelType(IMappedType modelType) throws GeneratorException {
    log.entry(modelType);
    // A model type that was never mapped to a Java type aborts generation.
    var mappedModelType =
        modelType
            .getType()
            .orElseThrow(
                () -> new GeneratorException("Model type must have been mapped to a Java type"));

    return log.exit(mappedModelType);
  }

  /**
   * Determines the name of a method for a given attribute. This methods applies to most of the
   * methods (<code>set</code>, <code>get</code>, <code>add</code> and <code>has</code>), except for
   * more specialized/specific ones (<code>getFirstRep</code>, <code>getNamedProperty</code> and so
   * on).
   *
   * <p>Example usage:
   *
   * <pre>
   * <code>
   * getMethodName("get", attribute) // -&gt; "getProperty"
   * getMethodName("set", attribute) // -&gt; "setValue"
   * getMethodName("add", attribute) // -&gt; "addDetails"
   * getMethodName("has", attribute) // -&gt; "hasClass_"
   * </code>
   * </pre>
   *
   * @param prefix the prefix for the method (<code>get</code>, <code>add</code>, ...)
   * @param attribute the attribute to get the method name for
   * @return the method name
   */
  private String getMethodName(final String prefix, IClassAttribute attribute) {
    // The prefix starts lower case and the attribute name upper case; prefix get with attribute
    // class_ gives getClass_.
    return StringUtilities.toFirstLower(prefix) + StringUtilities.toFirstUpper(attribute.getName());
  }

  /**
   * Determines the name of a method for a given attribute. This methods applies to most of the
   * methods (<code>set</code>, <code>get</code>, <code>add</code> and <code>has</code>), except for
   * more specialized/specific ones (<code>getFirstRep</code>, <code>getNamedProperty</code> and so
   * on).
   *
   * <p>Example usage:
   *
   * <pre>
   * <code>
   * getMethodName("get", attribute, "PositiveIntType") // -&gt; "getPropertyPositiveIntType"
   * getMethodName("add", attribute, "Element") // -&gt; "addPropertyElement"
   * getMethodName("has", attribute, "type") // -&gt; "hasPropertyType"
   * </code>
   * </pre>
   *
   * @param prefix the prefix for the method (<code>get</code>, <code>add</code>, ...)
   * @param attribute the attribute to get the method name for
   * @param suffix suffix for the method
   * @return the method name
   */
  private String getMethodName(final String prefix, IClassAttribute attribute, final String suffix) {
    // The suffix is capitalised too; has, value and Quantity give hasValueQuantity.
    return StringUtilities.toFirstLower(prefix)
        + StringUtilities.toFirstUpper(attribute.getName())
        + StringUtilities.toFirstUpper(suffix);
  }
}
