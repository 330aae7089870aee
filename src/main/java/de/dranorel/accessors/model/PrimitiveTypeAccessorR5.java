/*
 * Adapts one R5 FHIR primitive to the accessor interface. It can report whether the primitive
 * matches a given primitive datatype and convert its value into a StringifiedValue with text,
 * datatype, literal flag and setter name. Both methods decide by the runtime HAPI class of the
 * primitive. isType may match several datatypes for one value, while getStringifiedValue chooses a
 * single one. The primitive is passed to the superclass as well as stored here.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;
import de.dranorel.accessors.UnsupportedTypeException;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.XSlf4j;

import org.hl7.fhir.r5.model.Base64BinaryType;
import org.hl7.fhir.r5.model.BooleanType;
import org.hl7.fhir.r5.model.CanonicalType;
import org.hl7.fhir.r5.model.CodeType;
import org.hl7.fhir.r5.model.DateTimeType;
import org.hl7.fhir.r5.model.DateType;
import org.hl7.fhir.r5.model.DecimalType;
import org.hl7.fhir.r5.model.IdType;
import org.hl7.fhir.r5.model.InstantType;
import org.hl7.fhir.r5.model.Integer64Type;
import org.hl7.fhir.r5.model.IntegerType;
import org.hl7.fhir.r5.model.MarkdownType;
import org.hl7.fhir.r5.model.OidType;
import org.hl7.fhir.r5.model.PositiveIntType;
import org.hl7.fhir.r5.model.PrimitiveType;
import org.hl7.fhir.r5.model.StringType;
import org.hl7.fhir.r5.model.TimeType;
import org.hl7.fhir.r5.model.UnsignedIntType;
import org.hl7.fhir.r5.model.UriType;
import org.hl7.fhir.r5.model.UrlType;
import org.hl7.fhir.r5.model.UuidType;

@XSlf4j
@EqualsAndHashCode(callSuper = true)
public class PrimitiveTypeAccessorR5<T> extends TypeAccessorR5 implements
    IPrimitiveTypeAccessor {

  /**
   * The wrapped R5 primitive, assigned once in the constructor and read by both type dispatches
   * below.
   */
  private final PrimitiveType<T> primitiveType;

  public PrimitiveTypeAccessorR5(
      IAccessorCache accessorCache,
      PrimitiveType<T> primitiveType
  ) {
    super(accessorCache, primitiveType);
    this.primitiveType = primitiveType;
  }

  @Override
  public boolean isType(PrimitiveDatatype checkType) {
    // The XLogger records entry with the requested datatype and exit with the result; exit returns
    // its argument, which becomes the method result.
    logger.entry(checkType);
    // Because the checks use instanceof, subclasses also match their parent's datatype: a
    // PositiveIntType answers true for POSITIVEINT and for INTEGER. Any datatype constant lacking
    // a case throws IllegalArgumentException instead of yielding false.
    var result = switch (checkType) {
      case BASE64BINARY -> primitiveType instanceof Base64BinaryType;
      case BOOLEAN -> primitiveType instanceof BooleanType;
      case CANONICAL -> primitiveType instanceof CanonicalType;
      case CODE -> primitiveType instanceof CodeType;
      case DATE -> primitiveType instanceof DateType;
      case DATETIME -> primitiveType instanceof DateTimeType;
      case DECIMAL -> primitiveType instanceof DecimalType;
      case ID -> primitiveType instanceof IdType;
      case INSTANT -> primitiveType instanceof InstantType;
      case INTEGER64 -> primitiveType instanceof Integer64Type;
      case INTEGER -> primitiveType instanceof IntegerType;
      case MARKDOWN -> primitiveType instanceof MarkdownType;
      case OID -> primitiveType instanceof OidType;
      case POSITIVEINT -> primitiveType instanceof PositiveIntType;
      case STRING -> primitiveType instanceof StringType;
      case TIME -> primitiveType instanceof TimeType;
      case UNSIGNEDINT -> primitiveType instanceof UnsignedIntType;
      case URI -> primitiveType instanceof UriType;
      case URL -> primitiveType instanceof UrlType;
      case UUID -> primitiveType instanceof UuidType;
      default -> throw new IllegalArgumentException(
          String.format("Type %s is currently not supported.", checkType)
      );
    };
    return logger.exit(result);
  }

  /**
   * A primitive without a value, even one with extensions, yields an empty Optional rather than
   * an exception. Base64Binary, Date, DateTime, Instant and Time values have no case below and
   * end in UnsupportedTypeException, although isType recognises them.
   */
  @Override
  public Optional<StringifiedValue> getStringifiedValue() throws UnsupportedTypeException {
    logger.entry();
    // Checked before the switch so that getValue().toString() below is only called when the
    // primitive reports a value.
    if(!primitiveType.hasValue()) {
      return logger.exit(Optional.empty());
    }
    // All datatypes record setValue as the setter name, a method every HAPI primitive class has.
    var value = StringifiedValue.builder().withSetterMethod("setValue");
    // subtypes have to be matched before their supertypes
    switch (primitiveType) {
      // Boolean, decimal and integer kinds store getValue().toString() and are flagged literal;
      // text-like kinds store their string value directly and are flagged non-literal. A
      // BooleanType holding true gives the text "true", and a DecimalType holding 1E+3 gives
      // "1E+3", since BigDecimal.toString can use exponent notation.
      case BooleanType booleanType -> value.withDatatype(PrimitiveDatatype.BOOLEAN)
          .withValue(booleanType.getValue().toString())
          .withLiteral(true);
      case CanonicalType canonicalType -> value.withDatatype(PrimitiveDatatype.CANONICAL)
          .withValue(canonicalType.getValue())
          .withLiteral(false);
      case CodeType codeType -> value.withDatatype(PrimitiveDatatype.CODE)
          .withValue(codeType.getValue())
          .withLiteral(false);
      case DecimalType decimalType -> value.withDatatype(PrimitiveDatatype.DECIMAL)
          .withValue(decimalType.getValue().toString())
          .withLiteral(true);
      case IdType idType -> value.withDatatype(PrimitiveDatatype.ID)
          .withValue(idType.getValue())
          .withLiteral(false);
      case MarkdownType markdownType -> value.withDatatype(PrimitiveDatatype.MARKDOWN)
          .withValue(markdownType.getValue())
          .withLiteral(false);
      case OidType oidType -> value.withDatatype(PrimitiveDatatype.OID)
          .withValue(oidType.getValue())
          .withLiteral(false);
      case PositiveIntType positiveIntType -> value.withDatatype(PrimitiveDatatype.POSITIVEINT)
          .withValue(positiveIntType.getValue().toString())
          .withLiteral(true);
      case UnsignedIntType unsignedIntType -> value.withDatatype(PrimitiveDatatype.UNSIGNEDINT)
          .withValue(unsignedIntType.getValue().toString())
          .withLiteral(true);
      case UrlType urlType -> value.withDatatype(PrimitiveDatatype.URL)
          .withValue(urlType.getValue())
          .withLiteral(false);
      case UuidType uuidType -> value.withDatatype(PrimitiveDatatype.UUID)
          .withValue(uuidType.getValue())
          .withLiteral(false);
      // StringType sits after its string-based subclasses; Java refuses a case label that an
      // earlier label dominates.
      case StringType stringType -> value.withDatatype(PrimitiveDatatype.STRING)
          .withValue(stringType.getValue())
          .withLiteral(false);
      case Integer64Type integer64Type -> value.withDatatype(PrimitiveDatatype.INTEGER64)
          .withValue(integer64Type.getValue().toString())
          .withLiteral(true);
      // IntegerType comes after PositiveIntType and UnsignedIntType; otherwise every
      // PositiveIntType would be reported as INTEGER.
      case IntegerType integerType -> value.withDatatype(PrimitiveDatatype.INTEGER)
          .withValue(integerType.getValue().toString())
          .withLiteral(true);
      // UriType is last among the kinds for the same reason, after URI-based kinds such as UrlType
      // and CanonicalType.
      case UriType uriType -> value.withDatatype(PrimitiveDatatype.URI)
          .withValue(uriType.getValue())
          .withLiteral(false);
      // throwing logs the exception and returns it, so the throw both records and raises it.
      default -> throw logger.throwing(
          UnsupportedTypeException.forStringConversion(primitiveType)
      );
    }
    // A null from build() becomes an empty Optional through ofNullable.
    return Optional.ofNullable(value.build());
  }
}
