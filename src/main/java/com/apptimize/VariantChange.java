/*
 * Holds one experiment id and variant id pair and converts it to and from a JSON object with
 * experimentId and variantId keys; equality and hashing use both ids, so changes can serve as set
 * members or map keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment to variant assignment.
 */
public class VariantChange {
    private final long experimentId;
    private final long variantId;

    public VariantChange(long experimentId, long variantId) {
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    public long getExperimentId() {
        return this.experimentId;
    }

    public long getVariantId() {
        return this.variantId;
    }

    static VariantChange fromJson(JSONObject json) throws JSONException {
        return new VariantChange(json.getLong("experimentId"), json.getLong("variantId"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("experimentId", this.experimentId);
        json.put("variantId", this.variantId);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VariantChange)) {
            return false;
        }
        VariantChange change = (VariantChange) other;
        return change.experimentId == this.experimentId && change.variantId == this.variantId;
    }

    @Override
    public int hashCode() {
        // Combines the ids as experimentId * 31 + variantId and keeps the low 32 bits; e.g. ids 2
        // and 5 give 67, and equal pairs always give equal hashes.
        return (int) (this.experimentId * 31 + this.variantId);
    }
}
