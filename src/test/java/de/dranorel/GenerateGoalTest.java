/*
 * Runs the generate goal through GenerateMojo and checks its effect on a MavenProject and the
 * reasons its runs fail. The valuesets and structures packages are packed once into a shared
 * temporary folder. Each test then builds its own R4 configuration with Fixtures and usually a
 * fresh container. Failures are read as the joined messages of the whole cause chain and matched
 * with contains. Log output is read from standard error through logOf. One test reuses a container
 * across runs to pin down which state carries over between executions.
 */
package de.dranorel;

import static de.dranorel.Fixtures.archive;
import static de.dranorel.Fixtures.config;
import static de.dranorel.Fixtures.container;
import static de.dranorel.Fixtures.logOf;
import static de.dranorel.Fixtures.messages;
import static de.dranorel.Fixtures.pack;
import static de.dranorel.Fixtures.runGoal;
import static de.dranorel.Fixtures.structureClass;
import static de.dranorel.Fixtures.valueSetEnum;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.inject.Injector;

import de.dranorel.process.config.PackageSourceConfiguration;
import de.dranorel.process.config.ProcessConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The goal itself: what it adds to the project, and the rules that a run checks before it
 * generates.
 */
class GenerateGoalTest {

	/**
	 * A value set URI that the valuesets package provides and the structures package does not, as
	 * the second-execution test relies on.
	 */
	private static final String ALL_SHAPES = "http://test.org/ValueSet/all";
	/**
	 * Prefix shared by the StructureDefinition URIs of the structures package.
	 */
	private static final String SD = "http://test.org/StructureDefinition/";

	/**
	 * Static, so that the static BeforeAll method can pack into it. One folder serves all tests of
	 * the class.
	 */
	@TempDir
	static Path folder;
	static File valueSets;
	static File structures;

	@BeforeAll
	static void packPackages() throws Exception {
		valueSets = pack(folder, "valuesets");
		structures = pack(folder, "structures");
	}

	/**
	 * Fails the test unless the run throws MojoExecutionException. The returned text includes the
	 * messages of all causes, because many of the expected reasons come from a wrapped cause.
	 */
	private static String failureOf(final Injector container, final ProcessConfiguration config) {
		return messages(assertThrows(MojoExecutionException.class, () -> runGoal(container, config)));
	}

	@Test
	void goalWritesIntoTheOutputPathAndAddsItToTheCompileSources(@TempDir final Path output) throws Exception {
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, valueSets);
		valueSetEnum(config, ALL_SHAPES, "Shape");
		final MavenProject project = runGoal(container(), config);
		// The namespace test.generated becomes the folders test/generated, and the file is named
		// after the enum.
		assertTrue(Files.isRegularFile(output.resolve("test/generated/Shape.java")));
		// After the run the project's compile source roots are exactly the output path;
		// assertEquals on the list also rules out duplicates.
		assertEquals(List.of(output.toString()), project.getCompileSourceRoots());
	}

	/**
	 * Each pair is a change applied to an otherwise runnable R4 configuration with the valuesets
	 * package, and a text that the failure must contain.
	 */
	static Stream<Arguments> settings() {
		// The cases cover the following: a package source without a file fails at registration, a
		// name starting with a digit or containing a dot is not a type name, and an empty name
		// counts as missing.
		return Stream.of(
				Arguments.of((Consumer<ProcessConfiguration>) c -> c.setFhirVersion(null), "FHIR version is not configured"),
				Arguments.of((Consumer<ProcessConfiguration>) c -> c.setFhirVersion(FhirVersionEnum.DSTU3), "FHIR version DSTU3 is not yet supported"),
				Arguments.of((Consumer<ProcessConfiguration>) c -> c.setPackageSources(null), "No source packages have been specified"),
				Arguments.of((Consumer<ProcessConfiguration>) c -> c.setPackageSources(List.of(new PackageSourceConfiguration())),
						"Unable to register a source package"),
				Arguments.of((Consumer<ProcessConfiguration>) c -> valueSetEnum(c, ALL_SHAPES, "1st"), "The target name 1st is not a valid Java type name."),
				Arguments.of((Consumer<ProcessConfiguration>) c -> structureClass(c, SD + "test-patient", "drinkers.TeaDrinker"),
						"The target name drinkers.TeaDrinker is not a valid Java type name."),
				Arguments.of((Consumer<ProcessConfiguration>) c -> structureClass(c, SD + "test-patient", ""), "The target name must be specified."),
				Arguments.of((Consumer<ProcessConfiguration>) c -> {
					// The enum entry has no namespace of its own, so with no default it has none.
					// An entry is added so that this check has something to reject.
					c.setDefaultNamespace(null);
					valueSetEnum(c, ALL_SHAPES, "Shape");
				}, "The target namespace must be specified"),
				Arguments.of((Consumer<ProcessConfiguration>) c -> valueSetEnum(c, "http://test.org/ValueSet/nowhere", "Nowhere"),
						"Unable to load Resource http://test.org/ValueSet/nowhere"),
				Arguments.of((Consumer<ProcessConfiguration>) c -> {
					// The same archive is listed twice, so every resource it holds is loaded twice
					// and the value set URI is no longer unique.
					c.setPackageSources(List.of(c.getPackageSources().getFirst(), c.getPackageSources().getFirst()));
					valueSetEnum(c, ALL_SHAPES, "Shape");
				}, "The URI " + ALL_SHAPES + " is not unique within the loaded packages"));
	}

	@ParameterizedTest
	@MethodSource("settings")
	void settingsThatCannotBeRunFailTheGoalWithTheirReason(final Consumer<ProcessConfiguration> setting, final String message,
			@TempDir final Path output) {
		// Starts from a configuration that succeeds on its own, so only the applied setting
		// decides the failure.
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, valueSets);
		setting.accept(config);
		final String failure = failureOf(container(), config);
		assertTrue(failure.contains(message), failure);
	}

	/**
	 * Each row makes a one-entry archive. The first five put a manifest under package/ with a
	 * missing name, a version given as an array, a canonical that is not an absolute URL, or a
	 * dependency version given as a number. The last puts the manifest outside package/.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"package/package.json | {\"version\":\"1.0.0\"}                                      | contains an invalid name",
			"package/package.json | {\"name\":\"p\",\"version\":[\"1\",\"2\"]}                   | contains an invalid version",
			"package/package.json | {\"name\":\"p\",\"version\":\"1\",\"canonical\":\"no url\"} | contains an invalid canonical URL no url",
			"package/package.json | {\"name\":\"p\",\"version\":\"1\",\"canonical\":\"teahouse.test/fhir\"} | contains an invalid canonical URL teahouse.test/fhir",
			"package/package.json | {\"name\":\"p\",\"version\":\"1\",\"dependencies\":{\"q\":1}} | contains an invalid dependency",
			"other/package.json   | {\"name\":\"p\",\"version\":\"1\"}                          | is missing the package folder"})
	void packageFilesWithoutAValidManifestAreRejected(final String path, final String manifest, final String message,
			@TempDir final Path output) throws Exception {
		final File broken = archive(output.resolve("broken.tgz"), Map.of(path, manifest.getBytes(UTF_8)));
		final String failure = failureOf(container(), config(FhirVersionEnum.R4, output, broken));
		// Both the wrapping registration error and the specific cause must be present.
		assertTrue(failure.contains("Unable to register a source package") && failure.contains(message), failure);
	}

	@Test
	void packageSourcesThatAreNoArchivesAreRejected(@TempDir final Path output) throws Exception {
		// The .tgz name does not make a file an archive: plain text fails as an invalid archive,
		// and a directory fails earlier as not a readable file.
		final File text = Files.writeString(output.resolve("text.tgz"), "not an archive").toFile();
		assertTrue(failureOf(container(), config(FhirVersionEnum.R4, output, text)).contains("is not a valid .tar.gz archive"));
		assertTrue(failureOf(container(), config(FhirVersionEnum.R4, output, output.toFile())).contains("is not a file or could not be read"));
	}

	@Test
	void unmetPackageDependenciesAreWarnedAndTheRunGoesOn(@TempDir final Path output) throws Exception {
		// A manifest-only package needs test.other, which nothing provides, and test.valuesets
		// 1.0.x. The valuesets package loads as version 1.0.0, so only test.other is reported. The
		// trailing newline in the assertion shows that it is the whole list.
		final File dependent = archive(output.resolve("dependent.tgz"), Map.of("package/package.json",
				"{\"name\":\"test.dependent\",\"version\":\"2.0.0\",\"dependencies\":{\"test.other\":\"1.0.0\",\"test.valuesets\":\"1.0.x\"}}"
						.getBytes(UTF_8)));
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, valueSets, dependent);
		valueSetEnum(config, ALL_SHAPES, "Shape");
		// The run must succeed, because logOf rethrows any failure and that would fail the test.
		final String log = logOf(() -> runGoal(container(), config));
		assertTrue(log.contains("The following package-level dependencies can not be resolved: test.other#1.0.0\n"), log);
	}

	@Test
	void dependenciesThatNothingCoversAreWarnedInOrder(@TempDir final Path output) throws Exception {
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, structures);
		structureClass(config, SD + "test-patient", "TestPatient");
		structureClass(config, SD + "rating", "Rating");
		final String log = logOf(() -> runGoal(container(), config));
		// Only lines from the Processor's WARN logger are kept, with the prefix stripped, so other
		// log output does not matter. The expected text lists both uncovered URIs in alphabetical
		// order, each followed by the configured profiles that use it. favorite-color is used by
		// both profiles.
		final String prefix = "WARN de.dranorel.process.Processor - ";
		assertEquals(String.join("\n",
				"The following 2 resource(s) are a dependency of the configured resources, but not covered by the configuration or the HAPI base classes.",
				"  " + SD + "do-not-contact",
				"    used as TYPE_PROFILE by " + SD + "test-patient",
				"  " + SD + "favorite-color",
				"    used as TYPE_PROFILE by " + SD + "rating",
				"    used as TYPE_PROFILE by " + SD + "test-patient"),
				log.lines().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.joining("\n")));
	}

	@Test
	void aSecondExecutionSeesOnlyItsOwnPackagesAndKeepsTheVersion(@TempDir final Path output) throws Exception {
		// One container plays one Maven build that runs the goal three times.
		final Injector build = container();
		final ProcessConfiguration first = config(FhirVersionEnum.R4, output, valueSets);
		valueSetEnum(first, ALL_SHAPES, "Shape");
		runGoal(build, first);
		final ProcessConfiguration second = config(FhirVersionEnum.R4, output, structures);
		valueSetEnum(second, ALL_SHAPES, "Shape");
		// The second run has only the structures package, and the value set loaded by the first
		// run is not found, so loaded packages do not carry over.
		assertTrue(failureOf(build, second).contains("Unable to load Resource " + ALL_SHAPES));
		final ProcessConfiguration otherVersion = config(FhirVersionEnum.R5, output, valueSets);
		// The FHIR context does carry over: it was made for R4, so asking for R5 on the same
		// container fails.
		assertTrue(failureOf(build, otherVersion).contains("Changing the FHIR version after context instantiation is not allowed."));
	}

	@ParameterizedTest
	@EnumSource(value = FhirVersionEnum.class, names = {"R4B", "R5"})
	void otherVersionsArePackagesReadThenNotYetSupported(final FhirVersionEnum version, @TempDir final Path output) throws Exception {
		final ProcessConfiguration config = config(version, output, valueSets);
		valueSetEnum(config, ALL_SHAPES, "Shape");
		// A one-element array, because the lambda cannot assign a local variable. The failure is
		// read after logOf returns.
		final String[] failure = new String[1];
		final String log = logOf(() -> failure[0] = failureOf(container(), config));
		// R4B and R5 get as far as loading the packages, as the log shows, and only then fail as
		// unsupported.
		assertTrue(log.contains("Loaded package test.valuesets version 1.0.0"), log);
		assertTrue(failure[0].contains("FHIR version " + version + " is not yet supported"), failure[0]);
	}
}
