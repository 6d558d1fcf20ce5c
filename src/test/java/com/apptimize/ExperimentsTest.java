/*
 * Robolectric tests that build a config of two experiments in code and hand it to the experiment
 * manager through trackEventWithValue, as a download would. They then drain the main looper and
 * check which code-block method runs and what variables resolve to. The static helpers are shared
 * with EventsTest. start runs setup, startWith adds a config and idles, run executes a Blocks test
 * and returns which method ran, and color reads the color variable with default blue. Applying a
 * config finishes only once the main looper is idled, so every test idles before it reads results.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A config of two experiments, handed to ExperimentManager.trackEventWithValue as the download would. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {

    /**
     * Records which of its three methods ran; runNamedTest calls the method named by the codeblock
     * value of the enrolled variant, so the value variantA leads to variantA and no enrolled
     * experiment leads to baseline.
     */
    public static class Blocks extends ApptimizeTest {
        String ran;
        @Override public void baseline() { ran = "baseline"; }
        public void variantA() { ran = "variantA"; }
        public void variantB() { ran = "variantB"; }
    }

    /**
     * Each call runs setup again on the Robolectric application with empty properties and returns
     * the core that setup leaves in the static field; aSecondStartAnswersFromTheStoredConfig
     * depends on calling it twice.
     */
    static ApptimizeCore start() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "test-app-key", new Properties(), new ApptimizeOptions());
        return Apptimize.core;
    }

    /** exp-a (id 1) for everyone; exp-b (id 2) only while the custom attribute tier equals "gold". */
    static EventRequest config(int revision, String color, boolean withB) throws Exception {
        List<ExperimentNode> children = new ArrayList<ExperimentNode>();
        children.add(Experiment.fromJson(new JSONObject("{id:1,name:'exp-a',variantId:11,variants:[{id:11,name:'va',values:{"
                + "blockA:{type:'codeblock',value:'variantA'},color:{type:'string',value:'" + color + "'}}}]}"), Apptimize.environment));
        if (withB) {
            // tier is matched against custom attributes, so exp-b applies only after
            // putAttribute("tier", "gold") and stops again when the custom scope is cleared.
            Condition gold = ConditionTest.condition(Operator.EQUAL, new LiteralCondition("tier"), "gold");
            children.add(new Experiment(2L, "exp-b", 21L, null, 100, Arrays.asList(gold), VariantStore.fromJson(
                    new JSONArray("[{id:21,name:'vb',values:{blockB:{type:'codeblock',value:'variantB'}}}]")), null));
        }
        // Besides color and exp-b, revision is the only value that tests vary;
        // aConfigOlderThanTheCurrentOneIsIgnored sends revision 3 after revision 5.
        return new EventRequest("root", revision, null, new ArrayList<Condition>(), children,
                new ArrayList<TriggerRule>(), Collections.<String, Boolean>emptyMap());
    }

    static ApptimizeCore startWith(EventRequest config) throws Exception {
        ApptimizeCore core = start();
        core.getStore().trackEventWithValue(config, "apptimize-id", "user-1");
        // The config is applied on the main looper, so idle must come before any run or variable
        // read.
        idle();
        return core;
    }

    static void idle() {
        // Runs every task queued on the Robolectric main looper, including the
        // experiments-processed listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String run(ApptimizeCore core, String block) {
        Blocks test = new Blocks();
        // runNamedTest must return null; ran stays null if no method ran at all.
        assertNull(core.runNamedTest(block, test));
        return test.ran;
    }

    static String color(ApptimizeCore core) {
        // Asks for the string variable color with default blue; the default comes back when no
        // enrolled variant gives color as a string.
        return core.getVariable(new ApptimizeVar<String>("color", "string", null, "blue"));
    }

    @Test
    public void runNamedTestRunsTheMatchingVariantAndBaselineUntilTheAttributeIsSet() throws Exception {
        ApptimizeCore core = start();
        List<String> processed = new CopyOnWriteArrayList<String>();
        // The listener records the name of the thread it runs on, so the test can check that it
        // fires on the main looper's thread.
        core.addExperimentsProcessedListener(() -> processed.add(Thread.currentThread().getName()));
        core.getStore().trackEventWithValue(config(5, "red", true), "apptimize-id", "user-1");
        // Nothing has been processed until the looper is idled.
        assertEquals(0, processed.size());
        idle();
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread().getName()), processed);

        assertEquals("variantA", run(core, "blockA"));
        // blockB belongs to exp-b, whose tier condition fails while no attribute is set, so
        // baseline runs.
        assertEquals("baseline", run(core, "blockB"));
        core.putAttribute("tier", "gold");
        assertEquals("variantB", run(core, "blockB"));
        // Clearing the custom scope removes tier, and exp-b no longer applies at the next run.
        core.clearScope(AttributeKind.CUSTOM);
        assertEquals("baseline", run(core, "blockB"));
    }

    @Test
    public void getVariableAnswersTheVariantValueOrTheDefault() throws Exception {
        ApptimizeCore core = startWith(config(5, "red", true));
        assertEquals("red", color(core));
        // No variant defines shape, so the default round comes back.
        assertEquals("round", core.getVariable(new ApptimizeVar<String>("shape", "string", null, "round")));
        ShadowLog.clear();
        // color exists only as a string, so asking for an int returns the default 7 and logs a
        // VARIABLE_MISMATCH diagnostic.
        assertEquals(Integer.valueOf(7), core.getVariable(new ApptimizeVar<Integer>("color", "int", null, 7)));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(DiagnosticCode.VARIABLE_MISMATCH.toString())));
    }

    @Test
    public void getTestInfosListsTheEnrolledExperimentAndTheRunListenerFiresOnce() throws Exception {
        ApptimizeCore core = startWith(config(5, "red", true));
        List<String> firstRuns = new CopyOnWriteArrayList<String>();
        core.addExperimentRunListener((name, variant, first) -> {
            if (first) {
                firstRuns.add(name + "/" + variant);
            }
        });
        run(core, "blockA");
        run(core, "blockA");
        // Two runs of blockA must give one first-run entry; the test awaits an empty task on
        // callbackExecutor before checking the listener's list.
        ExecutorHolder.callbackExecutor.submit(() -> { }).get();
        assertEquals(Arrays.asList("exp-a/va"), firstRuns);

        assertEquals(Collections.singleton("exp-a"), core.getTestInfos().keySet());
        ApptimizeTestInfo info = core.getTestInfos().get("exp-a");
        assertEquals("va", info.getEnrolledVariantName());
        // Running blockA counts as participation for exp-a.
        assertTrue(info.userHasParticipated());
    }

    @Test
    public void aRunListenerAndAnAttributeSetBeforeTheStartAreInForceAfterIt() throws Exception {
        // nothing started yet in this process
        Apptimize.core = null;
        // With the static core null and a fresh pending map, the listener and attribute set next
        // are kept as pending and applied when startWith runs setup.
        Apptimize.pendingAttributes = new java.util.concurrent.ConcurrentHashMap<String, Object>();
        List<String> firstRuns = new CopyOnWriteArrayList<String>();
        Apptimize.setOnExperimentRunListener((name, variant, first) -> {
            if (first) {
                firstRuns.add(name + "/" + variant);
            }
        });
        Apptimize.putAttribute("tier", "gold");

        ApptimizeCore core = startWith(config(5, "red", true));
        assertEquals("variantB", run(core, "blockB"));
        ExecutorHolder.callbackExecutor.submit(() -> { }).get();
        assertEquals(Arrays.asList("exp-b/vb"), firstRuns);
        // Clears the pending listener so it does not carry into later tests in the same process.
        Apptimize.pendingRunListener = null;
    }

    @Test
    public void forcingAnIdRunsOnlyTheForcedExperiment() throws Exception {
        ApptimizeCore core = startWith(config(5, "red", true));
        core.putAttribute("tier", "gold");
        // With id 2 forced, exp-a stops running even though it has no condition.
        core.getStore().addForcedId(2L);
        assertEquals("baseline", run(core, "blockA"));
        assertEquals("variantB", run(core, "blockB"));
        assertEquals(Collections.singleton(2L), core.getStore().getCurrentConfig().getForcedIds());

        // Clearing the forced ids lets exp-a run again.
        core.getStore().clearForcedIds();
        assertEquals("variantA", run(core, "blockA"));
    }

    @Test
    public void aSecondStartAnswersFromTheStoredConfig() throws Exception {
        // Without exp-b: a stored Condition cannot be read back (Condition.fromJson reads hidden keys).
        startWith(config(5, "red", false));
        // The second setup answers from the config stored by the first and needs only an idle,
        // with no trackEventWithValue call.
        ApptimizeCore second = start();
        idle();
        assertEquals("variantA", run(second, "blockA"));
        assertEquals("red", color(second));
    }

    @Test
    public void aConfigOlderThanTheCurrentOneIsIgnored() throws Exception {
        ApptimizeCore core = startWith(config(5, "red", true));
        // Revision 3 is older than the current 5, so green never replaces red, even after tier is
        // set.
        core.getStore().trackEventWithValue(config(3, "green", true), "apptimize-id", "user-1");
        idle();
        assertEquals("red", color(core));
        core.putAttribute("tier", "gold");
        assertEquals("red", color(core));
        assertEquals(5, core.getStore().getCurrentConfig().getRequest().getRevision());
    }
}
