package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value source: the environment value referenceId holds a URL template; filled from the attributes and the
 * revision (Condition.buildUrl), the URL keys the set of strings stored under it in the context's categories.
 */
class ReferenceCondition extends ValueSource {
    private static final String TAG = ReferenceCondition.class.getSimpleName();

    private final String referenceId;

    ReferenceCondition(String referenceId) {
        super(null);
        this.referenceId = referenceId;
    }

    static String getKey(ReferenceCondition condition) {
        return condition.referenceId;
    }

    @Override
    public Object resolve(EvalContext context) {
        try {
            Object template = context.getLookup().getAttributes().get(referenceId);
            if (template == null) {
                return null;
            }
            String url = Condition.buildUrl((String) template, context.getValues(), context.getDepth());
            if (url == null) {
                return null;
            }
            return context.getKeySets().get(url);
        } catch (Exception e) {
            ApptimizeLog.logWarning(TAG, "Cannot resolve reference " + referenceId, e);
            return null;
        }
    }

    @Override
    public void writeTo(JSONObject json) {
        try {
            json.put("reference", referenceId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void logMissing() {
        ApptimizeLog.logInfo(TAG, "No value for reference " + referenceId);
    }
}
