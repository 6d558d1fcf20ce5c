package com.apptimize;

// Condition operators. Their wire names are hidden constants kept in the encoded table, in constant order.
public enum Operator {
    EQUAL,
    NOT_EQUAL,
    REGEX_MATCH,
    NOT_REGEX_MATCH,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    BOOLEAN_EQUAL,
    MAP_MATCH,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    NONE,
    NOT_NONE,
    IS_NULL,
    IS_NOT_NULL,
    HAS_KEY,
    NOT_HAS_KEY,
    IS_RECOGNIZED_OPERATOR,
    IS_UNRECOGNIZED_OPERATOR,
    UNKNOWN;

    private static final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
    };

    // Returns the operator with this wire name, or UNKNOWN; an empty name matches nothing.
    public static Operator fromString(String text) {
        if (text == null || text.length() == 0) {
            return UNKNOWN;
        }
        for (Operator operator : values()) {
            if (operator != UNKNOWN && text.equals(encoded[operator.ordinal()])) {
                return operator;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return encoded[ordinal()];
    }
}
