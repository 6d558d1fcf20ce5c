/*
 * A code-block variable value that holds the test name, the method name to run, and the experiment
 * and variant ids. fromJson and toJson map JSON nulls to Java nulls and back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of a code-block test: names the ApptimizeTest method of the variant to run.
 */
public class TestExperiment extends ExperimentValue {
    static final String TYPE = "codeblock";
    static final String KEY_NAME = "name";
    static final String KEY_EXPERIMENT_ID = "experimentId";
    static final String KEY_VARIANT_ID = "variantId";

    private final String name;
    private final String methodName;
    private final Object experimentId;
    private final Object variantId;

    TestExperiment(String name, String methodName, boolean usesDefault, Object experimentId, Object variantId) {
        super(TYPE, methodName, usesDefault);
        this.name = name;
        this.methodName = methodName;
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    /**
     * The method name is read from the inherited KEY_VALUE, the same slot the constructor passes
     * to the base class as its value. The ids are kept as whatever JSON type they arrive as.
     */
    static TestExperiment fromJson(JSONObject json, boolean usesDefault) throws JSONException {
        return new TestExperiment(
                json.isNull(KEY_NAME) ? null : json.getString(KEY_NAME),
                json.isNull(KEY_VALUE) ? null : json.getString(KEY_VALUE),
                usesDefault,
                json.isNull(KEY_EXPERIMENT_ID) ? null : json.get(KEY_EXPERIMENT_ID),
                json.isNull(KEY_VARIANT_ID) ? null : json.get(KEY_VARIANT_ID));
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Adds the name and ids to the base fields and writes JSONObject.NULL for missing ones.
        // The keys therefore stay present, and fromJson's isNull checks read them back as null.
        JSONObject json = super.toJson();
        json.put(KEY_NAME, name == null ? JSONObject.NULL : name);
        json.put(KEY_EXPERIMENT_ID, experimentId == null ? JSONObject.NULL : experimentId);
        json.put(KEY_VARIANT_ID, variantId == null ? JSONObject.NULL : variantId);
        return json;
    }
}
