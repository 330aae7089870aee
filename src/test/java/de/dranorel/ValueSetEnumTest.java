/*
 * Checks the Java enums that the plugin goal writes for FHIR ValueSets. Once per class, the
 * fixture ValueSets are packed, one enum is registered for each selection name, the goal runs a
 * single time and its output is compiled and loaded. The generated classes are not known when the
 * tests compile, so the tests reach their constants and methods only through reflection. Another
 * set of cases runs the goal again, each time with one selection that cannot be resolved, and
 * expects it to fail with a given message.
 */
package de.dranorel;

import static de.dranorel.Fixtures.compile;
import static de.dranorel.Fixtures.config;
import static de.dranorel.Fixtures.container;
import static de.dranorel.Fixtures.messages;
import static de.dranorel.Fixtures.pack;
import static de.dranorel.Fixtures.runGoal;
import static de.dranorel.Fixtures.valueSetEnum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirVersionEnum;

import de.dranorel.process.config.ProcessConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.hl7.fhir.r4.model.Coding;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The enums that the goal writes for ValueSets, compiled and loaded.
 */
class ValueSetEnumTest {

	private static final String VS = "http://test.org/ValueSet/";
	private static final String SYSTEM = "http://test.org/CodeSystem/shapes";

	/**
	 * Each name gets a generated enum in the shared run, so a test can only load an enum for a
	 * name in this list.
	 */
	private static final List<String> SELECTIONS = List.of("all", "listed", "filter-equal", "filter-is-a", "filter-descendent-of",
			"filter-is-not-a", "filter-regex", "filter-regex-property", "filter-in", "filter-not-in", "filter-generalizes", "filter-exists",
			"filter-not-exists", "filter-and", "intersected", "system-and-valueset", "united");

	@TempDir
	static Path folder;
	static File valueSets;
	static ClassLoader generated;

	@BeforeAll
	static void generateEveryEnum() throws Exception {
		valueSets = pack(folder, "valuesets");
		final ProcessConfiguration config = config(FhirVersionEnum.R4, folder.resolve("out"), valueSets);
		// All enums are registered on one configuration before the goal runs, so a single goal run
		// and a single compile serve every test.
		for (final String valueSet : SELECTIONS) {
			valueSetEnum(config, VS + valueSet, enumName(valueSet));
		}
		runGoal(container(), config);
		generated = compile(folder.resolve("out"));
	}

	private static String enumName(final String valueSet) {
		// Splits on hyphens and upper-cases the first letter of each part, so "filter-is-a"
		// becomes "FilterIsA".
		return Arrays.stream(valueSet.split("-")).map(p -> Character.toUpperCase(p.charAt(0)) + p.substring(1))
				.collect(Collectors.joining());
	}

	private static Class<?> enumOf(final String valueSet) throws ClassNotFoundException {
		// The package must match the folder that the source check in the first test reads.
		return generated.loadClass("test.generated." + enumName(valueSet));
	}

	private static Object constant(final Class<?> type, final String name) {
		// Searches by Enum.name() and throws NoSuchElementException when no constant has that
		// name.
		return Arrays.stream(type.getEnumConstants()).filter(c -> ((Enum<?>) c).name().equals(name)).findFirst().orElseThrow();
	}

	private static Object call(final Class<?> type, final Object target, final String method, final Object... arguments) throws Exception {
		// Takes the first public method with that name whatever its parameters. A null target
		// suits static methods such as fromCode.
		return Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(method)).findFirst().orElseThrow().invoke(target, arguments);
	}

	@Test
	void wholeCodeSystemGivesAConstantForEveryConceptWithItsCodeAndDisplay() throws Exception {
		final Class<?> shapes = enumOf("all");
		// names() sorts the constants, so the expected string does not depend on the order in
		// which they are declared.
		assertEquals("[CIRCLE, OVAL, POLYGON, QUADRILATERAL, RECTANGLE, ROUND, SQUARE, TRIANGLE]", names(shapes));
		final Object square = constant(shapes, "SQUARE");
		assertEquals(square, call(shapes, null, "fromCode", "square"));
		assertEquals("square", call(shapes, square, "toCode"));
		assertEquals(SYSTEM, call(shapes, square, "getSystem"));
		assertEquals("Square", call(shapes, square, "getDisplay"));
		assertEquals(square, call(shapes, null, "fromCoding", new Coding(SYSTEM, "square", null)));
		assertEquals("square", ((Coding) call(shapes, square, "toCoding")).getCode());
		assertTrue(Files.readString(folder.resolve("out/test/generated/All.java")).contains(" * Codes for the $expand operation\n"));
	}

	private static String names(final Class<?> type) {
		// The TreeSet gives the sorted "[A, B]" form that every expected string in these tests
		// uses.
		return new TreeSet<>(Arrays.stream(type.getEnumConstants()).map(c -> ((Enum<?>) c).name()).toList()).toString();
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"listed               | [CIRCLE, OVAL, TRIANGLE]",
			"filter-equal         | [TRIANGLE]",
			"filter-is-a          | [QUADRILATERAL, RECTANGLE, SQUARE]",
			"filter-descendent-of | [QUADRILATERAL, RECTANGLE, SQUARE, TRIANGLE]",
			"filter-is-not-a      | [CIRCLE, OVAL, ROUND]",
			"filter-regex         | [RECTANGLE, ROUND]",
			"filter-regex-property | [TRIANGLE]",
			"filter-in            | [TRIANGLE]",
			"filter-not-in        | [TRIANGLE]",
			"filter-generalizes   | [POLYGON, QUADRILATERAL, SQUARE]",
			"filter-exists        | [SQUARE, TRIANGLE]",
			"filter-not-exists    | [CIRCLE, OVAL, POLYGON, QUADRILATERAL, RECTANGLE, ROUND]",
			"filter-and           | [SQUARE, TRIANGLE]",
			"intersected          | [SQUARE, TRIANGLE]",
			"system-and-valueset  | [SQUARE]",
			"united               | [CIRCLE, TRIANGLE]"})
	void eachWayOfSelectingCodesGivesItsConstants(final String valueSet, final String constants) throws Exception {
		// For example, "filter-is-a" loads FilterIsA and expects its sorted constants to be
		// [QUADRILATERAL, RECTANGLE, SQUARE].
		assertEquals(constants, names(enumOf(valueSet)));
	}

	@Test
	void listedConceptsTakeTheirDisplayFromTheCodeSystemWhereTheValueSetGivesNone() throws Exception {
		final Class<?> listed = enumOf("listed");
		assertEquals("Triangle", call(listed, constant(listed, "TRIANGLE"), "getDisplay"));
		assertEquals("Round thing", call(listed, constant(listed, "CIRCLE"), "getDisplay"));
		// CIRCLE has one display in the listed enum and the placeholder text in the enum for the
		// whole CodeSystem.
		assertEquals("(no description available)", call(enumOf("all"), constant(enumOf("all"), "CIRCLE"), "getDisplay"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"excluding           | uses exclusions, which are currently not supported",
			"missing-code-system | references the CodeSystem http://test.org/CodeSystem/missing which is not available",
			"missing-value-set   | references the ValueSet http://test.org/ValueSet/missing which is not available",
			"unsupported-filter  | Equal filter on designations are currently not supported",
			"not-in-package      | Unable to load Resource http://test.org/ValueSet/not-in-package"})
	void selectionsThatCannotBeResolvedFailTheGoal(final String valueSet, final String message, @TempDir final Path output) {
		// Each case has its own output folder and a configuration with only the failing enum, so
		// the shared generated classes stay untouched.
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, valueSets);
		valueSetEnum(config, VS + valueSet, "Failing");
		final MojoExecutionException failure = assertThrows(MojoExecutionException.class, () -> runGoal(container(), config));
		// The second argument prints all collected messages when the expected text is not among
		// them.
		assertTrue(messages(failure).contains(message), messages(failure));
	}
}
