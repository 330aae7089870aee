/*
 * Maps the hyphenated operator codes of a value set filter, such as "is-a" or "not-in", to enum
 * constants and back. fromString and toString use the same eleven strings, so feeding a constant's
 * toString to fromString gives back that constant.
 */
package de.dranorel.accessors.model;

public enum FilterOperator {
    EQUAL, ISA, DESCENDENTOF, ISNOTA, REGEX, IN, NOTIN, GENERALIZES, CHILDOF, DESCENDENTLEAF, EXISTS;

    public static FilterOperator fromString(String value) {
        return switch (value) {
            case "=" -> EQUAL;
            case "is-a" -> ISA;
            case "descendent-of" -> DESCENDENTOF;
            case "is-not-a" -> ISNOTA;
            case "regex" -> REGEX;
            case "in" -> IN;
            case "not-in" -> NOTIN;
            case "generalizes" -> GENERALIZES;
            case "child-of" -> CHILDOF;
            case "descendent-leaf" -> DESCENDENTLEAF;
            case "exists" -> EXISTS;
            // Any other text fails here rather than falling back to a default, including a
            // differently cased code such as "IS-A". A null value makes the switch throw
            // NullPointerException before any case is tried.
            default -> throw new IllegalArgumentException(String.format("Unknown FilterOperator %s", value));
        };
    }

    @Override
    public String toString() {
        // There is no default branch, so adding a constant without a case here fails to compile.
        return switch (this) {
            case EQUAL -> "=";
            case ISA -> "is-a";
            case DESCENDENTOF -> "descendent-of";
            case ISNOTA -> "is-not-a";
            case REGEX -> "regex";
            case IN -> "in";
            case NOTIN -> "not-in";
            case GENERALIZES -> "generalizes";
            case CHILDOF -> "child-of";
            case DESCENDENTLEAF -> "descendent-leaf";
            case EXISTS -> "exists";
        };
    }

}
