/*
 * Parses, serializes and evaluates a tree of targeting conditions read from JSON. fromJson maps
 * each node's operator to a ValueType through typeByOperator, picks a leaf's value source from the
 * source keys present, and stores a value whose Java shape depends on that type; toJson writes the
 * same shape back. matches dispatches on the type: leaves resolve an attribute from their source
 * and compare it with the stored value, CONDITIONS nodes combine their children, and SINGLE nodes
 * query the context's Lookup directly. Evaluation is three-valued: null means unknown because of
 * bad input, missing data or an unsupported operator, and parents pass it on. For reference
 * sources, lookupKey and getKeySet turn a URL template held in the lookup's attributes into a
 * concrete URL via replaceTemplate and appendQuery.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 A Condition is a node in a tree defining a condition.
 It can be a leaf, in which case it describes a specific condition with an
 operator and a value, or a non-leaf, in which case it is a logical operator
 combining other conditions.
 */
public class Condition {
    /**
     * Log tag used by every log call in this class.
     */
    static final String logTag = Condition.class.getSimpleName();

    // Encoded texts, decoded once when the class is loaded.
    private static final String[] strings;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded table keeps the indices of the encoded array, so each strings[n] below
        // refers to the nth entry; reordering entries changes which JSON key or message every use
        // site gets.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    public static int loopGuard;

    /**
     * Derived from the operator via typeForOperator; it decides the Java shape of value and which
     * evaluate method matches uses.
     */
    private ValueType type;
    /**
     * Where a leaf gets the attribute it compares; null for CONDITIONS and SINGLE nodes and for
     * leaves whose JSON named no source key.
     */
    private ValueSource source;
    private Operator operator;
    /**
     * Shape follows type: an unmodifiable List of Condition (entries may be null) for CONDITIONS,
     * an unmodifiable List of String, Number or null for VALUES, an unmodifiable Set of String for
     * SET, an unmodifiable String-keyed Map for MAP, a String or Number for SCALAR and SINGLE, or
     * null when the JSON lacked it.
     */
    private Object value;

    /**
     * Passed on to parameter sources and to every child parsed from this node.
     */
    private ClientEnvironment owner;

    private Condition(ValueType type, ValueSource source, Operator operator, Object value, ClientEnvironment owner) {
        this.type = type;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.owner = owner;
    }

    /**
     * Builds a node and, recursively, its children. Any Throwable, including JSONException, is
     * rethrown unchecked through sneakyThrow, so callers get the original exception without a
     * throws clause.
     */
    public static Condition fromJson(JSONObject json, ClientEnvironment owner) {
        try {
            // Each source key is checked in turn and a later match replaces an earlier one, so
            // when several are present the reference id, checked last, decides the source.
            ValueSource source = null;
            String rawSource = json.optString(strings[43], null);
            if (rawSource != null) {
                source = new LiteralCondition(rawSource);
            }
            String rawExpression = json.optString(strings[39], null);
            if (rawExpression != null) {
                source = new ExpressionCondition(rawExpression);
            }
            String rawScript = json.optString(strings[40], null);
            if (rawScript != null) {
                source = new ScriptCondition(rawScript);
            }
            String rawParameterKey = json.optString(strings[50], null);
            if (rawParameterKey != null) {
                source = new ParameterCondition(rawParameterKey, owner);
            }
            String rawReferenceId = json.optString(strings[53], null);
            if (rawReferenceId != null) {
                source = new ReferenceCondition(rawReferenceId);
            }

            // typeByOperator has no entry for Operator.UNKNOWN, so an unrecognised operator name
            // gives type UNKNOWN and the node later evaluates to null.
            Operator operator = Condition.parseOperator(json.optString(strings[52]));

            ValueType type = typeForOperator(operator);

            Object value;
            if (type == ValueType.CONDITIONS) {
                JSONArray jsonArray = json.optJSONArray(strings[49]);
                if (jsonArray == null) {
                    value = null;
                } else {
                    List<Condition> conditions = new ArrayList<Condition>();
                    int i = 0;
                    while (i != jsonArray.length()) {
                        // A child that fails to parse is stored as null rather than aborting the
                        // parent, so positions stay aligned and evaluateChildren treats that slot
                        // as unknown.
                        try {
                            conditions.add(Condition.fromJson(jsonArray.getJSONObject(i), owner));
                        } catch (Exception e) {
                            conditions.add(null);
                        }
                        i++;
                    }
                    value = Collections.unmodifiableList(conditions);
                }
            } else if (type == ValueType.VALUES) {
                JSONArray jsonArray = json.optJSONArray(strings[41]);
                if (jsonArray == null) {
                    value = null;
                } else {
                    List<Object> values = new ArrayList<Object>();
                    int i = 0;
                    while (i != jsonArray.length()) {
                        // Only strings and numbers are kept; JSON null and any other kind become
                        // null entries, which make evaluateIn return null unless another entry
                        // matches.
                        if (jsonArray.isNull(i)) {
                            values.add(null);
                        } else {
                            Object attributeValue = jsonArray.get(i);
                            if (attributeValue instanceof String || attributeValue instanceof Number) {
                                values.add(jsonArray.get(i));
                            } else {
                                values.add(null);
                            }
                        }
                        i++;
                    }
                    value = Collections.unmodifiableList(values);
                }
            } else if (type == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray jsonArray = json.optJSONArray(strings[46]);
                if (jsonArray == null) {
                    value = null;
                } else {
                    Set<String> values = new HashSet<String>();
                    int i = 0;
                    // Numbers are stored by their toString form, so 3 becomes "3" and 2.5 becomes
                    // "2.5"; duplicates collapse because this is a set, and any number of
                    // unsupported elements add a single null.
                    while (i != jsonArray.length()) {
                        if (jsonArray.isNull(i)) {
                            values.add(null);
                        } else {
                            Object attributeValue = jsonArray.get(i);
                            if (attributeValue instanceof String) {
                                values.add((String)jsonArray.get(i));
                            } else if (attributeValue instanceof Integer) {
                                values.add(jsonArray.get(i).toString());
                            } else if (attributeValue instanceof Number) {
                                values.add(jsonArray.get(i).toString());
                            } else {
                                values.add(null);
                            }
                        }
                        i++;
                    }
                    value = Collections.unmodifiableSet(values);
                }
            } else if (type == ValueType.MAP && operator == Operator.MAP_MATCH) {
                JSONObject jsonObject = json.optJSONObject(strings[45]);
                if (jsonObject == null) {
                    value = null;
                } else {
                    Map<String, Object> map = JsonUtils.toMap(jsonObject);
                    value = Collections.unmodifiableMap(MapUtils.toTypedMap(map, String.class));
                }
            } else if ((type == ValueType.SCALAR) || (type == ValueType.SINGLE)) {
                if (json.isNull(strings[51])) {
                    value = null;
                } else {
                    value = json.get(strings[42]);
                    // Scalars keep only strings and numbers, so a boolean or nested value becomes
                    // null, which compareValues treats as unknown except for BOOLEAN_EQUAL against
                    // a Boolean attribute.
                    if (!(value instanceof String || value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // Reached for UNKNOWN types; the raw JSON value is kept unchanged.
                ApptimizeLog.logInfo(logTag, strings[48]);
                value = json.opt(strings[44]);
            }

            // Rejects a node that sets more than one of the literal, expression and parameter
            // keys.
            if (MapUtils.countNonNull(rawSource, rawExpression, rawParameterKey, null) > 1) {
                throw new JSONException(strings[47]);
            }

            return new Condition(type, source, operator, value, owner);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Writes the source, the operator name and then the value in the shape its type dictates; a
     * null value leaves only the first two, so a node parsed without its value serialises without
     * one.
     */
    public JSONObject toJson() {
        try {
        JSONObject json = new JSONObject();
        if (source != null) {
            source.writeTo(json);
        }
        json.put(strings[26], Condition.operatorName(operator));

        if (value == null) {
            return json;
        }
        if (type == ValueType.CONDITIONS) {
            List<Condition> subconditions = (List<Condition>) value;
            JSONArray subconditionsJson = new JSONArray();
            for (Condition condition : subconditions) {
                // Null children, left by unparseable input, are written as JSON null to keep
                // positions.
                if (condition == null) {
                    subconditionsJson.put(JSONObject.NULL);
                } else {
                    subconditionsJson.put(condition.toJson());
                }
            }
            json.put(strings[27], subconditionsJson);
        } else if (type == ValueType.VALUES) {
            List<Object> values = (List<Object>) value;
            JSONArray valuesJson = new JSONArray();
            for (Object element : values) {
                valuesJson.put(element);
            }
            json.put(strings[24], valuesJson);
        } else if (type == ValueType.SET) {
            Set<String> values = (Set<String>) value;
            JSONArray valuesJson = new JSONArray();
            for (String element : values) {
                valuesJson.put(element);
            }
            json.put(strings[25], valuesJson);
        } else if (type == ValueType.MAP && operator == Operator.MAP_MATCH) {
            Map<String,Object> valueMap = (Map<String,Object>)value;
            json.put(strings[28], new JSONObject(valueMap));
        } else {
            json.put(strings[23], value);
        }

        return json;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Serialises each condition in order; a null element throws NullPointerException, unlike the
     * null children handled inside toJson.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            json.put(condition.toJson());
        }
        return json;
    }

    /**
     * Only SCALAR and VALUES leaves are reported; other types return null and evaluatedJsonArray
     * skips them. For a leaf with a source, the resolved attribute is added to the node's normal
     * JSON.
     */
    public JSONObject toJsonEvaluated(EvalContext context) {
        if ((type != ValueType.SCALAR) && (type != ValueType.VALUES)) {
            return null;
        }

        try {
        JSONObject json = toJson();
        if (source != null) {
            json.put(strings[89], resolveValue(context));
        }
        return json;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Keeps only conditions whose matches returns true; false and null results are both dropped.
     * The set relies on Condition's inherited identity equality, so a repeated instance appears
     * once.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, EvalContext context) {
        Set<Condition> result = new HashSet<Condition>();
        for (Condition condition : conditions) {
            Boolean matches = condition.matches(context);
            if (matches != null && matches) {
                result.add(condition);
            }
        }
        return result;
    }

    /**
     * Everything filterMatching rejects, so false and unknown results both land here; each
     * condition is evaluated once, inside filterMatching.
     */
    public static Set<Condition> filterNotMatching(List<Condition> conditions, EvalContext context) {
        Set<Condition> result = new HashSet<Condition>(conditions);
        result.removeAll(filterMatching(conditions, context));
        return result;
    }

    /**
     * Collects toJsonEvaluated output in iteration order, skipping types it does not report.
     */
    public static JSONArray evaluatedJsonArray(Collection<Condition> conditions, EvalContext context) {
        JSONArray warningsJson = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject json = condition.toJsonEvaluated(context);
            if (json != null) {
                warningsJson.put(json);
            }
        }
        return warningsJson;
    }

    /**
     - returns: A Boolean representing whether the values matched or nil if there was an exception or skipped condition.
     */
    public Boolean matches(EvalContext context) {
        // An operator with no typeByOperator entry ends up here.
        if (type == ValueType.UNKNOWN) {
            ApptimizeLog.logInfo(logTag, strings[65]);
            return null;
        } else if ((type == ValueType.SCALAR) || (type == ValueType.VALUES) || (type == ValueType.MAP) || (type == ValueType.SET)) {
            // Leaves need a source; a leaf whose JSON named none cannot be evaluated.
            if (source == null) {
                ApptimizeLog.logErrorRemote(logTag, strings[67]);
                return null;
            }

            // Presence is read before resolving and later chooses how strings compare:
            // version-segment comparison when true, case-insensitive equality when false.
            boolean isPresent = this.source.isPresent(context);

            Object attributeValue = resolveValue(context);
            // A missing attribute makes the leaf unknown rather than false, so AND and OR treat it
            // as null.
            if (attributeValue == null) {
                return null;
            }

            if (type == ValueType.SCALAR) {
                return evaluateScalar(attributeValue, isPresent);
            } else if (type == ValueType.VALUES) {
                return evaluateIn(attributeValue, isPresent);
            } else if (type == ValueType.SET) {
                return evaluateIntersects(attributeValue);
            }
            // Only MAP remains at this point.
            return evaluateMatchesAnyMap(attributeValue);
        } else if (type == ValueType.CONDITIONS) {
            return evaluateChildren(context);
        } else if (type == ValueType.SINGLE) {
            // SINGLE nodes ignore source and inspect the lookup using the key stored in value.
            return evaluateStringOperator(context.getLookup());
        }

        // Unhandled condition type
        ApptimizeLog.logError(logTag, strings[66] + type);
        return null;
    }

    /**
     * The type check makes a call from the wrong branch fail with IllegalStateException instead of
     * comparing the wrong shape.
     */
    private Boolean evaluateScalar(Object attributeValue, boolean isPresent) {
        if (type != ValueType.SCALAR) {
            throw new IllegalStateException();
        }

        if (attributeValue == null) {
            ApptimizeLog.logInfo(logTag, strings[18]);
            return null;
        }

        return compareValues(attributeValue, operator, value, isPresent);
    }

    /**
     * Compares an attribute (left) with the condition's value (right), coercing mixed types first.
     * Example: left Integer 5 and right "5.0" turn right into 5.0 and reach compareNumbers, where
     * EQUAL is true; if the string does not parse, the types stay mixed and the number branch
     * returns null.
     */
    private static Boolean compareValues(Object left, Operator operator, Object right, boolean presence) {

        if (left == null) {
            return null;
        }

        // Numeric strings are compared as numbers when the other operand is a number
        if (left instanceof Number && right instanceof String) {
            try {
                right = Double.valueOf((String) right);
            } catch (NumberFormatException e) {
                // ignored
            }
        }

        // The mirror case: a numeric attribute string against a number value is parsed, so "10"
        // GREATER_THAN 9 becomes 10.0 against 9.0 and is true.
        if (left instanceof String && right instanceof Number) {
            try {
                left = Double.valueOf((String) left);
            } catch (NumberFormatException e) {
                // ignored
            }
        }

        // String comparison
        if (left instanceof String) {

            if (right == null) {
                ApptimizeLog.logWarning(logTag, strings[84]);
                return null;
            }

            if (!(right instanceof String)) {
                ApptimizeLog.logWarning(logTag,
                        strings[81]
                                + right
                                + strings[88]
                                + right.getClass()
                                + strings[82]);
                return null;
            }

            return compareStrings((String) left, operator, (String) right, presence);
        } else if (left instanceof Number) {// end string comparison

            // number comparison
            if (right == null) {
                ApptimizeLog.logWarning(logTag, strings[86]);
                return null;
            }

            if (!(right instanceof Number)) {
                ApptimizeLog.logWarning(logTag,
                        strings[87]
                                + right
                                + strings[85]
                                + right.getClass()
                                + strings[78]);
                return null;
            }

            return compareNumbers(((Number) left).doubleValue(), operator, ((Number) right).doubleValue());

        } else if ((left instanceof Boolean) && (right == null) && (operator == Operator.BOOLEAN_EQUAL)) {
            return (Boolean)left;
        } else if ((left instanceof Boolean) && (right instanceof String)) {
            Boolean result = null;
            if (right.equals(strings[80])) {
                result = true;
            } else if (right.equals(strings[79])) {
                result = false;
            } else {
                ApptimizeLog.logWarning(logTag, strings[83] + right);
                return null;
            }
            return compareBooleans(((Boolean) left).booleanValue(), operator, result.booleanValue());
        } else {
            // Any other combination, such as a Boolean left with a numeric right, is unknown.
            return null;
        }
    }

    /**
     * Supports only EQUAL; other operators log a warning and give null.
     */
    private static Boolean compareBooleans(boolean lho, Operator operator, boolean rho) {
        ApptimizeLog.logDebug(logTag, strings[20]
                + Condition.operatorName(operator)
                + strings[22]
                + lho
                + strings[21]
                + rho);

        if (operator == Operator.EQUAL) {
            return lho == rho;
        } else {
            ApptimizeLog.logWarning(logTag, strings[19] + operator);
            return null;
        }
    }

    private static Boolean compareNumbers(double lho, Operator operator, double rho) {
        ApptimizeLog.logDebug(logTag, strings[59]
                + Condition.operatorName(operator)
                + strings[58]
                + lho
                + strings[57]
                + rho);

        // Tolerance for double rounding. Example: 1.0 against 1.000000001 differs by 1e-9, below
        // epsilon, so EQUAL is true and GREATER_THAN false, while the or-equal operators accept
        // such a difference in either direction; a difference of exactly epsilon is neither EQUAL
        // nor NOT_EQUAL.
        double epsilon = 0.00000001;

        if (operator == Operator.EQUAL) {
            return Math.abs(lho - rho) < epsilon;
        } else if (operator == Operator.NOT_EQUAL) {
            return Math.abs(lho - rho) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return lho - rho > epsilon;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return lho - rho > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return lho - rho < -epsilon;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return lho - rho < epsilon;
        } else {
            return null;
        }
    }

    /**
     * Regex operators ignore presence; the rest depend on it. Without presence only EQUAL and
     * NOT_EQUAL work and compare case-insensitively, so "Beta" EQUAL "beta" is true; with presence
     * all six ordering operators go through compareVersions.
     */
    private static Boolean compareStrings(final String leftString, Operator operator, String rightString, boolean presence) {
        ApptimizeLog.logDebug(logTag, strings[14]
                + Condition.operatorName(operator)
                + strings[17]
                + leftString
                + strings[16]
                + rightString);

        if (operator == Operator.REGEX_MATCH) {
            return regexMatches(leftString, rightString);
        }

        if (operator == Operator.NOT_REGEX_MATCH) {
            Boolean result = regexMatches(leftString, rightString);
            if (result == null) {
                return null;
            }
            return !result;
        }

        // compareVersions throws NumberFormatException when a segment cannot be parsed as an int;
        // it is logged remotely and the result is unknown.
        try {
            if (!presence) {
                if (operator == Operator.EQUAL) {
                    return leftString.toLowerCase().equals(rightString.toLowerCase());
                } else if (operator == Operator.NOT_EQUAL) {
                    return !leftString.toLowerCase().equals(rightString.toLowerCase());
                }
                return null;
            } else {
                if (operator == Operator.EQUAL) {
                    return compareVersions(leftString, rightString) == 0;
                } else if (operator == Operator.NOT_EQUAL) {
                    return compareVersions(leftString, rightString) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(leftString, rightString) > 0;
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(leftString, rightString) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(leftString, rightString) < 0;
                } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(leftString, rightString) <= 0;
                } else {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            ApptimizeLog.logErrorRemote(logTag, strings[15], e);
            return null;
        }
    }

    /**
     * Case-insensitive full match: the whole text must match, not a substring, and a malformed
     * pattern gives null instead of false, which NOT_REGEX_MATCH keeps as null.
     */
    private static Boolean regexMatches(String text, String regex) {
        try {
            Pattern compiled = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiled.matcher(text);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            ApptimizeLog.logErrorLocal(logTag, strings[64] + regex);
            return null;
        }
    }

    /**
     * Compiled once; each find() yields the next segment for compareVersions.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Only reference sources have a key: the reference id names a lookup attribute holding a URL
     * template, which is filled from the context's values and tagged with the context depth. A
     * missing id or attribute throws ConditionException, and a non-String attribute fails the
     * cast.
     */
    private String lookupKey(EvalContext context) {
        try {
            String key = null;
            if (!(source instanceof ReferenceCondition)) {
                return null;
            }
            String referenceId = ReferenceCondition.getKey((ReferenceCondition)source);
            if(referenceId != null) {
                key = (String)context.getLookup().getAttributes().get(referenceId);
            }

            if (key == null) {
                throw new ConditionException(strings[54]);
            }

            return buildUrl(key, context.getValues(), context.getDepth());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns null when the template names a parameter missing from params; text that is not a
     * valid URL throws MalformedURLException unchecked. The version is appended as one more query
     * pair under a fixed key.
     */
    public static String buildUrl(String templateUrl, Map <String, Object> params,int version)
    {
        try {
            String formatted = replaceTemplate(templateUrl, params);
            if (formatted == null) {
                return null;
            }
            URL url = new URL(formatted);
            url = appendQuery(url, strings[29], Integer.toString(version));
            return url.toString();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Replaces each placeholder with the URL-encoded value of the parameter named by group 1 of
     * the placeholder pattern. One missing or null parameter aborts the whole template with null
     * rather than leaving a placeholder in place.
     */
    static String replaceTemplate(String url, Map<String, Object> params)
    {
        try {
            String result = url;
            Pattern paramPattern = Pattern.compile(strings[61]);

            Matcher matcher = paramPattern.matcher(result);

            while (matcher.find()) {
                String name = matcher.group(1);
                Object value = params.get(name);
                if (value == null) {
                    return null;
                }
                String escapedValue = URLEncoder.encode(value.toString(), strings[60]);
                result = matcher.replaceFirst(escapedValue);
                // Continue searching after the inserted value.
                int regionStart = matcher.start(0) + escapedValue.length();
                // result is a new string after each replacement, so a fresh matcher over it is
                // required; the old one still refers to the previous text.
                matcher = paramPattern.matcher(result);
                matcher.region(regionStart, result.length());
            }
            return result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Builds a new URL from the old one's text followed by the key and value, each URL-encoded
     * with the charset named in the table.
     */
    static URL appendQuery(URL url, String key, String value) {
        try {
            String query = url.getQuery();
            String prefix;
            if (query == null || query.length() == 0) {
                prefix = "";
            } else {
                prefix = "";
            }
            String newQuery = prefix + URLEncoder.encode(key.toString(), strings[63]) + "" + URLEncoder.encode(value.toString(), strings[62]);
            return new URL(url.toString() + newQuery);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns at most one key: empty when lookupKey gives null (a non-reference source or a
     * missing template parameter) or an empty string, otherwise a singleton. Exceptions from
     * lookupKey, such as a missing reference attribute, propagate.
     */
    public Set<String> getKeySet(EvalContext context) {
        Set<String> keySet = new HashSet<String>();
        String key = lookupKey(context);
        if (key == null || "".compareTo(key) == 0) {
            return keySet;
        }
        keySet.add(key);
        return keySet;
    }

    /**
     * Compare version numbers numerically, segment by segment; a missing
     * segment counts as 0.
     *
     * @param
     *            s1 The first version number to be compared.
     * @param
     *            s2 The second version number to be compared.
     * @return s1 < s2: -1, s1 = s2:  0, s1 > s2:  1
     */
       static int compareVersions(String s1, String s2) {
        // Both matchers advance in step until both run out, an exhausted side counting as 0, so
        // segments 1,2 against 1,2,0 compare equal and 1,2 against 1,10 returns -1 at the second
        // segment.
        Matcher match1 = versionPattern.matcher(s1);
        Matcher match2 = versionPattern.matcher(s2);
        boolean more1 = true;
        boolean more2 = true;
        while (more1 || more2) {
            int number1 = 0;
            more1 = match1.find();
            if (more1) {
                number1 = Integer.parseInt(match1.group());
            }
            int number2 = 0;
            more2 = match2.find();
            if (more2) {
                number2 = Integer.parseInt(match2.group());
            }
           if (number1 < number2) {
                return -1;
            }
           if (number1 > number2) {
                return 1;
            }
        }
        return 0;
    }

    /**
     @return See matches
     */
    private Boolean evaluateIn(Object attributeValue, boolean isPresent) {
        // Checks whether the attribute equals any listed value; NOT_IN negates that. A null entry,
        // or one compareValues cannot judge, makes the answer unknown unless a later entry
        // matches: with entries null and "a", attribute "a" gives true for IN while "b" gives null
        // for both IN and NOT_IN.
        if (type != ValueType.VALUES) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Object> values = (List<Object>)value;

        if (attributeValue == null) {
            ApptimizeLog.logInfo(logTag, strings[7]);
            return null;
        }

        ApptimizeLog.logDebug(logTag, strings[5]
                + operatorName(operator)
                + strings[6]
                + attributeValue
                + strings[3]
                + values);

        Boolean matchedExactly = false;
        for (Object v : values) {
            if (v == null) {
                matchedExactly = null;
                ApptimizeLog.logDebug(logTag, strings[2] + attributeValue + strings[4]);
                continue;
            }
            // equality simple comparison
            if (attributeValue.equals(v))
            {
                matchedExactly = true;
                ApptimizeLog.logDebug(logTag, strings[1] + attributeValue + strings[0] + v);
                break;
            }

            // Falls back to the typed comparison so 5 matches "5" or "5.0", and strings follow the
            // presence rules of compareStrings.
            Boolean someMatch = compareValues(attributeValue, Operator.EQUAL, v, isPresent);
            if(someMatch == null) {
                matchedExactly = null;
            }
            else if(someMatch) {
                matchedExactly = true;
                break;
            }
        }
        if (matchedExactly == null) {
            return null;
        } else if (operator == Operator.NOT_IN) {
            return !matchedExactly;
        } else if (operator == Operator.IN) {
            return matchedExactly;
        } else {
            return null;
        }
    }


    private Boolean evaluateIntersects(Object attributeValue) {
        // True when the attribute set shares at least one element with the condition's set, e.g.
        // {a,b} and {b,c} share b; an empty attribute set gives false. The attribute must be a
        // Set, or the cast fails.
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        Set<String> values = (Set<String>)value;

        if (attributeValue == null) {
            ApptimizeLog.logInfo(logTag, strings[11]);
            return null;
        }

        ApptimizeLog.logDebug(logTag, strings[10]
                + operatorName(operator)
                + strings[8]
                + attributeValue
                + strings[9]
                + values);
        Set<String> attributeSet = (Set<String>)attributeValue;
        // Copying first is required because the stored set is unmodifiable and retainAll on it
        // would throw.
        Set<String> intersection = new HashSet<String>(values);
        intersection.retainAll(attributeSet);
        return new Boolean(!intersection.isEmpty());
    }

    private Boolean evaluateMatchesAnyMap(Object attributeValue) {
        // The attribute is a list of maps; the condition map is compared with each through
        // Variant.compare, and the first non-negative result returns true. An empty list gives
        // false.
        if (type != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator!= Operator.MAP_MATCH) {
            ApptimizeLog.logErrorRemote(logTag, strings[30] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }
        Map<String, Object> values = (Map<String, Object>)value;
        List<Map<String, Object>> attributeList = (List<Map<String, Object>>)attributeValue;
        if (attributeList == null) {
            ApptimizeLog.logInfo(logTag, strings[33]);
            return null;
        }

        ApptimizeLog.logDebug(logTag, strings[32]
                + operatorName(operator)
                + strings[31]
                + attributeValue
                + strings[34]
                + values);

        Variant conditionVariant = new Variant(values);
        for (Map<String, Object> m : attributeList) {
            Variant attributeVariant = new Variant(m);
            if (conditionVariant.compare(attributeVariant, new ComparisonOptions()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     @return See matches
     */
    private Boolean evaluateChildren(EvalContext context) {
        // Combines child results with three-valued logic in which null means unknown.
        if (type != ValueType.CONDITIONS) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Condition> conditions = (List<Condition>)value;

        if (conditions.size() < 1) {
            ApptimizeLog.logWarningLocal(logTag, strings[73]);
            return null;
        }

        // AND: a definite false wins and stops the loop; otherwise any unknown child makes the
        // result null, so children null, false give false and true, null give null.
        if (operator == Operator.AND) {
            Boolean matches = true;
            for (Condition condition : conditions) {
                if (condition == null) {
                    matches = null;
                    continue;
                }
                Boolean conditionMatches = condition.matches(context);
                if (conditionMatches == null) {
                    matches = null;
                    continue;
                }
                if (conditionMatches == false) {
                    matches = false;
                    break;
                }
            }
            return matches;
        } else if (operator == Operator.OR) {
            Boolean matches = false;
            for (Condition condition : conditions) {
                if (condition == null) {
                    matches = null;
                    continue;
                }
                Boolean conditionMatches = condition.matches(context);
                if (conditionMatches == null) {
                    matches = null;
                    continue;
                }
                if (conditionMatches == true) {
                    matches = true;
                    break;
                }
            }
            return matches;
        } else if (operator == Operator.NOT) {
            if (conditions.size() != 1) {
                ApptimizeLog.logError(logTag, strings[72]);
                return null;
            }
            Condition condition = conditions.get(0);
            if (condition == null) {
                return null;
            }
            Boolean conditionMatches = condition.matches(context);
            if (conditionMatches == null) {
                return null;
            } else {
                return !conditionMatches;
            }
        } else if (operator == Operator.NONE || operator == Operator.NOT_NONE) {
            if (conditions.size() != 1) {
                ApptimizeLog.logError(logTag, strings[70] + operatorName(operator) + strings[71]);
                return null;
            }
            Condition condition = conditions.get(0);
            if (condition == null) {
                return operator == Operator.NONE;
            }
            Boolean conditionMatches = condition.matches(context);
            if (conditionMatches == null) {
                return operator == Operator.NONE;
            } else {
                return operator != Operator.NONE;
            }
        } else {
            // Invalid operator for conditions!
            return null;
        }
    }

    private Boolean evaluateStringOperator(Lookup lookup) {
        // value names a lookup key. Without a string key the negative checks count as satisfied
        // and the positive ones as failed, so IS_NULL is true and HAS_KEY false.
        if (value == null || !(value instanceof String)) {
            if ((Operator.IS_NULL == operator) || (Operator.NOT_HAS_KEY == operator) || (Operator.IS_UNRECOGNIZED_OPERATOR == operator)) {
                return true;
            }

            if ((Operator.IS_NOT_NULL == operator) || (Operator.HAS_KEY == operator) || (Operator.IS_RECOGNIZED_OPERATOR == operator)) {
                return false;
            }
            ApptimizeLog.logWarning(logTag, strings[13] + operatorName(operator));
            return null;
        }

        // IS_NULL is also true when the key is absent, since lookupValue returns null then.
        if (operator == Operator.IS_NULL) {
            return lookupValue((String) value, lookup) == null;
        } else if (operator == Operator.IS_NOT_NULL) {
            return lookupValue((String) value, lookup) != null;
        } else if (operator == Operator.HAS_KEY) {
            return isKeyPresent((String) value, lookup);
        } else if (operator == Operator.NOT_HAS_KEY) {
            return !isKeyPresent((String) value, lookup);
        } else if (operator == Operator.IS_RECOGNIZED_OPERATOR) {
            return parseOperator((String) value) != Operator.UNKNOWN;
        } else if (operator == Operator.IS_UNRECOGNIZED_OPERATOR) {
            return parseOperator((String) value) == Operator.UNKNOWN;
        }
        ApptimizeLog.logWarning(logTag, strings[12] + operatorName(operator));
        return null;
    }

    private Object resolveValue(EvalContext context) {
        Object result;
        // Only types that carry a source may resolve; others throw IllegalStateException, which
        // toJsonEvaluated never triggers because it filters to SCALAR and VALUES first.
        if ((type == ValueType.SCALAR) || (type == ValueType.VALUES) || (type == ValueType.MAP) || (type == ValueType.SET)) {
            result = this.source.resolve(context);
        } else {
            throw new IllegalStateException(strings[38]);
        }
        // The source logs its own message for a missing value.
        if (result == null) {
            this.source.logMissing();
        }
        return result;
    }

    /**
     * Absent keys give null without calling getValue. A RuntimeException from the lookup is logged
     * remotely and locally and also yields null, so IS_NULL cannot tell these cases apart.
     */
    private static Object lookupValue(String key, Lookup lookup) {
        if (!isKeyPresent(key, lookup)) {
            return null;
        }

        Object value = null;
        try {
            value = lookup.getValue(key);
            if (value == null) {
                ApptimizeLog.logWarningLocal(logTag, strings[37] + key);
            }
        } catch (RuntimeException e) {
            ApptimizeLog.logErrorRemote(logTag, strings[36] + key, e);
            ApptimizeLog.logWarningLocal(logTag, strings[35] + key);
        }
        return value;
    }

    private static boolean isKeyPresent(String key, Lookup lookup) {
        boolean present = lookup.hasKey(key);
        if (!present) {
            ApptimizeLog.logWarningLocal(logTag, strings[74] + key + strings[75]);
        }
        return present;
    }

    /**
     * Unknown names are logged remotely, yet the caller still gets UNKNOWN rather than an
     * exception.
     */
    static Operator parseOperator(String name) {
        Operator parsed = Operator.fromString(name);
        if (parsed == Operator.UNKNOWN) {
            ApptimizeLog.logErrorRemote(logTag, strings[69] + name + strings[68]);
        }
        return parsed;
    }

    /**
     * UNKNOWN is logged as a warning but still returns its toString text.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            ApptimizeLog.logWarning(logTag, strings[77] + operator + strings[76]);
        }
        return operator.toString();
    }

    /**
     * Operators missing from typeByOperator, including UNKNOWN, get ValueType.UNKNOWN.
     */
    static ValueType typeForOperator(Operator operator) {
        if (typeByOperator.containsKey(operator)) {
            return typeByOperator.get(operator);
        } else {
            ApptimizeLog.logWarning(logTag, strings[56] + operator + strings[55]);
            return ValueType.UNKNOWN;
        }
    }

    /**
     * Package-level entry to lookupValue with the same logging and null rules.
     */
    static Object accessLookup(String key, Lookup lookup) {
        return lookupValue(key, lookup);
    }

    /**
     * Fixed mapping from operator to the shape of its value; fromJson and matches both depend on
     * it, so a new operator needs an entry here or it is treated as UNKNOWN.
     */
    private static final Map<Operator, ValueType> typeByOperator;
    static {
        typeByOperator = new HashMap<Operator, ValueType>();

        typeByOperator.put(Operator.EQUAL, ValueType.SCALAR);
        typeByOperator.put(Operator.NOT_EQUAL, ValueType.SCALAR);
        typeByOperator.put(Operator.REGEX_MATCH, ValueType.SCALAR);
        typeByOperator.put(Operator.NOT_REGEX_MATCH, ValueType.SCALAR);
        typeByOperator.put(Operator.GREATER_THAN, ValueType.SCALAR);
        typeByOperator.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        typeByOperator.put(Operator.LESS_THAN, ValueType.SCALAR);
        typeByOperator.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        typeByOperator.put(Operator.BOOLEAN_EQUAL, ValueType.SCALAR);
        typeByOperator.put(Operator.MAP_MATCH, ValueType.MAP);
        typeByOperator.put(Operator.IN, ValueType.VALUES);
        typeByOperator.put(Operator.NOT_IN, ValueType.VALUES);
        typeByOperator.put(Operator.INTERSECTS, ValueType.SET);
        typeByOperator.put(Operator.AND, ValueType.CONDITIONS);
        typeByOperator.put(Operator.OR, ValueType.CONDITIONS);
        typeByOperator.put(Operator.NOT, ValueType.CONDITIONS);
        typeByOperator.put(Operator.NONE, ValueType.CONDITIONS);
        typeByOperator.put(Operator.NOT_NONE, ValueType.CONDITIONS);
        typeByOperator.put(Operator.IS_NULL, ValueType.SINGLE);
        typeByOperator.put(Operator.IS_NOT_NULL, ValueType.SINGLE);
        typeByOperator.put(Operator.HAS_KEY, ValueType.SINGLE);
        typeByOperator.put(Operator.NOT_HAS_KEY, ValueType.SINGLE);
        typeByOperator.put(Operator.IS_RECOGNIZED_OPERATOR, ValueType.SINGLE);
        typeByOperator.put(Operator.IS_UNRECOGNIZED_OPERATOR, ValueType.SINGLE);
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping: T is inferred as an unchecked type
     * at each call site, so no throws clause is needed. It never returns; the RuntimeException
     * return type only lets callers write throw sneakyThrow(...) so the compiler sees the branch
     * end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
