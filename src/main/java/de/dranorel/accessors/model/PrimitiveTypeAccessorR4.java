/*
 * Wraps an R4 HAPI primitive so callers can ask which primitive kind it holds and turn its value
 * into a StringifiedValue. isType answers with instanceof, so a value also matches the kinds of
 * its superclasses. getStringifiedValue picks the most specific class and records the datatype,
 * the text and a literal flag, with setValue as the setter name. Both methods read only the
 * primitive given at construction.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;
import de.dranorel.accessors.UnsupportedTypeException;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.DateTimeType;
import org.hl7.fhir.r4.model.DateType;
import org.hl7.fhir.r4.model.DecimalType;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.InstantType;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.MarkdownType;
import org.hl7.fhir.r4.model.OidType;
import org.hl7.fhir.r4.model.PositiveIntType;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.TimeType;
import org.hl7.fhir.r4.model.UnsignedIntType;
import org.hl7.fhir.r4.model.UriType;
import org.hl7.fhir.r4.model.UrlType;
import org.hl7.fhir.r4.model.UuidType;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@EqualsAndHashCode(callSuper = true)
public class PrimitiveTypeAccessorR4<T> extends TypeAccessorR4 implements IPrimitiveTypeAccessor {

    private static final XLogger logger = XLoggerFactory.getXLogger(PrimitiveTypeAccessorR4.class);

    /**
     * The superclass receives this same object; it is kept here under its primitive type so that
     * hasValue and the type tests can be applied to it.
     */
    private final PrimitiveType<T> primitiveType;

    public PrimitiveTypeAccessorR4(IAccessorCache cache, PrimitiveType<T> type) {
        super(cache, type);

        this.primitiveType = type;
    }

    @Override
    public boolean isType(PrimitiveDatatype checkType) {
        logger.entry(checkType);

        // Because these are instanceof tests, a subclass also matches its parents' kinds. For
        // example, a PositiveIntType answers true for both POSITIVEINT and INTEGER, and a CodeType
        // answers true for both CODE and STRING.
        boolean result = switch (checkType) {
            case BASE64BINARY -> primitiveType instanceof Base64BinaryType;
            case BOOLEAN -> primitiveType instanceof BooleanType;
            case CANONICAL -> primitiveType instanceof CanonicalType;
            case CODE -> primitiveType instanceof CodeType;
            case DATE -> primitiveType instanceof DateType;
            case DATETIME -> primitiveType instanceof DateTimeType;
            case DECIMAL -> primitiveType instanceof DecimalType;
            case ID -> primitiveType instanceof IdType;
            case INSTANT -> primitiveType instanceof InstantType;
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

            // INTEGER64 has no case above, so asking about it throws IllegalArgumentException
            // instead of returning false.
            default -> throw new IllegalArgumentException(String.format("Type %s is currently not supported.", checkType));
        };

        return logger.exit(result);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<StringifiedValue> getStringifiedValue() throws UnsupportedTypeException {
        logger.entry();

        // A primitive without a value, even one with extensions, yields empty, so no
        // StringifiedValue is built for it.
        if (!primitiveType.hasValue()) {
            return logger.exit(Optional.empty());
        }

        // Every branch shares the setValue setter name; only the datatype, the text value and the
        // literal flag differ from case to case.
        StringifiedValue.StringifiedValueBuilder value = StringifiedValue.builder()
                .withSetterMethod("setValue");

        // subtypes are matched before their supertypes
        switch (primitiveType) {

        // Boolean and numeric values are rendered with toString and flagged as literal, while text
        // kinds pass getValue through unchanged and are flagged false. For example, a BooleanType
        // holding true gives datatype BOOLEAN, value "true" and literal true.
        case BooleanType v -> value.withDatatype(PrimitiveDatatype.BOOLEAN)
                .withValue(v.getValue().toString())
                .withLiteral(true);
        case CanonicalType v -> value.withDatatype(PrimitiveDatatype.CANONICAL)
                .withValue(v.getValue())
                .withLiteral(false);
        case CodeType v -> value.withDatatype(PrimitiveDatatype.CODE)
                .withValue(v.getValue())
                .withLiteral(false);
        // BigDecimal.toString keeps the stored scale, so a value of 1.50 stays "1.50" and does not
        // become "1.5".
        case DecimalType v -> value.withDatatype(PrimitiveDatatype.DECIMAL)
                .withValue(v.getValue().toString())
                .withLiteral(true);
        case IdType v -> value.withDatatype(PrimitiveDatatype.ID)
                .withValue(v.getValue())
                .withLiteral(false);
        case MarkdownType v -> value.withDatatype(PrimitiveDatatype.MARKDOWN)
                .withValue(v.getValue())
                .withLiteral(false);
        case OidType v -> value.withDatatype(PrimitiveDatatype.OID)
                .withValue(v.getValue())
                .withLiteral(false);
        // A PositiveIntType holding 5 stops here with datatype POSITIVEINT, value "5" and literal
        // true, so it never reaches the INTEGER case further down.
        case PositiveIntType v -> value.withDatatype(PrimitiveDatatype.POSITIVEINT)
                .withValue(v.getValue().toString())
                .withLiteral(true);
        case UnsignedIntType v -> value.withDatatype(PrimitiveDatatype.UNSIGNEDINT)
                .withValue(v.getValue().toString())
                .withLiteral(true);
        case UrlType v -> value.withDatatype(PrimitiveDatatype.URL)
                .withValue(v.getValue())
                .withLiteral(false);
        case UuidType v -> value.withDatatype(PrimitiveDatatype.UUID)
                .withValue(v.getValue())
                .withLiteral(false);
        // StringType follows its subclasses CodeType and MarkdownType. UriType comes after
        // CanonicalType, IdType, OidType, UrlType and UuidType. Java rejects a case label
        // dominated by an earlier one, so moving a parent above a child fails to compile.
        case StringType v -> value.withDatatype(PrimitiveDatatype.STRING)
                .withValue(v.getValue())
                .withLiteral(false);
        case IntegerType v -> value.withDatatype(PrimitiveDatatype.INTEGER)
                .withValue(v.getValue().toString())
                .withLiteral(true);
        case UriType v -> value.withDatatype(PrimitiveDatatype.URI)
                .withValue(v.getValue())
                .withLiteral(false);
        // Date, dateTime, instant, time and base64 values land here. logger.throwing records the
        // exception and returns it, so it can be thrown on this line.
        default -> throw logger.throwing(UnsupportedTypeException.forStringConversion(primitiveType));
        };

        return Optional.ofNullable(value.build());
    }
}
