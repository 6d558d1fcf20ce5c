/*
 * Callback contract, extending Transport, for receiving experiment requests, an error message, a
 * key-value pair or JSON results.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ResultCallback extends Transport {
    public void onExperiments(List<BaseRequest> experiments);
    public void onError(String error);
    public void onKeyValue(String key, String value);
    public void onJsonResults(List<JSONObject> results);
}
