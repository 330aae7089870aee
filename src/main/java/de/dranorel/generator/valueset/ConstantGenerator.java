/*
 * Turns a FHIR ValueSet's compose includes into enum constants, each carrying a constant name,
 * code, system and display. generateEnumConstants hands the includes to
 * generateEnumConstantsForIncludes. For each include, that method collects constants from the
 * referenced ValueSets (expanded by calling generateEnumConstants again) and from the referenced
 * code system, through filters, listed concepts or all of its concepts. Several ValueSets, or
 * several filters, in one include are intersected, as are the ValueSet and code system results
 * when both are present. Includes are then unioned on system and code. References are resolved
 * through the package registry, and unavailable, ambiguous or malformed references, like
 * exclusions, end in a GeneratorException.
 */
package de.dranorel.generator.valueset;

import static java.lang.String.format;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorProvider;
import de.dranorel.accessors.model.ICanonicalTypeAccessor;
import de.dranorel.accessors.model.ICodeSystemAccessor;
import de.dranorel.accessors.model.IConceptDefinitionComponentAccessor;
import de.dranorel.accessors.model.IConceptReferenceComponentAccessor;
import de.dranorel.accessors.model.IConceptSetComponentAccessor;
import de.dranorel.accessors.model.IConceptSetFilterComponentAccessor;
import de.dranorel.accessors.model.IValueSetAccessor;
import de.dranorel.accessors.model.IValueSetComposeComponentAccessor;
import de.dranorel.fhir.FhirUtilities;
import de.dranorel.generator.GeneratorException;
import de.dranorel.packages.AmbiguousResourceURIException;
import de.dranorel.packages.FhirResourceType;
import de.dranorel.packages.IPackageRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.XSlf4j;

import org.hl7.fhir.instance.model.api.IBaseResource;

@XSlf4j
@Named
@SuppressWarnings({"UnstableApiUsage"})
public class ConstantGenerator implements IConstantGenerator {

  // Matches each hyphen and dot, which convertCodeToConstantName replaces with underscores, so
  // "a-b.c" becomes "A_B_C".
  private static final Pattern HYPHEN_DOT_PATTERN = Pattern.compile("[-.]");

  // Display used when neither the include's concept nor the matching code system concept carries
  // one.
  private static final String DESCRIPTION_ERROR_FALLBACK = "(no description available)";

  // Resolves canonical URLs to single resources in loadResource.
  private final IPackageRegistry packageRegistry;
  // Wraps the loaded resources in CodeSystem and ValueSet accessors.
  private final IAccessorProvider accessorProvider;
  // Evaluates an include filter against a loaded code system.
  private final IFilterCalculator filterCalculator;

  @Inject
  public ConstantGenerator(IPackageRegistry packageRegistry,
      IAccessorProvider accessorProvider,
      IFilterCalculator filterCalculator) {
    this.packageRegistry = packageRegistry;
    this.accessorProvider = accessorProvider;
    this.filterCalculator = filterCalculator;
  }

  // A ValueSet with no compose or no includes yields an empty list, and the ValueSet URL must be
  // present or orElseThrow throws NoSuchElementException. Exclusions are checked only after all
  // includes have been resolved, so a failure while loading an include is raised first.
  @Override
  public ImmutableList<EnumConstant> generateEnumConstants(IValueSetAccessor valueSetAccessor)
      throws GeneratorException {
    log.entry(valueSetAccessor);
    String valueSetUrl = valueSetAccessor.getUrl().orElseThrow();
    Set<EnumConstant> result = Set.of();

    Optional<IValueSetComposeComponentAccessor> compose = valueSetAccessor.getCompose();
    if (compose.isPresent()) {
      ImmutableList<IConceptSetComponentAccessor> includes = compose.get().getInclude();
      if (!includes.isEmpty()) {
        result = generateEnumConstantsForIncludes(valueSetAccessor, includes);
      }
      ImmutableList<IConceptSetComponentAccessor> excludes = compose.get().getExclude();
      if (!excludes.isEmpty()) {
        throw log.throwing(
            new GeneratorException(
                format("The ValueSet %s uses exclusions, which are currently not supported",
                    valueSetUrl)));
      }
    }
    // The list order follows HashSet iteration, not the order of the includes or concepts.
    return log.exit(ImmutableList.copyOf(result));
  }


  // Builds the union of all includes, keyed on system and code.
  private Set<EnumConstant> generateEnumConstantsForIncludes(IValueSetAccessor accessor,
      ImmutableList<IConceptSetComponentAccessor> includes) throws GeneratorException {
    log.entry();
    String valueSetUrl = accessor.getUrl().orElseThrow();
    HashSet<EnumConstant> constants = new HashSet<>();
    for (IConceptSetComponentAccessor include : includes) {
      // an include may reference ValueSets and a CodeSystem at the same time, in which case only
      // constants contained in both the referenced ValueSets and the CodeSystem are used.
      Set<EnumConstant> valueSetConstants = collectReferencedValueSetConstants(valueSetUrl,
          include);
      // Both collectors run for every include and return an empty set when their reference is
      // absent, so the branch below only picks which result counts.
      Set<EnumConstant> codeSystemConstants = collectCodeSystemConstants(valueSetUrl, include);

      ImmutableList<ICanonicalTypeAccessor> valueSetReferences = include.getValueSet();
      Optional<String> codeSystemReference = include.getSystem();

      Set<EnumConstant> includeConstants;
      // For example, ValueSet constants {S|x, S|y} and code system constants {S|y, S|z} leave
      // {S|y}, keeping the ValueSet side's display and name.
      if (!valueSetReferences.isEmpty() && codeSystemReference.isPresent()) {
        // both lists need to be intersected constant wise
        includeConstants = calculateConstantIntersections(valueSetConstants, codeSystemConstants);
      } else if (codeSystemReference.isPresent()) {
        includeConstants = codeSystemConstants;
      } else {
        includeConstants = valueSetConstants;
      }
      // The union is taken on system and code, so a code keeps the display of the first include
      // that holds it.
      for (EnumConstant constant : includeConstants) {
        // A plain HashSet.add would not do here, since Lombok's @Value equality compares every
        // field, including display and constant name, and would keep duplicates of one code.
        if (constants.stream().noneMatch(constant::equalsOnSystemAndCode)) {
          constants.add(constant);
        }
      }
    }
    return log.exit(constants);
  }


  // Returns the intersection of all ValueSets the include references, or an empty set when it
  // references none.
  private Set<EnumConstant> collectReferencedValueSetConstants(String valueSetUrl,
      IConceptSetComponentAccessor conceptSetAccessor)
      throws GeneratorException {
    log.entry(conceptSetAccessor);
    Set<EnumConstant> result = new HashSet<>();
    ImmutableList<ICanonicalTypeAccessor> valueSetReferences = conceptSetAccessor.getValueSet();
    if (!valueSetReferences.isEmpty()) {

      boolean isFirst = true;
      for (ICanonicalTypeAccessor valueSetReference : valueSetReferences) {
        // Each reference must have a value, and loading fails with a GeneratorException if the
        // ValueSet is missing or ambiguous.
        IValueSetAccessor referencedValueSet = loadValueSet(valueSetUrl,
            valueSetReference.getValue().orElseThrow());
        Set<EnumConstant> valueSetEnumConstants = new HashSet<>(
            generateEnumConstants(referencedValueSet));
        // The first set seeds the intersection, because starting from the empty result would keep
        // every later intersection empty.
        if (isFirst) {
          result = valueSetEnumConstants;
          isFirst = false;
        } else {
          // For example, A {a,b,c} and B {b,c,d} give {b,c}, and a third C {c,e} then gives {c}.
          result = calculateConstantIntersections(result, valueSetEnumConstants);
        }
      }
      // only if the include references a value set we include its constants.
    }
    return log.exit(result);
  }


  // Returns nothing unless the include names a system. Filters take precedence over listed
  // concepts, and with neither present, every concept of the code system is used.
  private Set<EnumConstant> collectCodeSystemConstants(String valueSetUrl,
      IConceptSetComponentAccessor conceptSetAccessor) throws GeneratorException {
    log.entry(conceptSetAccessor);
    Set<EnumConstant> result = new HashSet<>();

    Optional<String> codeSystemUrl = conceptSetAccessor.getSystem();
    if (codeSystemUrl.isPresent()) {
      ICodeSystemAccessor codeSystem = loadCodeSystem(valueSetUrl, codeSystemUrl.get());
      ImmutableList<IConceptSetFilterComponentAccessor> filters = conceptSetAccessor.getFilter();

      // both parts can be found in include. filter and concept are mutually exclusive.
      if (!filters.isEmpty()) {
        // now we need to find matching concepts in the codesystem

        boolean isFirst = true;
        // Each filter narrows the result: the constants for all filters are intersected in the
        // same seeded way as the referenced ValueSets.
        for (IConceptSetFilterComponentAccessor filter : filters) {
          ImmutableList<IConceptDefinitionComponentAccessor> filteredConcepts = filterCalculator.getMatchingConcepts(
              valueSetUrl, filter, codeSystem);

          Set<EnumConstant> filterEnumConstants = getConstantsFromCodeSystemConcepts(
              filteredConcepts, codeSystemUrl.get());

          if (isFirst) {
            result = filterEnumConstants;
            isFirst = false;
          } else {
            result = calculateConstantIntersections(result, filterEnumConstants);
          }
        }
      } else {
        ImmutableList<IConceptReferenceComponentAccessor> valueSetConcepts = conceptSetAccessor.getConcept();
        // The concepts passed through FhirUtilities.flattenConceptHierarchy serve both for display
        // lookup and, when no concepts are listed, as the whole result.
        ImmutableList<IConceptDefinitionComponentAccessor> codeSystemConcepts = FhirUtilities.flattenConceptHierarchy(
            codeSystem.getConcept());
        // Listed concepts become constants even if the code system has no such code; only their
        // display falls back.
        if (!valueSetConcepts.isEmpty()) {

          // now we have to match with the codeSystem extracting all referenced concepts
          result = getConstantsFromValueSetConcepts(valueSetConcepts, codeSystemConcepts,
              codeSystemUrl.get());
        } else {
          // we can directly use codeSystemConcepts

          result = getConstantsFromCodeSystemConcepts(codeSystemConcepts, codeSystemUrl.get());
        }
      }
    }
    return log.exit(result);
  }


  // Display priority is the listed concept's own display, then the first code system concept with
  // the same code, then the fallback text. Every listed concept must have a code, or orElseThrow
  // throws NoSuchElementException.
  private Set<EnumConstant> getConstantsFromValueSetConcepts(
      List<IConceptReferenceComponentAccessor> valueSetConcepts,
      List<IConceptDefinitionComponentAccessor> codeSystemConcepts, String codeSystemUrl) {
    log.entry(valueSetConcepts, codeSystemConcepts);
    Set<EnumConstant> constants = new HashSet<>();
    for (IConceptReferenceComponentAccessor valueSetConcept : valueSetConcepts) {
      constants.add(EnumConstant.builder()
          .withConstantName(
              convertCodeToConstantName(valueSetConcept.getCode().orElseThrow()))
          .withCode(valueSetConcept.getCode().orElseThrow())
          .withDisplay(Optional.of(getDisplayForValueSetConcept(valueSetConcept, codeSystemConcepts)
              // default (on error) of (no description available)
              .orElse(DESCRIPTION_ERROR_FALLBACK)))
          .withSystem(codeSystemUrl)
          .build());
    }
    return log.exit(constants);
  }

  // Returns empty only when the listed concept has no display and no code system concept supplies
  // one.
  private Optional<String> getDisplayForValueSetConcept(
      IConceptReferenceComponentAccessor valueSetConcept,
      List<IConceptDefinitionComponentAccessor> codeSystemConcepts) {
    Optional<String> description = valueSetConcept.getDisplay();
    if (description.isEmpty()) {
      Optional<IConceptDefinitionComponentAccessor> relatedCodeSystemConcept = findRelatedCodeSystemConceptForValueSetConcept(
          valueSetConcept,
          codeSystemConcepts);
      if (relatedCodeSystemConcept.isPresent()) {
        // The matching code system concept may lack a display itself, which leaves the result
        // empty.
        description = relatedCodeSystemConcept.get().getDisplay();
      }
    }
    return description;
  }

  // Matches on exact string equality of the code and skips code system concepts that have no code;
  // the first match in list order wins.
  private Optional<IConceptDefinitionComponentAccessor> findRelatedCodeSystemConceptForValueSetConcept(
      IConceptReferenceComponentAccessor valueSetConcept,
      List<IConceptDefinitionComponentAccessor> codeSystemConcepts) {
    return codeSystemConcepts.stream().filter(
            codeSytemConcept -> codeSytemConcept.getCode().isPresent() && codeSytemConcept.getCode()
                .get().equals(valueSetConcept.getCode().orElseThrow())).
        findFirst();
  }


  // Every concept must carry a code, or orElseThrow throws NoSuchElementException.
  private Set<EnumConstant> getConstantsFromCodeSystemConcepts(
      List<IConceptDefinitionComponentAccessor> codeSystemConcepts, String codeSystemUrl) {
    log.entry(codeSystemConcepts);
    Set<EnumConstant> constants = new HashSet<>();
    for (IConceptDefinitionComponentAccessor concept : codeSystemConcepts) {
      constants.add(EnumConstant.builder()
          .withConstantName(
              convertCodeToConstantName(concept.getCode().orElseThrow()))
          .withCode(concept.getCode().orElseThrow())
          .withDisplay(Optional.of(concept.getDisplay()
              // default (on error) of (no description available)
              .orElse(DESCRIPTION_ERROR_FALLBACK)))
          .withSystem(codeSystemUrl)
          .build());
    }
    return log.exit(constants);
  }


  // Fails with a GeneratorException through loadResource if the code system cannot be resolved
  // uniquely.
  private ICodeSystemAccessor loadCodeSystem(String valueSetUrl,
      String codeSystemUrl) throws GeneratorException {
    log.entry(codeSystemUrl);
    IBaseResource codeSystem = loadResource(valueSetUrl, codeSystemUrl,
        FhirResourceType.CODE_SYSTEM);
    return log.exit(accessorProvider.provideCodeSystemAccessor(codeSystem));
  }


  // Used for ValueSets referenced by an include. Its result is expanded again through
  // generateEnumConstants.
  private IValueSetAccessor loadValueSet(String valueSetUrl,
      String referencedValueSetUrl) throws GeneratorException {
    log.entry(referencedValueSetUrl);
    IBaseResource valueSet = loadResource(valueSetUrl, referencedValueSetUrl,
        FhirResourceType.VALUE_SET);
    return log.exit(accessorProvider.provideValueSetAccessor(valueSet));
  }

  // Maps an unavailable resource, an AmbiguousResourceURIException and a malformed URL to
  // GeneratorExceptions that name the ValueSet and the reference, for context.
  private IBaseResource loadResource(String valueSetUrl, String resourceUrl,
      FhirResourceType resourceType) throws GeneratorException {
    Optional<IBaseResource> resource;
    try {
      // Building the URI throws URISyntaxException for a malformed reference before the registry
      // is asked.
      resource = packageRegistry.getUniqueResource(resourceType, new URI(resourceUrl));
      if (resource.isEmpty()) {
        throw log.throwing(
            new GeneratorException(
                format("The ValueSet %s references the %s %s which is not available",
                    valueSetUrl, resourceType, resourceUrl)));
      }
    } catch (AmbiguousResourceURIException e) {
      throw log.throwing(
          new GeneratorException(
              format("The ValueSet %s references the %s %s which is ambiguous",
                  valueSetUrl, resourceType, resourceUrl), e));
    } catch (URISyntaxException e) {
      throw log.throwing(
          new GeneratorException(
              format("The ValueSet %s uses the invalid %s reference %s",
                  valueSetUrl, resourceType, resourceUrl), e));
    }
    // Cannot throw here, since the empty case was already turned into a GeneratorException above.
    return log.exit(resource.orElseThrow());
  }

  // For example, "1.2-a" becomes "1_2_A" and then "_1_2_A". Characters other than hyphen and dot
  // are kept as they are, and an empty code makes charAt(0) throw StringIndexOutOfBoundsException.
  private String convertCodeToConstantName(String code) {
    log.entry(code);
    String constantName = HYPHEN_DOT_PATTERN.matcher(code).replaceAll("_").toUpperCase();
    char firstChar = constantName.charAt(0);
    // identifiers must not start with a digit
    if (firstChar >= '0' && firstChar <= '9') {
      constantName = "_" + constantName;
    }
    return log.exit(constantName);
  }

  // Keeps the elements of set1 whose system and code occur in set2, so display and constant name
  // come from set1. equalsOnSystemAndCode logs a warning for matches that differ in those fields.
  private Set<EnumConstant> calculateConstantIntersections(Set<EnumConstant> set1,
      Set<EnumConstant> set2) {
    return set1.stream().filter(constant1 -> set2.stream()
        .anyMatch(constant2 -> constant2.equalsOnSystemAndCode(constant1)))
        .collect(Collectors.toSet());
  }

}
