/*
 * Builds and writes the Java source of one enum from an EnumData description using JavaPoet.
 * generate sorts the constants by name, creates the enum type with its annotation and Javadoc,
 * adds the constants, and then adds lookup and accessor methods that map between constants, codes,
 * systems and display texts. Every helper appends to the same TypeSpec.Builder and gets the same
 * sorted list, so constants and all generated branches stay in one order. The builder is only
 * built in writeEnumToFile, which must run last. A write failure is rethrown as a
 * GeneratorException.
 */
package de.dranorel.generator.valueset;

import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;

import com.palantir.javapoet.AnnotationSpec;
import com.palantir.javapoet.CodeBlock;
import com.palantir.javapoet.JavaFile;
import com.palantir.javapoet.MethodSpec;
import com.palantir.javapoet.TypeSpec;

import de.dranorel.generator.GeneratorException;

import jakarta.annotation.Generated;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.inject.Named;

import lombok.val;
import lombok.extern.slf4j.XSlf4j;

import org.hl7.fhir.exceptions.FHIRException;

/**
 * Holds no fields, so one instance can generate any number of enums.
 */
@Named
@XSlf4j
public class CodeEmitter implements ICodeEmitter
{
    @Override
    public void generate(EnumData enumData) throws GeneratorException
    {
        val qualifiedName = enumData.getClassName();
        log.debug("Generating code of enum {} for ValueSet {}", qualifiedName.canonicalName(), enumData.getValueSetName());
        // Sorting by constant name makes the output independent of input order; constants named B
        // and A are emitted as A then B in the enum body and in every generated branch.
        val sortedConstants = enumData.getEnumConstants()
            .stream()
            .sorted((c1, c2) -> c1.getConstantName().compareTo(c2.getConstantName()))
            .toList();

        // The helper calls decide the order of methods in the output; writeEnumToFile comes last
        // because it builds the type from everything added before it.
        val enumBuilder = initializeBuilder(enumData);
        addConstants(enumBuilder, sortedConstants);
        generateMethodFromCode(enumBuilder, enumData, sortedConstants);
        generateMethodToCode(enumBuilder, sortedConstants);
        generateMethodFromCoding(enumBuilder, enumData, sortedConstants);
        generateMethodToCoding(enumBuilder, enumData, sortedConstants);
        generateMethodGetSystem(enumBuilder, sortedConstants);
        generateMethodGetDisplay(enumBuilder, sortedConstants);
        writeEnumToFile(enumBuilder, enumData);
        log.exit();
    }

    private TypeSpec.Builder initializeBuilder(EnumData enumData)
    {
        log.entry(enumData);

        // The date member holds the current time as an ISO instant in UTC, so two runs over the
        // same input never give identical files.
        val enumBuilder = TypeSpec.enumBuilder(enumData.getClassName())
            .addModifiers(PUBLIC)
            .addAnnotation(AnnotationSpec.builder(Generated.class)
                .addMember("value", "$S", "dranorel")
                .addMember("date", "$S", ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT))
                .build())
            .addJavadoc("Representation of the HL7 FHIR ValueSet $L.\n($L)\n",
                enumData.getValueSetName(),
                enumData.getValueSetURL());

        val valueSetDescription = enumData.getDescription();
        // The description is appended directly after the header, whose last line already ends with
        // a newline.
        if (valueSetDescription.isPresent())
        {
            enumBuilder.addJavadoc("$L", valueSetDescription.get());
        }
        return log.exit(enumBuilder);
    }

    private void addConstants(TypeSpec.Builder enumBuilder, List<EnumConstant> sortedConstants)
    {
        log.entry();
        // An anonymous class spec with empty arguments is needed only to carry the per-constant
        // Javadoc, which shows the code and the display text, or "?" when there is none.
        sortedConstants.forEach(constant ->
            enumBuilder.addEnumConstant(constant.getConstantName(),
                TypeSpec.anonymousClassBuilder(CodeBlock.of(""))
                    .addJavadoc("$L ($L)", constant.getCode(), constant.getDisplay().orElse("?"))
                    .build()));
        log.exit();
    }

    private void generateMethodFromCode(TypeSpec.Builder enumBuilder, EnumData enumData, List<EnumConstant> sortedConstants)
    {
        log.entry();
        val methodBuilder = MethodSpec.methodBuilder("fromCode")
            .addModifiers(PUBLIC, STATIC)
            .returns(enumData.getClassName())
            .addParameter(String.class, "codeString")
            .addException(FHIRException.class)
            .addJavadoc("""
                    Attempts to determine the {@link $1T} value from the code provided.
                    @param codeString the code to interpret
                    @return the {@link $1T} value if the code could be interpreted
                    @throws FHIRException if the code does not match any of the known values
                    """,
                enumData.getClassName());

        // The generated method returns null for null or empty input before any comparison, so such
        // input never reaches the throw at the end.
        methodBuilder.beginControlFlow("if (codeString == null || \"\".equals(codeString))")
            .addStatement("return null")
            .endControlFlow();

        // The generated method has one if per constant, tested in sorted order, and returns on the
        // first match; if two constants share a code, the one whose name sorts first wins.
        sortedConstants.forEach(constant -> methodBuilder.beginControlFlow("if ($S.equals(codeString))", constant.getCode())
            .addStatement("return $L", constant.getConstantName())
            .endControlFlow());

        // the escaped placeholder remains for the generated code to fill in
        methodBuilder.addStatement("throw new $T(String.format($S, codeString))", 
            FHIRException.class, String.format("Unknown %s code %%s", enumData.getValueSetName()));
        
        // The generated fromCode takes a String parameter named codeString, which the literal
        // statements above refer to by that name.
        enumBuilder.addMethod(methodBuilder.build());
        log.exit();
    }

    private void generateMethodToCode(TypeSpec.Builder enumBuilder, List<EnumConstant> sortedConstants)
    {
        log.entry();
        val methodBuilder = MethodSpec.methodBuilder("toCode")
            .addModifiers(PUBLIC)
            .returns(String.class)
            .addJavadoc("""
                    Returns the code associated with the enum value.
                    @return the code associated with the enum value
                    """)
            .beginControlFlow("switch(this)");

        // addStatement appends the semicolon, giving lines such as case A: return "a"; inside the
        // switch.
        sortedConstants.forEach(constant -> methodBuilder.addStatement("case $L: return $S",
            constant.getConstantName(),
            constant.getCode()));

        // The default branch gives the switch a return on every path; without it the generated
        // method would not compile.
        methodBuilder.addStatement("default: return \"?\"");

        methodBuilder.endControlFlow();
        enumBuilder.addMethod(methodBuilder.build());
        log.exit();
    }

    private void generateMethodFromCoding(TypeSpec.Builder enumBuilder,
            EnumData enumData,
            List<EnumConstant> sortedConstants)
    {
        log.entry();
        val methodBuilder = MethodSpec.methodBuilder("fromCoding")
            .addModifiers(PUBLIC, STATIC)
            .returns(enumData.getClassName())
            .addParameter(enumData.getCodingType(), "coding")
            .addException(FHIRException.class)
            .addJavadoc("""
                    Attempts to determine the {@link $1T} value from the Coding instance provided.
                    @param coding the Coding to interpret
                    @return the {@link $1T} value if the Coding could be interpreted
                    @throws FHIRException if the Coding system or code does not match any of the known values
                    """,
               enumData.getClassName());

        // Each generated test passes both the system and the code to the Coding's is method.
        // Unlike fromCode, no null check is generated first.
        sortedConstants.forEach(constant -> methodBuilder.beginControlFlow("if (coding.is($S, $S))", constant.getSystem(), constant.getCode())
            .addStatement("return $L", constant.getConstantName())
            .endControlFlow());

        // For a ValueSet named Gender, the generated statement formats "Unknown Gender coding %s"
        // with the Coding passed in.
        methodBuilder.addStatement("throw new $T(String.format($S, coding))",
            FHIRException.class,
            String.format("Unknown %s coding %%s", enumData.getValueSetName()));

        enumBuilder.addMethod(methodBuilder.build());
        log.exit();
    }

    private void generateMethodToCoding(TypeSpec.Builder enumBuilder, EnumData enumData, List<EnumConstant> sortedConstants)
    {
        log.entry();
        val methodBuilder = MethodSpec.methodBuilder("toCoding")
            .addModifiers(PUBLIC)
            .returns(enumData.getCodingType())
            .addJavadoc("""
                    Returns a Coding instance representing the enum value.
                    @return a Coding instance representing the enum value
                    """)
            .beginControlFlow("switch(this)");

        // The generated code calls a three-String constructor (system, code, display) on the
        // Coding type, so that type must have one for the output to compile; a missing display
        // becomes "?".
        sortedConstants.forEach(constant -> methodBuilder.addStatement("case $L: return new $T($S, $S, $S)",
            constant.getConstantName(),
            enumData.getCodingType(),
            constant.getSystem(),
            constant.getCode(),
            constant.getDisplay().orElse("?")));

        // Unlike the other switches, the default branch throws instead of returning "?".
        methodBuilder.addStatement("default:throw new $T(\"Unexpected enum value\")", FHIRException.class);

        methodBuilder.endControlFlow();
        enumBuilder.addMethod(methodBuilder.build());
        log.exit();
    }

    private void generateMethodGetSystem(TypeSpec.Builder enumBuilder, List<EnumConstant> sortedConstants)
    {
        log.entry();
        val methodBuilder = MethodSpec.methodBuilder("getSystem")
            .addModifiers(PUBLIC)
            .returns(String.class)
            .addJavadoc("""
                    Returns the code system associated with the enum value.
                    @return the code system associated with the enum value
                    """)
            .beginControlFlow("switch(this)");

        // Each constant's system is written as a string literal, so the generated getter needs no
        // lookup at run time.
        sortedConstants.forEach(constant -> methodBuilder.addStatement("case $L: return $S", constant.getConstantName(), constant.getSystem()));
        methodBuilder.addStatement("default: return \"?\"");

        methodBuilder.endControlFlow();
        enumBuilder.addMethod(methodBuilder.build());
        log.exit();
    }

    private void generateMethodGetDisplay(TypeSpec.Builder enumBuilder, List<EnumConstant> sortedConstants)
    {
        log.entry();
        val methodBuilder = MethodSpec.methodBuilder("getDisplay")
            .addModifiers(PUBLIC)
            .returns(String.class)
            .addJavadoc("""
                    Returns the display text associated with the enum value.
                    @return the display text associated with the enum value
                    """)
            .beginControlFlow("switch(this)");

        // "?" marks a constant without display text, the same text used in toCoding and in the
        // constant Javadoc.
        sortedConstants.forEach(constant -> methodBuilder.addStatement("case $L: return $S",
            constant.getConstantName(),
            constant.getDisplay().orElse("?")));

        methodBuilder.addStatement("default: return \"?\"");

        methodBuilder.endControlFlow();
        enumBuilder.addMethod(methodBuilder.build());
        log.exit();
    }

    private void writeEnumToFile(TypeSpec.Builder enumBuilder, EnumData enumData) throws GeneratorException
    {
        log.entry();
        val enumSpec = enumBuilder.build();
        // The package comes from the enum's class name. With skipJavaLangImports, types such as
        // String are written without import lines. The output is indented with tabs.
        val javaFile = JavaFile.builder(enumData.getClassName().packageName(),
                enumSpec)
            .skipJavaLangImports(true)
            .indent("\t")
            .build();

        try
        {
            // JavaPoet treats the given directory as a source root and writes the file under
            // subdirectories that match the package.
            javaFile.writeTo(new File(enumData.getOutputPath()));
        }
        catch (IOException e)
        {
            // log.throwing logs the new exception and returns it so it can be thrown; the
            // IOException is kept as its cause.
            throw log.throwing(new GeneratorException(String.format("Unable to write generated implementation %s to output path %s",
                enumData.getClassName().canonicalName(),
                enumData.getOutputPath()),
                e));
        }
        // Reached only when the write succeeds.
        log.exit();
    }
}
