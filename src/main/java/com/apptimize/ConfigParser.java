/*
 * Rebuilds the last saved experiment state from a JSON config kept in the DatabaseHelper's
 * transport. loadState reads the JSON through loadCachedJson, then parseState builds the root
 * node, the valid trigger names and the variable, value and experiment maps. The trigger names
 * come from a stored list, or from the root's children when none is stored. Any exception during
 * parsing is caught in loadState, which then returns null, so callers only ever see a full state
 * or null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    private static final String TAG = ConfigParser.class.getSimpleName();

    /**
     * Decoded once when the class loads. Index 12 is the storage key, indexes 1, 2, 4, 5 and 10
     * are JSON keys, and the rest are log or exception messages.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 93;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Loads the saved config JSON.
     *
     * @param con is the config store to use
     * @return The saved config JSON, or null if none is stored or it is invalid
     */
    static JSONObject loadCachedJson(final DatabaseHelper con) {
        // stop runs in the finally even if resolveKey or start throws; such an exception still
        // reaches the caller, since nothing here catches it.
        Transport t = con.getTransport();
        String serialized = null;
        try {
            serialized = t.resolveKey(strings[12]);
            t.start();
        } finally {
            t.stop();
        }

        // nothing found
        if (serialized == null)
            return null;

        JSONObject parsed = null;
        try {
            // Malformed text is logged as a warning and turned into null, the same result as a
            // missing entry.
            parsed = new JSONObject(serialized);
        } catch (JSONException e) {
            ApptimizeLog.logWarning(TAG, strings[11]);
        }
        return parsed;
    }

    /**
     * Returns null when cached is null, or when the key is missing or not an object; it only logs
     * when a nested object is found.
     */
    public static JSONObject getNestedObject(JSONObject cached) {
        JSONObject nested = null;
        if (cached != null) {
            nested = cached.optJSONObject(strings[4]);
            if (nested != null) {
                ApptimizeLog.logInfo(TAG, strings[3]);
            }
        }
        return nested;
    }

    /**
     * Loads experiment state from the last stored run.
     *
     * @param con the config store to use
     * @return The last stored experiment state
     */
    public static ExperimentState loadState(DatabaseHelper con, ClientEnvironment initialEnv) {
        // Both a missing cache and any parse failure give null, so the caller can't tell them
        // apart except through the log.
        JSONObject cachedJson = loadCachedJson(con);
        if (cachedJson == null) {
            ApptimizeLog.logInfo(TAG, strings[7]);
            return null;
        }

        ApptimizeLog.logInfo(TAG, strings[8]);
        try {
            return parseState(cachedJson, initialEnv);
        } catch (Exception e) {
            ApptimizeLog.logWarning(TAG, strings[9]);
            return null;
        }
    }

    private static ExperimentState parseState(JSONObject cachedJson, ClientEnvironment initialEnv)
            throws JSONException, ConditionException {
        // getJSONObject throws when the root group is missing; loadState catches that and returns
        // null.
        JSONObject rootGroupJson = cachedJson.getJSONObject(strings[10]);
        RootNode rootNode = RootNode.fromJson(rootGroupJson, initialEnv);
        ExperimentNode actualRootNode = rootNode.getRequest();
        // A root request of any other type ends the load with null, which loadState passes on as
        // is.
        if (!(actualRootNode instanceof EventRequest)) {
            return null;
        }
        Map<String, ExperimentValue> valueMap = new HashMap<String, ExperimentValue>();
        Map<String, Long> experimentMap = new HashMap<String, Long>();
        Set<Long> experimentsWithOverridesToRemove = new HashSet<Long>();
        Set<String> validTriggerNames = parseNames(cachedJson, rootNode);
        // Starts empty; nothing here fills it.
        List<ExperimentConfig> requestedEventTriggers = new ArrayList<ExperimentConfig>();

        // Built from the root node and the trigger names before populateMaps runs, so it does not
        // depend on the experiments section.
        Map<String, ExperimentValue> arbitraryVariableMap = ExperimentMapper.buildVariableMap(rootNode, validTriggerNames);
        populateMaps(cachedJson, valueMap, experimentMap, experimentsWithOverridesToRemove);

        return new ExperimentState(
                rootNode,
                valueMap,
                arbitraryVariableMap,
                experimentMap,
                experimentsWithOverridesToRemove,
                validTriggerNames,
                requestedEventTriggers);
    }

    /**
     * With no experiments section the maps stay empty and the load still succeeds.
     */
    private static void populateMaps(JSONObject cachedJson, Map<String, ExperimentValue> valueMap,
                                     Map<String, Long> experimentMap,
                                     Set<Long> experimentsWithOverridesToRemove) throws JSONException {
        JSONObject experiments = cachedJson.optJSONObject(strings[5]);
        if (experiments == null) {
            return;
        }

        for (Iterator<String> iter = experiments.keys(); iter.hasNext(); ) {
            String identifier = iter.next();
            JSONObject currExperiment = experiments.getJSONObject(identifier);
            ExperimentEntry entry = ExperimentEntry.fromJson(currExperiment);
            // A key that differs from the entry's own identifier throws, which fails the whole
            // load rather than skipping that entry.
            if (!identifier.equals(entry.identifier)) {
                throw new JSONException(strings[6]);
            }
            // Every stored experiment id is marked, and duplicates collapse in the set.
            experimentsWithOverridesToRemove.add(entry.experiment.getId());

            ExperimentMapper.addEntry(entry, valueMap, experimentMap);
            // With BuildFlags.breakLoops set, only the first experiment is read.
            if (BuildFlags.breakLoops) {
                break;
            }
        }
    }

    /**
     * Called only from parseState after it has checked that the root is an EventRequest, so the
     * fallback branch always finds children to name.
     */
    private static Set<String> parseNames(JSONObject cachedConfig, RootNode rootNode)
            throws JSONException, ConditionException {
        Set<String> validNames = new HashSet<String>();

        if (cachedConfig.has(strings[1])) {
            JSONArray validEventNamesJson = cachedConfig.getJSONArray(strings[2]);
            for (int i = 0; i < validEventNamesJson.length(); i++) {
                String name = validEventNamesJson.getString(i);

                // A single empty name aborts the whole load through the ConditionException caught
                // in loadState; repeated names collapse in the set.
                if (name == null || "".equals(name)) {
                    throw new ConditionException(strings[0]);
                }
                validNames.add(name);
                if (BuildFlags.breakLoops) {
                    break;
                }
            }
        } else {
            // If we have no names stored, then all named nodes of the root group are valid
            ExperimentNode rootNodeFromApptimize = rootNode.getRequest();
            if (rootNodeFromApptimize instanceof EventRequest) {
                for (NamedItem node : ((EventRequest) rootNodeFromApptimize).getChildren()) {
                    validNames.add(node.getName());
                    if (BuildFlags.breakLoops) {
                        break;
                    }
                }
            }
        }
        return validNames;
    }
}
