package de.dranorel.accessors.implementations;

import com.palantir.javapoet.ArrayTypeName;
import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.ParameterizedTypeName;
import com.palantir.javapoet.TypeName;

import de.dranorel.accessors.model.PrimitiveDatatype;
import de.dranorel.process.IContextProvider;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.Annotation;
import org.hl7.fhir.r4.model.Attachment;
import org.hl7.fhir.r4.model.BackboneElement;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Composition;
import org.hl7.fhir.r4.model.Configuration;
import org.hl7.fhir.r4.model.ContactDetail;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Contributor;
import org.hl7.fhir.r4.model.Coverage;
import org.hl7.fhir.r4.model.DataRequirement;
import org.hl7.fhir.r4.model.DateTimeType;
import org.hl7.fhir.r4.model.DateType;
import org.hl7.fhir.r4.model.DecimalType;
import org.hl7.fhir.r4.model.Dosage;
import org.hl7.fhir.r4.model.Duration;
import org.hl7.fhir.r4.model.Element;
import org.hl7.fhir.r4.model.ElementDefinition;
import org.hl7.fhir.r4.model.Enumeration;
import org.hl7.fhir.r4.model.Enumerations;
import org.hl7.fhir.r4.model.Expression;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.InstantType;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.MarkdownType;
import org.hl7.fhir.r4.model.MarketingStatus;
import org.hl7.fhir.r4.model.Meta;
import org.hl7.fhir.r4.model.Money;
import org.hl7.fhir.r4.model.Narrative;
import org.hl7.fhir.r4.model.OidType;
import org.hl7.fhir.r4.model.ParameterDefinition;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Period;
import org.hl7.fhir.r4.model.Population;
import org.hl7.fhir.r4.model.PositiveIntType;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.ProdCharacteristic;
import org.hl7.fhir.r4.model.ProductShelfLife;
import org.hl7.fhir.r4.model.Property;
import org.hl7.fhir.r4.model.Quantity;
import org.hl7.fhir.r4.model.Range;
import org.hl7.fhir.r4.model.Ratio;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.RelatedArtifact;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.SampledData;
import org.hl7.fhir.r4.model.Signature;
import org.hl7.fhir.r4.model.SimpleQuantity;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.SubstanceAmount;
import org.hl7.fhir.r4.model.TimeType;
import org.hl7.fhir.r4.model.Timing;
import org.hl7.fhir.r4.model.TriggerDefinition;
import org.hl7.fhir.r4.model.Type;
import org.hl7.fhir.r4.model.UnsignedIntType;
import org.hl7.fhir.r4.model.UriType;
import org.hl7.fhir.r4.model.UrlType;
import org.hl7.fhir.r4.model.UsageContext;
import org.hl7.fhir.r4.model.UuidType;
import org.hl7.fhir.utilities.xhtml.XhtmlNode;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Framework type locator for HL7 FHIR version R4.
 * 
 */
class FrameworkTypeLocatorR4 extends FrameworkTypeLocatorBase {

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // BEWARE THIS IS VERY HARDCODED BY VERSION                                                      //
  ///////////////////////////////////////////////////////////////////////////////////////////////////
  
  public FrameworkTypeLocatorR4(IContextProvider contextProvider) {
    super(contextProvider);
  }

  @Override
  protected Optional<TypeName> getWiredImplementation(String resourceURI) {
    logger.entry(resourceURI);
    
    var result = switch (resourceURI) {
      case "http://hl7.org/fhir/StructureDefinition/boolean" -> BOOLEAN_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/integer" -> INTEGER_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/string" -> STRING_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/decimal" -> DECIMAL_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/uri" -> URI_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/url" -> URL_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/canonical" -> CANONICAL_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/base64Binary" -> BASE64_BINARY_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/instant" -> INSTANT_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/date" -> DATE_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/dateTime" -> DATE_TIME_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/time" -> TIME_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/code" -> CODE_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/oid" -> OID_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/id" -> ID_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/markdown" -> MARKDOWN_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/unsignedInt" -> UNSIGNED_INT_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/positiveInt" -> POSITIVE_INT_TYPE;
      case "http://hl7.org/fhir/StructureDefinition/uuid" -> UUID_TYPE;

      case "http://hl7.org/fhirpath/System.Boolean" -> BOOLEAN_TYPE;
      case "http://hl7.org/fhirpath/System.String" -> STRING_TYPE;
      case "http://hl7.org/fhirpath/System.Integer" -> INTEGER_TYPE;
      case "http://hl7.org/fhirpath/System.Decimal" -> DECIMAL_TYPE;
      case "http://hl7.org/fhirpath/System.Date" -> DATE_TYPE;
      case "http://hl7.org/fhirpath/System.DateTime" -> DATE_TIME_TYPE;
      case "http://hl7.org/fhirpath/System.Time" -> TIME_TYPE;
  
      case "http://hl7.org/fhir/StructureDefinition/BackboneElement" -> BACKBONE_ELEMENT;
      case "http://hl7.org/fhir/StructureDefinition/Element" -> ELEMENT;
      case "http://hl7.org/fhir/StructureDefinition/Resource" -> RESOURCE;

      case "http://hl7.org/fhir/ValueSet/administrative-gender" -> ParameterizedTypeName.get(Enumeration.class, Enumerations.AdministrativeGender.class);
      case "http://hl7.org/fhir/ValueSet/bundle-type" -> ParameterizedTypeName.get(Enumeration.class, Bundle.BundleType.class);
      case "http://hl7.org/fhir/ValueSet/composition-attestation-mode" -> ParameterizedTypeName.get(Enumeration.class, Composition.CompositionAttestationMode.class);
      case "http://hl7.org/fhir/ValueSet/composition-status" -> ParameterizedTypeName.get(Enumeration.class, Composition.CompositionStatus.class);
      case "http://hl7.org/fhir/ValueSet/contact-point-system" -> ParameterizedTypeName.get(Enumeration.class, ContactPoint.ContactPointSystem.class);
      case "http://hl7.org/fhir/ValueSet/contact-point-use" -> ParameterizedTypeName.get(Enumeration.class, ContactPoint.ContactPointUse.class);
      case "http://hl7.org/fhir/ValueSet/document-relationship-type" -> ParameterizedTypeName.get(Enumeration.class, Composition.DocumentRelationshipType.class);
      case "http://hl7.org/fhir/ValueSet/fm-status" -> ParameterizedTypeName.get(Enumeration.class, Coverage.CoverageStatus.class);
      case "http://hl7.org/fhir/ValueSet/http-verb" -> ParameterizedTypeName.get(Enumeration.class, Bundle.HTTPVerb.class);
      case "http://hl7.org/fhir/ValueSet/identifier-use" -> ParameterizedTypeName.get(Enumeration.class, Identifier.IdentifierUse.class);
      case "http://hl7.org/fhir/ValueSet/link-type" -> ParameterizedTypeName.get(Enumeration.class, Patient.LinkType.class);
      case "http://hl7.org/fhir/ValueSet/list-mode" -> ParameterizedTypeName.get(Enumeration.class, Composition.SectionMode.class);
      case "http://hl7.org/fhir/ValueSet/name-use" -> ParameterizedTypeName.get(Enumeration.class, HumanName.NameUse.class);
      case "http://hl7.org/fhir/ValueSet/resource-types" -> URI_TYPE;
      case "http://hl7.org/fhir/ValueSet/search-entry-mode" -> ParameterizedTypeName.get(Enumeration.class, Bundle.SearchEntryMode.class);
      case "http://terminology.hl7.org/ValueSet/v3-ConfidentialityClassification" -> ParameterizedTypeName.get(Enumeration.class, Composition.DocumentConfidentiality.class);
      
      default -> null;
    };
    
    return logger.exit(result == null ? Optional.empty() : Optional.of(result));
  }

  @Override
  public TypeName getPrimitiveType(PrimitiveDatatype type) {
    logger.entry(type);
    var result = switch (type) {
      case BASE64BINARY -> ClassName.get(Base64BinaryType.class); 
      case BOOLEAN -> ClassName.get(BooleanType.class); 
      case CANONICAL -> ClassName.get(CanonicalType.class); 
      case CODE -> ClassName.get(CodeType.class); 
      case DATE -> ClassName.get(DateType.class); 
      case DATETIME -> ClassName.get(DateTimeType.class); 
      case DECIMAL -> ClassName.get(DecimalType.class); 
      case ID -> ClassName.get(IdType.class); 
      case INSTANT -> ClassName.get(InstantType.class); 
      case INTEGER -> ClassName.get(IntegerType.class); 
      case MARKDOWN -> ClassName.get(MarkdownType.class); 
      case OID -> ClassName.get(OidType.class); 
      case POSITIVEINT -> ClassName.get(PositiveIntType.class); 
      case STRING -> ClassName.get(StringType.class); 
      case TIME -> ClassName.get(TimeType.class); 
      case UNSIGNEDINT -> ClassName.get(UnsignedIntType.class); 
      case URI -> ClassName.get(UriType.class); 
      case URL -> ClassName.get(UrlType.class); 
    
      case UUID -> ClassName.get(UuidType.class); 
      default -> throw new IllegalArgumentException(String.format("Type %s is currently not supported.", type));
    };

    return logger.exit(result);
  }

  @Override
  public TypeName getConfigurationType() {
    return ClassName.get(Configuration.class);
  }
  
  @Override
  public TypeName getBackboneElementType() {
    return BACKBONE_ELEMENT;
  }  
  
  @Override
  public TypeName getExtensionType() {
    return ClassName.get(Extension.class);
  }
  
  @Override
  public TypeName getBaseType() {
    return ClassName.get(Base.class);
  }

  @Override
  public TypeName getGenericType() {
    return ClassName.get(Type.class);
  }
  
  @Override
  public TypeName getCodingType() {
    return ClassName.get(Coding.class);
  }
  
  @Override
  public TypeName getPropertyType() {
    return ClassName.get(Property.class);
  }

  @Override
  public boolean isDerivedFromPrimitiveType(TypeName typeName) {
    logger.entry(typeName);
    
    if(typeName instanceof ClassName className) {
      try {
        Class<?> actualClass = Class.forName(className.reflectionName());
        return logger.exit(PrimitiveType.class.isAssignableFrom(actualClass));
      } catch(ClassNotFoundException e) {
        logger.error("Unable to resolve class {}", className.canonicalName());
        return logger.exit(false);
      }
    }
    
    return logger.exit(false);
  }
  
  @Override
  public Optional<TypeName> determinePrimitiveType(TypeName frameworkType) {
    logger.entry(frameworkType);
    
    if(frameworkType == BASE64_BINARY_TYPE) {
      return logger.exit(Optional.of(ArrayTypeName.of(TypeName.BYTE)));
    } else if(frameworkType == BOOLEAN_TYPE) {
      return logger.exit(Optional.of(TypeName.BOOLEAN));
    } else if(frameworkType == CANONICAL_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == CODE_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == DATE_TIME_TYPE) {
      return logger.exit(Optional.of(DATE));
    } else if(frameworkType == DATE_TYPE) {
      return logger.exit(Optional.of(DATE));
    } else if(frameworkType == DECIMAL_TYPE) {
      return logger.exit(Optional.of(BIG_DECIMAL));
    } else if(frameworkType == ID_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == INSTANT_TYPE) {
      return logger.exit(Optional.of(DATE));
    } else if(frameworkType == INTEGER_TYPE) {
      return logger.exit(Optional.of(TypeName.INT));
    } else if(frameworkType == MARKDOWN_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == OID_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == POSITIVE_INT_TYPE) {
      return logger.exit(Optional.of(TypeName.INT));
    } else if(frameworkType == STRING_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == TIME_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == UNSIGNED_INT_TYPE) {
      return logger.exit(Optional.of(TypeName.INT));
    } else if(frameworkType == URI_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == URL_TYPE) {
      return logger.exit(Optional.of(STRING));
    } else if(frameworkType == UUID_TYPE) {
      return logger.exit(Optional.of(STRING));
    }

    return logger.exit(Optional.empty());
  }
  
  @Override
  public Optional<String> getBaseCastingMethod(TypeName targetType) {
    logger.entry(targetType);
    
    if(targetType == ADDRESS) {
      return logger.exit(Optional.of("castToAddress"));
    } else if (targetType == ANNOTATION) {
      return logger.exit(Optional.of("castToAnnotation"));
    } else if (targetType == ATTACHMENT) {
      return logger.exit(Optional.of("castToAttachment"));
    } else if (targetType == BASE64_BINARY_TYPE) {
      return logger.exit(Optional.of("castToBase64Binary"));
    } else if (targetType == BOOLEAN_TYPE) {
      return logger.exit(Optional.of("castToBoolean"));
    } else if (targetType == CANONICAL_TYPE) {
      return logger.exit(Optional.of("castToCanonical"));
    } else if (targetType == CODEABLE_CONCEPT) {
      return logger.exit(Optional.of("castToCodeableConcept"));
    } else if (targetType == CODE_TYPE) {
      return logger.exit(Optional.of("castToCode"));
    } else if (targetType == CODING) {
      return logger.exit(Optional.of("castToCoding"));
    } else if (targetType == CONTACT_DETAIL) {
      return logger.exit(Optional.of("castToContactDetail"));
    } else if (targetType == CONTACT_POINT) {
      return logger.exit(Optional.of("castToContactPoint"));
    } else if (targetType == CONTRIBUTOR) {
      return logger.exit(Optional.of("castToContributor"));
    } else if (targetType == DATA_REQUIREMENT) {
      return logger.exit(Optional.of("castToDataRequirement"));
    } else if (targetType == DATE_TIME_TYPE) {
      return logger.exit(Optional.of("castToDateTime"));
    } else if (targetType == DATE_TYPE) {
      return logger.exit(Optional.of("castToDate"));
    } else if (targetType == DECIMAL_TYPE) {
      return logger.exit(Optional.of("castToDecimal"));
    } else if (targetType == DOSAGE) {
      return logger.exit(Optional.of("castToDosage"));
    } else if (targetType == DURATION) {
      return logger.exit(Optional.of("castToDuration"));
    } else if (targetType == ELEMENT_DEFINITION) {
      return logger.exit(Optional.of("castToElementDefinition"));
    } else if (targetType == EXPRESSION) {
      return logger.exit(Optional.of("castToExpression"));
    } else if (targetType == EXTENSION) {
      return logger.exit(Optional.of("castToExtension"));
    } else if (targetType == HUMAN_NAME) {
      return logger.exit(Optional.of("castToHumanName"));
    } else if (targetType == IDENTIFIER) {
      return logger.exit(Optional.of("castToIdentifier"));
    } else if (targetType == ID_TYPE) {
      return logger.exit(Optional.of("castToId"));
    } else if (targetType == INSTANT_TYPE) {
      return logger.exit(Optional.of("castToInstant"));
    } else if (targetType == INTEGER_TYPE) {
      return logger.exit(Optional.of("castToInteger"));
    } else if (targetType == MARKDOWN_TYPE) {
      return logger.exit(Optional.of("castToMarkdown"));
    } else if (targetType == MARKETING_STATUS) {
      return logger.exit(Optional.of("castToMarketingStatus"));
    } else if (targetType == META) {
      return logger.exit(Optional.of("castToMeta"));
    } else if (targetType == MONEY) {
      return logger.exit(Optional.of("castToMoney"));
    } else if (targetType == NARRATIVE) {
      return logger.exit(Optional.of("castToNarrative"));
    } else if (targetType == OID_TYPE) {
      return logger.exit(Optional.of("castToOid"));
    } else if (targetType == PARAMETER_DEFINITION) {
      return logger.exit(Optional.of("castToParameterDefinition"));
    } else if (targetType == PERIOD) {
      return logger.exit(Optional.of("castToPeriod"));
    } else if (targetType == POPULATION) {
      return logger.exit(Optional.of("castToPopulation"));
    } else if (targetType == POSITIVE_INT_TYPE) {
      return logger.exit(Optional.of("castToPositiveInt"));
    } else if (targetType == PROD_CHARACTERISTIC) {
      return logger.exit(Optional.of("castToProdCharacteristic"));
    } else if (targetType == PRODUCT_SHELF_LIFE) {
      return logger.exit(Optional.of("castToProductShelfLife"));
    } else if (targetType == QUANTITY) {
      return logger.exit(Optional.of("castToQuantity"));
    } else if (targetType == RANGE) {
      return logger.exit(Optional.of("castToRange"));
    } else if (targetType == RATIO) {
      return logger.exit(Optional.of("castToRatio"));
    } else if (targetType == REFERENCE) {
      return logger.exit(Optional.of("castToReference"));
    } else if (targetType == RELATED_ARTIFACT) {
      return logger.exit(Optional.of("castToRelatedArtifact"));
    } else if (targetType == RESOURCE) {
      return logger.exit(Optional.of("castToResource"));
    } else if (targetType == SAMPLED_DATA) {
      return logger.exit(Optional.of("castToSampledData"));
    } else if (targetType == SIGNATURE) {
      return logger.exit(Optional.of("castToSignature"));
    } else if (targetType == SIMPLE_QUANTITY) {
      return logger.exit(Optional.of("castToSimpleQuantity"));
    } else if (targetType == STRING) {
      return logger.exit(Optional.of("castToXhtmlString"));
    } else if (targetType == STRING_TYPE) {
      return logger.exit(Optional.of("castToString"));
    } else if (targetType == SUBSTANCE_AMOUNT) {
      return logger.exit(Optional.of("castToSubstanceAmount"));
    } else if (targetType == TIME_TYPE) {
      return logger.exit(Optional.of("castToTime"));
    } else if (targetType == TIMING) {
      return logger.exit(Optional.of("castToTiming"));
    } else if (targetType == TRIGGER_DEFINITION) {
      return logger.exit(Optional.of("castToTriggerDefinition"));
    } else if (targetType == TYPE) {
      return logger.exit(Optional.of("castToType"));
    } else if (targetType == UNSIGNED_INT_TYPE) {
      return logger.exit(Optional.of("castToUnsignedInt"));
    } else if (targetType == URI_TYPE) {
      return logger.exit(Optional.of("castToUri"));
    } else if (targetType == URL_TYPE) {
      return logger.exit(Optional.of("castToUrl"));
    } else if (targetType == USAGE_CONTEXT) {
      return logger.exit(Optional.of("castToUsageContext"));
    } else if (targetType == XHTML_NODE) {
      return logger.exit(Optional.of("castToXhtml"));
    }
    
    return logger.exit(Optional.empty());
  }
  
  private static final XLogger logger = XLoggerFactory.getXLogger(FrameworkTypeLocatorR4.class);
  
  private static final ClassName BACKBONE_ELEMENT = ClassName.get(BackboneElement.class);
  private static final ClassName BASE64_BINARY_TYPE = ClassName.get(Base64BinaryType.class);
  private static final ClassName BOOLEAN_TYPE = ClassName.get(BooleanType.class);
  private static final ClassName CANONICAL_TYPE = ClassName.get(CanonicalType.class);
  private static final ClassName CODE_TYPE = ClassName.get(CodeType.class);
  private static final ClassName DATE = ClassName.get(Date.class);
  private static final ClassName DATE_TIME_TYPE = ClassName.get(DateTimeType.class);
  private static final ClassName DATE_TYPE = ClassName.get(DateType.class);
  private static final ClassName DECIMAL_TYPE = ClassName.get(DecimalType.class);
  private static final ClassName ELEMENT = ClassName.get(Element.class);
  private static final ClassName ID_TYPE = ClassName.get(IdType.class);
  private static final ClassName INSTANT_TYPE = ClassName.get(InstantType.class);
  private static final ClassName INTEGER_TYPE = ClassName.get(IntegerType.class);
  private static final ClassName MARKDOWN_TYPE = ClassName.get(MarkdownType.class);
  private static final ClassName OID_TYPE = ClassName.get(OidType.class);
  private static final ClassName POSITIVE_INT_TYPE = ClassName.get(PositiveIntType.class);
  private static final ClassName RESOURCE = ClassName.get(Resource.class);
  private static final ClassName STRING = ClassName.get(String.class);
  private static final ClassName STRING_TYPE = ClassName.get(StringType.class);
  private static final ClassName TIME_TYPE = ClassName.get(TimeType.class);
  private static final ClassName UNSIGNED_INT_TYPE = ClassName.get(UnsignedIntType.class);
  private static final ClassName URI_TYPE = ClassName.get(UriType.class);
  private static final ClassName URL_TYPE = ClassName.get(UrlType.class);
  private static final ClassName UUID_TYPE = ClassName.get(UuidType.class);

  private static final ClassName ADDRESS = ClassName.get(Address.class);
  private static final ClassName ANNOTATION = ClassName.get(Annotation.class);
  private static final ClassName ATTACHMENT = ClassName.get(Attachment.class);
  private static final ClassName BIG_DECIMAL = ClassName.get(BigDecimal.class);
  private static final ClassName CODEABLE_CONCEPT = ClassName.get(CodeableConcept.class);
  private static final ClassName CODING = ClassName.get(Coding.class);
  private static final ClassName CONTACT_DETAIL = ClassName.get(ContactDetail.class);
  private static final ClassName CONTACT_POINT = ClassName.get(ContactPoint.class);
  private static final ClassName CONTRIBUTOR = ClassName.get(Contributor.class);
  private static final ClassName DATA_REQUIREMENT = ClassName.get(DataRequirement.class);
  private static final ClassName DOSAGE = ClassName.get(Dosage.class);
  private static final ClassName DURATION = ClassName.get(Duration.class);
  private static final ClassName ELEMENT_DEFINITION = ClassName.get(ElementDefinition.class);
  private static final ClassName EXPRESSION = ClassName.get(Expression.class);
  private static final ClassName EXTENSION = ClassName.get(Extension.class);
  private static final ClassName HUMAN_NAME = ClassName.get(HumanName.class);
  private static final ClassName IDENTIFIER = ClassName.get(Identifier.class);
  private static final ClassName MARKETING_STATUS = ClassName.get(MarketingStatus.class);
  private static final ClassName META = ClassName.get(Meta.class);
  private static final ClassName MONEY = ClassName.get(Money.class);
  private static final ClassName NARRATIVE = ClassName.get(Narrative.class);
  private static final ClassName PARAMETER_DEFINITION = ClassName.get(ParameterDefinition.class);
  private static final ClassName PERIOD = ClassName.get(Period.class);
  private static final ClassName POPULATION = ClassName.get(Population.class);
  private static final ClassName PROD_CHARACTERISTIC = ClassName.get(ProdCharacteristic.class);
  private static final ClassName PRODUCT_SHELF_LIFE = ClassName.get(ProductShelfLife.class);
  private static final ClassName QUANTITY = ClassName.get(Quantity.class);
  private static final ClassName RANGE = ClassName.get(Range.class);
  private static final ClassName RATIO = ClassName.get(Ratio.class);
  private static final ClassName REFERENCE = ClassName.get(Reference.class);
  private static final ClassName RELATED_ARTIFACT = ClassName.get(RelatedArtifact.class);
  private static final ClassName SAMPLED_DATA = ClassName.get(SampledData.class);
  private static final ClassName SIGNATURE = ClassName.get(Signature.class);
  private static final ClassName SIMPLE_QUANTITY = ClassName.get(SimpleQuantity.class);
  private static final ClassName SUBSTANCE_AMOUNT = ClassName.get(SubstanceAmount.class);
  private static final ClassName TIMING = ClassName.get(Timing.class);
  private static final ClassName TRIGGER_DEFINITION = ClassName.get(TriggerDefinition.class);
  private static final ClassName TYPE = ClassName.get(Type.class);
  private static final ClassName USAGE_CONTEXT = ClassName.get(UsageContext.class);
  private static final ClassName XHTML_NODE = ClassName.get(XhtmlNode.class);
  
}
