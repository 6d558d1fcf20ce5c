/*
 * Resolves a value from the evaluation context by matching its expression text. It recognises the
 * exact texts "segments" and "revision", and the prefixes "flags." and "categories.", where the
 * rest of the text is the map key. Any other expression yields null. writeTo stores the expression
 * under "expression", and logMissing logs it at info level.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value source: a part of the evaluation context named by the expression:
 * "flags.NAME" (Boolean), "categories.NAME" (Set of String), "segments" (List of Map), "revision" (Integer).
 */
class ExpressionCondition extends ValueSource {
    private static final String TAG = ExpressionCondition.class.getSimpleName();

    private final String expression;

    ExpressionCondition(String expression) {
        super(null);
        this.expression = expression;
    }

    @Override
    public Object resolve(EvalContext context) {
        if (expression.equals("segments")) {
            return context.getFrames();
        }
        if (expression.equals("revision")) {
            return context.getDepth();
        }
        if (expression.startsWith("flags.")) {
            // For example, "flags.beta" looks up "beta", and a key absent from the map gives null.
            return context.getFlags().get(expression.substring("flags.".length()));
        }
        if (expression.startsWith("categories.")) {
            return context.getKeySets().get(expression.substring("categories.".length()));
        }
        return null;
    }

    @Override
    public void writeTo(JSONObject json) {
        try {
            json.put("expression", expression);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, because writeTo declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void logMissing() {
        ApptimizeLog.logInfo(TAG, "No value for expression " + expression);
    }
}
