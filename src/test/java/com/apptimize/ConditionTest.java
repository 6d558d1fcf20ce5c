/*
 * Tests targeting conditions by building each one through Condition's private constructor and
 * evaluating it against a fixed context. The results show case-insensitive string comparison,
 * numeric parsing of strings, and a null result meaning unknown, which OR passes on while AND and
 * NONE can still decide.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The targeting rules: each Operator family of Condition and the null "unknown" result. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

    /** Condition's constructor is private and its fromJson reads hidden keys, so the rules are built this way. */
    static Condition condition(Operator operator, ValueSource source, Object value) throws Exception {
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, ClientEnvironment.class);
        c.setAccessible(true);
        // The value type comes from the operator itself, and no client environment is given.
        return c.newInstance(Condition.typeForOperator(operator), source, operator, value, null);
    }

    static Condition attr(String name, Operator operator, Object value) throws Exception {
        return condition(operator, new LiteralCondition(name), value);
    }

    static Boolean eval(Condition condition) {
        // The fixed context has tier "Gold", age as the number 30, and count as the string "30".
        // The other maps supply lang "en", the flag beta set to true, one segment "s1", and
        // category colors containing "red". The lookup knows only "os".
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("tier", "Gold");
        attributes.put("age", 30);
        attributes.put("count", "30");
        Map<String, Object> env = Collections.<String, Object>singletonMap("os", "android");
        Lookup lookup = new Lookup() {
            public boolean hasKey(String key) { return env.containsKey(key); }
            public Object getValue(String key) { return env.get(key); }
            public Map<String, Object> getAttributes() { return env; }
        };
        return condition.matches(new EvalContext(lookup, attributes, Collections.<String, Object>singletonMap("lang", "en"),
                Collections.singletonMap("beta", true), Arrays.asList(Collections.<String, Object>singletonMap("segment", "s1")),
                Collections.<String, Set<String>>singletonMap("colors", Collections.singleton("red")), EvalScope.SDK, 7));
    }

    /**
     * A group condition has no source, and its children are passed as the value list.
     */
    static Boolean group(Operator operator, Condition... children) throws Exception {
        return eval(condition(operator, null, Arrays.asList(children)));
    }

    @Test
    public void scalarOperatorsCompareStringsNumbersPatternsAndBooleans() throws Exception {
        // Expects "gold" to equal "Gold", so equality ignores case. The next assertion shows the
        // same for "EN" against "en".
        assertEquals(true, eval(attr("tier", Operator.EQUAL, "gold")));
        assertEquals(false, eval(attr("lang", Operator.NOT_EQUAL, "EN")));
        // 30 ≤ 29.5 is false, and the string "30" compared with 18 is parsed as a number, giving
        // true.
        assertEquals(false, eval(attr("age", Operator.LESS_THAN_OR_EQUAL, 29.5)));
        assertEquals(true, eval(attr("count", Operator.GREATER_THAN, 18)));
        // The pattern "g.l." matches "Gold" only if case is ignored, while "g.*" matching makes
        // NOT_REGEX_MATCH false.
        assertEquals(true, eval(attr("tier", Operator.REGEX_MATCH, "g.l.")));
        assertEquals(false, eval(attr("tier", Operator.NOT_REGEX_MATCH, "g.*")));
        assertEquals(true, eval(condition(Operator.BOOLEAN_EQUAL, new ExpressionCondition("flags.beta"), null)));
    }

    @Test
    public void listSetAndMapOperatorsMatchAnyElement() throws Exception {
        // The number 30 matches the string "30" in the list.
        assertEquals(true, eval(attr("age", Operator.IN, Arrays.asList("x", "30"))));
        assertEquals(true, eval(attr("tier", Operator.NOT_IN, Arrays.asList("silver"))));
        ExpressionCondition colors = new ExpressionCondition("categories.colors");
        assertEquals(true, eval(condition(Operator.INTERSECTS, colors, Collections.singleton("red"))));
        assertEquals(false, eval(condition(Operator.INTERSECTS, colors, Collections.singleton("green"))));
        ExpressionCondition segments = new ExpressionCondition("segments");
        // A map matches when it equals an element of the segments list, so {"segment": "s1"}
        // matches and "s2" does not.
        assertEquals(true, eval(condition(Operator.MAP_MATCH, segments, Collections.singletonMap("segment", "s1"))));
        assertEquals(false, eval(condition(Operator.MAP_MATCH, segments, Collections.singletonMap("segment", "s2"))));
    }

    @Test
    public void logicalAndEnvironmentOperators() throws Exception {
        Condition yes = attr("tier", Operator.EQUAL, "gold");
        Condition no = attr("tier", Operator.EQUAL, "silver");
        assertEquals(false, group(Operator.AND, yes, no));
        assertEquals(true, group(Operator.OR, no, yes));
        assertEquals(false, group(Operator.NOT, yes));
        assertEquals(false, group(Operator.NONE, yes));
        // HAS_KEY and IS_NULL read the lookup: "os" is present and "model" is absent.
        assertEquals(true, eval(condition(Operator.HAS_KEY, null, "os")));
        assertEquals(true, eval(condition(Operator.IS_NULL, null, "model")));
    }

    @Test
    public void anUnknownAnswerIsNullAndSpreadsThroughAndOr() throws Exception {
        Condition unknown = attr("missing", Operator.EQUAL, "x");
        Condition no = attr("tier", Operator.EQUAL, "silver");
        assertNull(eval(unknown));
        // A list holding a non-string element, and the UNKNOWN operator, both give null rather
        // than false.
        assertNull(eval(attr("tier", Operator.IN, Arrays.asList("silver", 3))));
        assertNull(eval(attr("tier", Operator.UNKNOWN, "gold")));
        // OR of false and unknown stays unknown, AND is decided false by its false child, and NONE
        // of an unknown child gives true.
        assertNull(group(Operator.OR, no, unknown));
        assertEquals(false, group(Operator.AND, no, unknown));
        assertEquals(true, group(Operator.NONE, unknown));
    }

    @Test
    public void hiddenStringsStopVersionsOperatorNamesAndStoredConditions() throws Exception {
        // The version pattern, the operator wire names and Condition's JSON keys are hidden ("").
        assertNull(eval(condition(Operator.GREATER_THAN, new ScriptCondition("tier"), "1.2")));
        assertEquals(false, eval(condition(Operator.IS_RECOGNIZED_OPERATOR, null, "AND")));
        Condition stored = attr("tier", Operator.EQUAL, "gold");
        assertThrows(JSONException.class, () -> Condition.fromJson(stored.toJson(), null));
    }
}
