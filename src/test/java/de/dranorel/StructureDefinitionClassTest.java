/*
 * Generates classes once for five StructureDefinitions of the structures package, compiles them,
 * and checks the compiled classes through reflection and through HAPI's R4 JSON parser.
 * generateEveryClass supplies the class loader and the captured log that most tests share. The
 * nested-instantiation and failure tests each run the goal again into their own output folder.
 * Generated members are reached by name through reflection, because this test code is compiled
 * before those classes exist.
 */
package de.dranorel;

import static de.dranorel.Fixtures.compile;
import static de.dranorel.Fixtures.config;
import static de.dranorel.Fixtures.container;
import static de.dranorel.Fixtures.logOf;
import static de.dranorel.Fixtures.messages;
import static de.dranorel.Fixtures.pack;
import static de.dranorel.Fixtures.runGoal;
import static de.dranorel.Fixtures.structureClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.api.annotation.Block;
import ca.uhn.fhir.model.api.annotation.Child;
import ca.uhn.fhir.model.api.annotation.DatatypeDef;
import ca.uhn.fhir.model.api.annotation.Extension;
import ca.uhn.fhir.model.api.annotation.ResourceDef;
import ca.uhn.fhir.parser.IParser;

import de.dranorel.process.config.NestedClassConfiguration;
import de.dranorel.process.config.ProcessConfiguration;
import de.dranorel.process.config.StructureClassInstantiation;
import de.dranorel.process.config.StructureDefinitionClassConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.BackboneElement;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.Observation;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Quantity;
import org.hl7.fhir.r4.model.StringType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The classes that the goal writes for StructureDefinitions, compiled and used with HAPI.
 */
class StructureDefinitionClassTest {

	/**
	 * Prefix of the StructureDefinition URIs in the structures package.
	 */
	private static final String SD = "http://test.org/StructureDefinition/";

	@TempDir
	static Path folder;
	/**
	 * The packed structures archive, reused by the tests that run the goal again.
	 */
	static File structures;
	/**
	 * Standard error of the shared run; the generation order is read from it.
	 */
	static String log;
	/**
	 * Loads the classes compiled from the shared run's output.
	 */
	static ClassLoader generated;

	@BeforeAll
	static void generateEveryClass() throws Exception {
		structures = pack(folder, "structures");
		final ProcessConfiguration config = config(FhirVersionEnum.R4, folder.resolve("out"), structures);
		// configured child first, so the parent class comes first only by the dependencies
		structureClass(config, SD + "special-patient", "SpecialPatient");
		// Rating is configured, so TestPatient's rating extension is typed by the generated Rating
		// class rather than by a value type.
		structureClass(config, SD + "shape-coding", "ShapeCoding");
		structureClass(config, SD + "rating", "Rating");
		structureClass(config, SD + "temperature", "Temperature");
		// TestPatient also gets a nested Contact class for its Patient.contact element.
		withContact(structureClass(config, SD + "test-patient", "TestPatient"), "Patient.contact", StructureClassInstantiation.CONCRETE);
		log = logOf(() -> runGoal(container(), config));
		// The whole output folder is compiled at once, so classes that refer to each other compile
		// together.
		generated = compile(folder.resolve("out"));
	}

	/**
	 * Replaces any nested classes of the entry with a single Contact class that extends HAPI's R4
	 * Patient.ContactComponent. The element id says where it attaches, and an id that is not in
	 * the element tree fails the goal.
	 */
	static void withContact(final StructureDefinitionClassConfiguration entry, final String elementId, final StructureClassInstantiation instantiation) {
		final NestedClassConfiguration nested = new NestedClassConfiguration();
		nested.setElementId(elementId);
		nested.setClassName("Contact");
		nested.setSuperClass("org.hl7.fhir.r4.model.Patient.ContactComponent");
		nested.setInstantiation(instantiation);
		entry.setNestedClasses(List.of(nested));
	}

	/**
	 * Every generated class here uses the default namespace set by Fixtures.config.
	 */
	private static Class<?> load(final String name) throws ClassNotFoundException {
		return generated.loadClass("test.generated." + name);
	}

	/**
	 * Takes the first public method, inherited ones included, whose name and argument count match
	 * and, when there are arguments, whose first parameter accepts the first argument. Only the
	 * first argument is checked. A primitive parameter never matches, because isInstance is false
	 * for a primitive class. If nothing matches, orElseThrow fails the test.
	 */
	private static Object call(final Object target, final String method, final Object... arguments) throws Exception {
		final Method found = Arrays.stream(target.getClass().getMethods())
				.filter(m -> m.getName().equals(method) && m.getParameterCount() == arguments.length)
				.filter(m -> arguments.length == 0 || m.getParameterTypes()[0].isInstance(arguments[0])).findFirst().orElseThrow();
		return found.invoke(target, arguments);
	}

	@Test
	@SuppressWarnings("unchecked")
	void hapiParsesAResourceIntoTheGeneratedClassAndWritesItsExtensionsBack() throws Exception {
		final IParser parser = FhirContext.forR4().newJsonParser();
		// The class is only known by name, so it is cast to let the parser build an instance of
		// it.
		final Class<? extends IBaseResource> type = (Class<? extends IBaseResource>) load("TestPatient");
		final IBaseResource patient = parser.parseResource(type,
				"{\"resourceType\":\"Patient\",\"active\":true,\"extension\":[{\"url\":\"" + SD + "favorite-color\",\"valueCode\":\"red\"}]}");
		assertEquals("red", call(patient, "getFavoriteColor"));
		assertNull(call(patient, "getDoNotContact"), "an absent primitive reads as null");
		// Passing a String selects the setFavoriteColor overload that takes a String.
		call(patient, "setFavoriteColor", "blue");
		// Invoked directly, because call cannot match the primitive boolean parameter.
		type.getMethod("setDoNotContact", boolean.class).invoke(patient, true);
		final String written = parser.encodeResourceToString(patient);
		assertTrue(written.contains("{\"url\":\"" + SD + "favorite-color\",\"valueCode\":\"blue\"}"), written);
		// do-not-contact is written under modifierExtension and favorite-color under extension,
		// according to how each field is marked.
		assertTrue(written.contains("\"modifierExtension\":[{\"url\":\"" + SD + "do-not-contact\",\"valueBoolean\":true}]"), written);
	}

	@Test
	void extensionSlicesBecomeExtensionFieldsTypedByTheirValueOrGeneratedClass() throws Exception {
		final Class<?> patient = load("TestPatient");
		// The resource annotation carries the profile's URL, and the parser relies on it when
		// mapping a resource to this class.
		assertEquals(SD + "test-patient", patient.getAnnotation(ResourceDef.class).profile());
		final Field color = patient.getDeclaredField("favoriteColor");
		assertEquals(CodeType.class, color.getType());
		assertEquals(SD + "favorite-color", color.getAnnotation(Extension.class).url());
		// rating repeats and is typed by the configured Rating class; the unconfigured
		// favorite-color is typed by its value, CodeType.
		assertEquals("java.util.List<test.generated.Rating>", patient.getDeclaredField("rating").getGenericType().getTypeName());
		final Field doNotContact = patient.getDeclaredField("doNotContact");
		assertEquals(BooleanType.class, doNotContact.getType());
		assertTrue(doNotContact.getAnnotation(Child.class).modifier());
		// The modifier flag is set on both annotations; this flag is what places the field under
		// modifierExtension when HAPI encodes the resource.
		assertTrue(doNotContact.getAnnotation(Extension.class).isModifier());
		final String source = Files.readString(folder.resolve("out/test/generated/TestPatient.java"));
		// Texts from the StructureDefinition reach the Javadoc with their $ characters unchanged.
		assertTrue(source.contains(" * Test structure test-patient for the $everything operation.\n"), source);
		assertTrue(source.contains(" * The favorite color, as $color.\n"), source);
	}

	@Test
	void addedElementsGetTheAccessorsOfTheirKind() throws Exception {
		final Class<?> patient = load("TestPatient");
		// single primitive, repeating primitive, single element, repeating element, single choice, repeating choice
		assertEquals(String.class, patient.getMethod("getNickname").getReturnType());
		assertEquals(String.class, patient.getMethod("getWebsite").getReturnType());
		// An add method returns the class itself, so calls can be chained. The Element variant
		// returns the new StringType.
		assertEquals(patient, patient.getMethod("addAlias", String.class).getReturnType());
		assertEquals(StringType.class, patient.getMethod("addAliasElement").getReturnType());
		assertEquals(Coding.class, patient.getMethod("getShape").getReturnType());
		assertEquals(Coding.class, patient.getMethod("getShapesFirstRep").getReturnType());
		// The typed getter's name ends in the type name, IntegerType here.
		assertEquals(IntegerType.class, patient.getMethod("getScoreIntegerType").getReturnType());
		assertEquals(patient, patient.getMethod("addNote", Coding.class).getReturnType());
		// A public no-argument constructor is needed here, and HAPI also needs it to build parsed
		// resources.
		final Object instance = patient.getConstructor().newInstance();
		call(instance, "addAlias", "Al");
		call(instance, "setScore", new IntegerType(7));
		// getAlias returns the element list. Each entry's toString gives its text.
		assertEquals("Al", ((List<?>) call(instance, "getAlias")).stream().map(Object::toString).findFirst().orElseThrow());
		assertEquals(7, ((IntegerType) call(instance, "getScoreIntegerType")).getValue());
		// the repeating choice has no makeProperty branch of its own, so it must not fall into website's
		assertThrows(FHIRException.class, () -> ((Base) instance).makeProperty("note".hashCode(), "note"));
	}

	@Test
	void fixedAndPatternValuesArePresetExceptMetaProfileAndExtensionUrl() throws Exception {
		// create is a static factory that returns an instance with the profile's fixed and pattern
		// values set.
		final Patient patient = (Patient) load("TestPatient").getMethod("create").invoke(null);
		assertTrue(patient.getActive());
		final Coding shape = (Coding) call(patient, "getShape");
		assertEquals("http://test.org/CodeSystem/shapes", shape.getSystem());
		assertEquals("square", shape.getCode());
		// No profile is added to meta.
		assertFalse(patient.getMeta().hasProfile());
		// ShapeCoding's create sets the system taken from the pattern of the datatype profile.
		assertEquals("http://test.org/CodeSystem/shapes", ((Coding) load("ShapeCoding").getMethod("create").invoke(null)).getSystem());
		// Temperature's create sets the system and code on the observation's Quantity value.
		final Quantity temperature = ((Observation) load("Temperature").getMethod("create").invoke(null)).getValueQuantity();
		assertEquals("http://unitsofmeasure.org", temperature.getSystem());
		assertEquals("Cel", temperature.getCode());
		// Rating has no create method.
		assertFalse(Arrays.stream(load("Rating").getDeclaredMethods()).anyMatch(m -> m.getName().equals("create")));
	}

	@Test
	void complexExtensionBecomesABlockOfItsInnerExtensions() throws Exception {
		final Class<?> rating = load("Rating");
		assertNotNull(rating.getAnnotation(Block.class));
		assertEquals(BackboneElement.class, rating.getSuperclass());
		// Inner extensions keep their URL as written: score is relative, while color refers to the
		// standalone favorite-color extension by its full URL.
		assertEquals("score", rating.getDeclaredField("score").getAnnotation(Extension.class).url());
		assertEquals(IntegerType.class, rating.getDeclaredField("score").getType());
		assertEquals(SD + "favorite-color", rating.getDeclaredField("color").getAnnotation(Extension.class).url());
	}

	@Test
	void dataTypeProfileBecomesADatatype() throws Exception {
		final Class<?> coding = load("ShapeCoding");
		assertNotNull(coding.getAnnotation(DatatypeDef.class));
		// A profile on a datatype extends the HAPI datatype class instead of a resource or
		// BackboneElement.
		assertEquals(Coding.class, coding.getSuperclass());
	}

	@Test
	@SuppressWarnings("unchecked")
	void profileOfAConfiguredProfileExtendsItsClassWhichIsGeneratedFirst() throws Exception {
		final Class<?> special = load("SpecialPatient");
		// Because TestPatient is configured, the child profile extends its generated class rather
		// than HAPI's Patient.
		assertEquals(load("TestPatient"), special.getSuperclass());
		// the tightened favoriteColor slice stays declared by the parent class alone
		assertEquals(List.of("secondColor"), Arrays.stream(special.getDeclaredFields()).map(Field::getName).toList());
		final IBaseResource patient = FhirContext.forR4().newJsonParser().parseResource((Class<? extends IBaseResource>) special,
				"{\"resourceType\":\"Patient\",\"extension\":[{\"url\":\"" + SD + "favorite-color\",\"valueCode\":\"red\"}]}");
		// getFavoriteColor is inherited from TestPatient, and parsing into the child class still
		// fills it.
		assertEquals("red", call(patient, "getFavoriteColor"));
		// The trailing space stops a match on a longer class name that starts the same way.
		// indexOf compares the first occurrences in the log.
		assertTrue(log.indexOf("Generating class test.generated.TestPatient ") < log.indexOf("Generating class test.generated.SpecialPatient "), log);
	}

	@ParameterizedTest
	@EnumSource(StructureClassInstantiation.class)
	void configuredElementBecomesANestedBlockOfTheConfiguredInstantiation(final StructureClassInstantiation instantiation,
			@TempDir final Path output) throws Exception {
		// Each instantiation needs its own run and output folder, because the nested configuration
		// differs. Rating is configured as in the shared run.
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, structures);
		structureClass(config, SD + "rating", "Rating");
		withContact(structureClass(config, SD + "test-patient", "TestPatient"), "Patient.contact", instantiation);
		runGoal(container(), config);
		// The nested class is loaded by its binary name, with $ between the outer and the inner
		// class.
		final Class<?> contact = compile(output).loadClass("test.generated.TestPatient$Contact");
		assertNotNull(contact.getAnnotation(Block.class));
		assertEquals(Patient.ContactComponent.class, contact.getSuperclass());
		// ABSTRACT makes only the nested class abstract; CONCRETE leaves it concrete.
		assertEquals(instantiation == StructureClassInstantiation.ABSTRACT, Modifier.isAbstract(contact.getModifiers()));
		// The extension slice inside the contact element becomes a field of the nested class.
		assertEquals(CodeType.class, contact.getDeclaredField("contactColor").getType());
	}

	/**
	 * The columns are the structure name, the element id for a nested class, and the expected
	 * text. An empty column reaches the test as null, so that row gets no nested class.
	 * special-patient fails because its parent TestPatient is not configured in this run.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"unsnapped-patient |                 | No snapshot is provided for StructureDefinition " + SD + "unsnapped-patient",
			"special-patient   |                 | is neither a framework type nor configured for class generation",
			"test-patient      | Patient.nothing | Unable to locate element Patient.nothing in element tree",
			"broken-rating     |                 | Slice Extension.extension:color has no or multiple type entries, expected exactly one",
			"valueless-extension |               | Unable to determine extension type of StructureDefinition ValuelessExtension"})
	void structuresThatCannotBeRepresentedFailTheGoal(final String structure, final String nestedElement, final String message,
			@TempDir final Path output) {
		final ProcessConfiguration config = config(FhirVersionEnum.R4, output, structures);
		structureClass(config, SD + "rating", "Rating");
		// Every failing structure is configured under the same class name, so only the structure
		// decides the failure.
		final StructureDefinitionClassConfiguration entry = structureClass(config, SD + structure, "Failing");
		if (nestedElement != null) {
			withContact(entry, nestedElement, StructureClassInstantiation.CONCRETE);
		}
		// Keeps the exception so that its message chain can be shown when the assertion fails.
		final MojoExecutionException failure = assertThrows(MojoExecutionException.class, () -> runGoal(container(), config));
		assertTrue(messages(failure).contains(message), messages(failure));
	}
}
