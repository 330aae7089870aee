/*
 * Provides the helpers the tests use to run the generate goal the way one Maven build would.
 * container wires a GenerateMojo through Sisu and Guice. pack and archive build gzipped tar
 * packages, and config, valueSetEnum and structureClass assemble a ProcessConfiguration. runGoal
 * copies each declared field of that configuration onto the mojo field of the same name and
 * executes it. compile then turns the written sources into loadable classes. messages and logOf
 * turn failures and log output into plain text that tests match with contains.
 */
package de.dranorel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.uhn.fhir.context.FhirVersionEnum;

import com.google.common.base.Throwables;
import com.google.inject.Guice;
import com.google.inject.Injector;

import de.dranorel.process.config.PackageSourceConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;
import de.dranorel.process.config.ValueSetEnumConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.maven.project.MavenProject;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;

/**
 * Runs the goal as Maven does: the beans wired by Sisu from the plugin's index, the mojo's
 * parameters set on its fields. Packs test packages and compiles what the goal generates.
 */
public final class Fixtures {

	/**
	 * Only static helpers; no instance is made.
	 */
	private Fixtures() {}

	/**
	 * A container like the one of one Maven build: its singletons live as long as it does.
	 */
	public static Injector container() {
		// The class space scans with the same loader that loaded GenerateMojo, so its beans
		// resolve against the classes the tests also use.
		final ClassLoader loader = GenerateMojo.class.getClassLoader();
		// The code source location is the folder or jar holding the compiled plugin classes. With
		// BeanScanning.INDEX, only the beans listed in the Sisu index found there are bound, not
		// every class on the path.
		final URL pluginClasses = GenerateMojo.class.getProtectionDomain().getCodeSource().getLocation();
		// GenerateMojo is bound explicitly so runGoal can ask the injector for it. Each call
		// builds a new injector, so a test that wants state shared between executions must keep
		// one and pass it to runGoal each time.
		return Guice.createInjector(new WireModule(
				new SpaceModule(new URLClassSpace(loader, new URL[] {pluginClasses}), BeanScanning.INDEX),
				binder -> binder.bind(GenerateMojo.class)));
	}

	/**
	 * Packs the files of src/test/resources/fhir/{name} under package/ into a .tgz in the folder.
	 */
	public static File pack(final Path folder, final String name) throws IOException {
		// A TreeMap sorts the entries by path, so the archive order does not depend on the order
		// in which Files.list returns the files.
		final Map<String, byte[]> entries = new TreeMap<>();
		// Files.list is not recursive and yields only the direct children. The try closes the
		// directory stream.
		try (Stream<Path> files = Files.list(Path.of("src/test/resources/fhir", name))) {
			for (final Path file : files.toList()) {
				// Every file is stored under package/; GenerateGoalTest shows that the goal
				// rejects an archive without that folder.
				entries.put("package/" + file.getFileName(), Files.readAllBytes(file));
			}
		}
		return archive(folder.resolve(name + ".tgz"), entries);
	}

	/**
	 * Writes the entries, each a path and its content, into a .tgz file.
	 */
	public static File archive(final Path target, final Map<String, byte[]> entries) throws IOException {
		// Closing the tar stream in the try finishes the archive and then the gzip stream beneath
		// it; the resources close in reverse order.
		try (OutputStream out = Files.newOutputStream(target);
				TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
			for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
				// The entry name is the map key, such as package/package.json, so nested paths and
				// folders other than package/ can be built.
				final TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
				// The size must be set before putArchiveEntry, because the tar header records it
				// and the stream checks the bytes written against it.
				tarEntry.setSize(entry.getValue().length);
				tar.putArchiveEntry(tarEntry);
				tar.write(entry.getValue());
				// Closing the entry pads its data to the tar record boundary before the next
				// header.
				tar.closeArchiveEntry();
			}
		}
		return target.toFile();
	}

	/**
	 * Each given file becomes one PackageSourceConfiguration in argument order, and every entry
	 * falls back to the namespace test.generated. The output path is stored as a string.
	 */
	public static ProcessConfiguration config(final FhirVersionEnum version, final Path output, final File... packages) {
		final ProcessConfiguration config = new ProcessConfiguration();
		config.setFhirVersion(version);
		config.setOutputPath(output.toString());
		config.setDefaultNamespace("test.generated");
		final List<PackageSourceConfiguration> sources = new ArrayList<>();
		for (final File file : packages) {
			final PackageSourceConfiguration source = new PackageSourceConfiguration();
			source.setSourceFile(file);
			sources.add(source);
		}
		config.setPackageSources(sources);
		// These lists start empty rather than null, so valueSetEnum and structureClass can copy
		// them and append.
		config.setValueSetEnums(new ArrayList<>());
		config.setStructureDefinitionClasses(new ArrayList<>());
		return config;
	}

	/**
	 * The list is copied before adding, so the configuration's current list need not be
	 * modifiable. The returned entry is the same object the configuration holds, so callers can
	 * still set its target namespace. Left unset, that namespace is empty and the default applies.
	 */
	public static ValueSetEnumConfiguration valueSetEnum(final ProcessConfiguration config, final String valueSet, final String enumName) {
		final ValueSetEnumConfiguration entry = new ValueSetEnumConfiguration();
		entry.setValueSet(URI.create(valueSet));
		entry.setEnumName(enumName);
		final List<ValueSetEnumConfiguration> entries = new ArrayList<>(config.getValueSetEnums());
		entries.add(entry);
		config.setValueSetEnums(entries);
		return entry;
	}

	public static StructureDefinitionClassConfiguration structureClass(final ProcessConfiguration config, final String structureDefinition,
			final String className) {
		final StructureDefinitionClassConfiguration entry = new StructureDefinitionClassConfiguration();
		entry.setStructureDefinition(URI.create(structureDefinition));
		entry.setClassName(className);
		// Same copy-and-append as valueSetEnum. The new entry has no instantiation and no nested
		// classes, and getNestedClasses turns the null list into an empty one.
		final List<StructureDefinitionClassConfiguration> entries = new ArrayList<>(config.getStructureDefinitionClasses());
		entries.add(entry);
		config.setStructureDefinitionClasses(entries);
		return entry;
	}

	/**
	 * Runs the goal with the configuration's values as its parameters and returns the project.
	 */
	public static MavenProject runGoal(final Injector container, final ProcessConfiguration config) throws Exception {
		// Each call asks the container for a mojo. Beans it depends on that the container keeps as
		// singletons are shared by every run on the same container.
		final GenerateMojo mojo = container.getInstance(GenerateMojo.class);
		final MavenProject project = new MavenProject();
		// The project is set reflectively, as Maven would inject it. After the run it carries the
		// source roots the goal added.
		setField(mojo, "project", project);
		// This requires GenerateMojo to declare a field of the same name for every field declared
		// by ProcessConfiguration; otherwise getDeclaredField throws NoSuchFieldException. The
		// values are assigned as the same objects, and nulls are passed on too.
		for (final Field field : ProcessConfiguration.class.getDeclaredFields()) {
			field.setAccessible(true);
			setField(mojo, field.getName(), field.get(config));
		}
		mojo.execute();
		return project;
	}

	/**
	 * getDeclaredField searches only the target's own class, not its superclasses.
	 */
	private static void setField(final Object target, final String name, final Object value) throws ReflectiveOperationException {
		final Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Compiles every generated source below the folder and returns a loader for the classes.
	 */
	public static ClassLoader compile(final Path sources) throws IOException {
		// Classes go to a classes folder inside the sources folder. The classpath is Surefire's
		// test class path when that property is set, and otherwise the JVM's own, so HAPI and the
		// plugin's classes resolve. -proc:none turns annotation processing off.
		final List<String> arguments = new ArrayList<>(List.of("-d", sources.resolve("classes").toString(), "-classpath",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-proc:none"));
		try (Stream<Path> files = Files.walk(sources)) {
			// Only files ending in .java are passed; anything else the walk finds, including the
			// classes folder, is skipped.
			files.filter(f -> f.toString().endsWith(".java")).map(Path::toString).forEach(arguments::add);
		}
		// getSystemJavaCompiler returns a compiler only when the tests run on a JDK.
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// With null streams, javac writes its diagnostics to the standard streams. A non-zero
		// result fails the test here, before any class is loaded.
		assertEquals(0, compiler.run(null, null, null, arguments.toArray(String[]::new)), "generated sources compile");
		// The parent is the test loader, so the generated classes link against the same HAPI
		// classes the tests cast to, such as Patient and Coding.
		return new URLClassLoader(new URL[] {sources.resolve("classes").toUri().toURL()}, Fixtures.class.getClassLoader());
	}

	/**
	 * The messages of the exception and of all its causes, one a line.
	 */
	public static String messages(final Throwable failure) {
		// The chain runs from the given exception down to its root cause. A null message is joined
		// as the text "null", so a contains check can match text from any level.
		return Throwables.getCausalChain(failure).stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
	}

	/**
	 * Runs the action and returns what the loggers wrote meanwhile.
	 */
	public static String logOf(final ThrowingRunnable action) throws Exception {
		// Only System.err is captured; GenerateGoalTest expects the logger lines, such as those
		// prefixed with WARN, to appear there. The stream autoflushes so that nothing stays
		// buffered.
		final PrintStream original = System.err;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			// The original stream is restored even when the action throws. The exception then
			// propagates and the captured text is discarded.
			System.setErr(original);
		}
		return buffer.toString();
	}

	/**
	 * Exists because Runnable.run cannot throw checked exceptions, while runGoal does.
	 */
	public interface ThrowingRunnable {
		void run() throws Exception;
	}
}
