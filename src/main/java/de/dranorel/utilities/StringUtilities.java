package de.dranorel.utilities;

import java.util.regex.Pattern;

/**
 * String conversions used to turn FHIR names into Java names.
 */
public final class StringUtilities {

    private StringUtilities() {}

    /**
     * @return the value with its first character in lower case, for example "Value" gives "value"
     */
    public static String toFirstLower(String value) {
        if (value.isEmpty()) {
            return value;
        }
        return Character.toLowerCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * @return the value with its first character in upper case, for example "value" gives "Value"
     */
    public static String toFirstUpper(String value) {
        if (value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Removes each separator and turns the character after it to upper case, for example
     * "my-value" with separator "-" gives "myValue".
     */
    public static String separatorToCamelCase(String value, String separator) {
        final String[] parts = value.split(Pattern.quote(separator), -1);
        final StringBuilder result = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            result.append(toFirstUpper(parts[i]));
        }
        return result.toString();
    }
}
