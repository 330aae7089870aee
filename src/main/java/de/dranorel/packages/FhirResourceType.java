/*
 * Converts between the FHIR type names of metadata resources and enum constants in both
 * directions: fromString and fromResource parse a type name, and toString gives back that same
 * name. As a result, passing a constant's toString output to fromString returns the same constant,
 * for example "CodeSystem" and CODE_SYSTEM.
 */
package de.dranorel.packages;

import com.google.common.base.Strings;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * Enum-type to cover all types of metadata-resources for which resolvement must be supported.
 */
public enum FhirResourceType {
  CAPABILITY_STATEMENT,
  CODE_SYSTEM,
  COMPARTMENT_DEFINITION,
  CONCEPT_MAP,
  IMPLEMENTATION_GUIDE,
  NAMING_SYSTEM,
  OPERATION_DEFINITION,
  SEARCH_PARAMETER,
  STRUCTURE_DEFINITION,
  STRUCTURE_MAP,
  VALUE_SET;

  /**
   * Matching is exact and case-sensitive, so "valueSet", or a type outside this set such as
   * "Patient", throws IllegalArgumentException. A null value fails earlier, with a
   * NullPointerException from equals.
   */
  public static FhirResourceType fromString(String value) {
    if (value.equals("CapabilityStatement")) {
      return CAPABILITY_STATEMENT;
    } else if (value.equals("CodeSystem")) {
      return CODE_SYSTEM;
    } else if (value.equals("CompartmentDefinition")) {
      return COMPARTMENT_DEFINITION;
    } else if (value.equals("ConceptMap")) {
      return CONCEPT_MAP;
    } else if (value.equals("ImplementationGuide")) {
      return IMPLEMENTATION_GUIDE;
    } else if (value.equals("NamingSystem")) {
      return NAMING_SYSTEM;
    } else if (value.equals("OperationDefinition")) {
      return OPERATION_DEFINITION;
    } else if (value.equals("SearchParameter")) {
      return SEARCH_PARAMETER;
    } else if (value.equals("StructureDefinition")) {
      return STRUCTURE_DEFINITION;
    } else if (value.equals("StructureMap")) {
      return STRUCTURE_MAP;
    } else if (value.equals("ValueSet")) {
      return VALUE_SET;
    } else {
      throw new IllegalArgumentException(String.format("Unknown FHIR resource type %s", value));
    }
  }

  /**
   * Takes the type name from the resource itself and rejects a null or empty name with its own
   * message before fromString is tried.
   */
  public static FhirResourceType fromResource(IBaseResource resource) {
    String typeString = resource.fhirType();
    if (Strings.isNullOrEmpty(typeString)) {
      throw new IllegalArgumentException("Resource did not provide a FHIR type");
    }
    return fromString(typeString);
  }

  /**
   * Returns the FHIR type name instead of the constant name, for example "ValueSet" for VALUE_SET,
   * so these names must stay in step with the ones fromString accepts.
   */
  @Override
  public String toString() {
    String resultStr = "";
    switch (this) {
      case CAPABILITY_STATEMENT:
        resultStr = "CapabilityStatement";
        break;
      case CODE_SYSTEM:
        resultStr = "CodeSystem";
        break;
      case COMPARTMENT_DEFINITION:
        resultStr = "CompartmentDefinition";
        break;
      case CONCEPT_MAP:
        resultStr = "ConceptMap";
        break;
      case IMPLEMENTATION_GUIDE:
        resultStr = "ImplementationGuide";
        break;
      case NAMING_SYSTEM:
        resultStr = "NamingSystem";
        break;
      case OPERATION_DEFINITION:
        resultStr = "OperationDefinition";
        break;
      case SEARCH_PARAMETER:
        resultStr = "SearchParameter";
        break;
      case STRUCTURE_DEFINITION:
        resultStr = "StructureDefinition";
        break;
      case STRUCTURE_MAP:
        resultStr = "StructureMap";
        break;
      case VALUE_SET:
        resultStr = "ValueSet";
        break;
      // Reached only by a constant that has no case above.
      default:
        throw new IllegalArgumentException(String.format("Unknown FHIR resource type %s", this));
    }
    return resultStr;
  }
}
