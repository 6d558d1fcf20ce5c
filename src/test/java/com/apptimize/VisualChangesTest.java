/*
 * Drives visual changes through ViewBindingManager under Robolectric. Each test runs
 * Apptimize.setup, builds ShownActivity with a text view and an image view, and feeds
 * ExperimentConfig lists straight into the experiment manager's snapshot by reflection. It then
 * notifies the manager's listeners and idles the main looper, so the binding manager applies the
 * changes or restores the original properties. pathTo gives the selector path from the top view
 * down to a target. Other tests cover ImageLoader's pending and completed loads, the enabling
 * requirement, hook dispatch through CallDispatcher, and ScreenWindowListener showing and
 * dismissing a dialog.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {

    /**
     * A layout holding a text view and then an image view; originalImage is kept so that
     * assertSame can check the image drawable was never replaced.
     */
    public static class ShownActivity extends Activity {
        TextView text;
        ImageView image;
        final Drawable originalImage = new ColorDrawable(Color.RED);

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("original");
            image = new ImageView(this);
            image.setImageDrawable(originalImage);
            layout.addView(text);
            layout.addView(image);
            setContentView(layout);
        }
    }

    /**
     * These fields are rebuilt in start before each test.
     */
    private ExperimentManager experiments;
    private ActivityTaskRunner activityClock;
    private ImageLoader imageLoader;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test is a fresh process: the start consumes (nulls) this map once per process
        Apptimize.pendingAttributes = new java.util.concurrent.ConcurrentHashMap<String, Object>();
        Apptimize.setup(app, "test-app-key", new Properties(), new ApptimizeOptions());
        experiments = Apptimize.core.getStore();
        activityClock = new ActivityTaskRunner();
        // The loader runs its callbacks through activityClock and its loads on ExecutorHolder.io,
        // with the SDK's storage and environment.
        imageLoader = new ImageLoader(app, activityClock, ExecutorHolder.io, Apptimize.storage, Apptimize.environment);
    }

    @After
    public void endProcess() {
        // Reset after the test as well, so a later test never finds a map the start has already
        // consumed.
        Apptimize.pendingAttributes = new java.util.concurrent.ConcurrentHashMap<String, Object>();
    }

    /** Built as AppInitializer builds it, which the start itself skips under Robolectric. */
    private ViewBindingManager newManager() {
        // The hook engine is not running, so the manager gets only the state changes this test
        // sends.
        assertFalse(Hooks.isInitialized());
        // The last argument is false, so activities need no explicit enabling; the enabling test
        // passes true.
        return new ViewBindingManager(RuntimeEnvironment.getApplication().getClassLoader(),
                Apptimize.classLoaderRef, null, Apptimize.environment,
                experiments, activityClock, imageLoader, false);
    }

    /** A selector path from the decor view down to the view, one class per element. */
    private static List<Variant> pathTo(View view) {
        List<Variant> path = new ArrayList<Variant>();
        // Walks up while the parent is a View, inserting each element at index 0, so the list runs
        // from the top view down to the target. For the text view that is the decor view first,
        // then its inner views and the LinearLayout, then the TextView.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            Map<String, Object> element = new HashMap<String, Object>();
            // Each element holds only the view's concrete class name.
            element.put(VariantFactory.KEY_CLASS, v.getClass().getName());
            path.add(0, new Variant(element));
        }
        return path;
    }

    /** Puts the configs into the evaluated experiments, as the experiments issue's evaluation would, and tells the listeners. */
    private void runExperimentsWith(List<ExperimentConfig> configs) throws Exception {
        // Reaches the private configManager and sets its snapshot: every map and set is empty and
        // only the configs list is filled.
        Field f = ExperimentManager.class.getDeclaredField("configManager");
        f.setAccessible(true);
        Object configManager = f.get(experiments);
        Field s = ExperimentConfigManager.class.getDeclaredField("snapshot");
        s.setAccessible(true);
        s.set(configManager, new ExperimentState(null, Collections.<String, ExperimentValue>emptyMap(),
                Collections.<String, ExperimentValue>emptyMap(), Collections.<String, Long>emptyMap(),
                Collections.<Long>emptySet(), Collections.<String>emptySet(), configs));
        // Each listener is told of the new state, and idling the main looper then runs the work
        // those listeners posted.
        for (StateListener listener : experiments.listeners) {
            listener.onStateChanged();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shownActivityGetsTheVariantTextAndGetsItsOwnBackWhenTheExperimentEnds() throws Exception {
        ViewBindingManager manager = newManager();
        ActivityController<ShownActivity> controller = Robolectric.buildActivity(ShownActivity.class).setup();
        ShownActivity activity = controller.get();

        ExperimentConfig change = new ExperimentConfig(
                Arrays.<Task>asList(new ValueTask("text", "variant text")), pathTo(activity.text));
        ExperimentConfig image = new ExperimentConfig(
                Arrays.<Task>asList(new ValueTask("image", "http://127.0.0.1:1/images/b.png")), pathTo(activity.image));
        runExperimentsWith(Arrays.asList(change, image));
        // A second idle runs any work posted while the first idle was running.
        ShadowLooper.idleMainLooper();

        assertEquals("variant text", activity.text.getText().toString());
        // The image's URI scheme is compared with hidden names (ImageLoader.startLoading), so nothing is fetched
        assertSame(activity.originalImage, activity.image.getDrawable());

        // An empty config list ends the changes, so the manager must put back the text the
        // activity set.
        runExperimentsWith(Collections.<ExperimentConfig>emptyList());
        assertEquals("original", activity.text.getText().toString());
    }

    @Test
    public void anImageOfTheStandInIsNeverFetchedSinceItsSchemeIsAHiddenName() {
        ShownActivity activity = Robolectric.buildActivity(ShownActivity.class).setup().get();
        List<ExperimentConfig> configs = Collections.singletonList(new ExperimentConfig(
                Arrays.<Task>asList(new ValueTask("image", "http://127.0.0.1:1/images/b.png")), pathTo(activity.image)));
        // An array, because the lambda can only write to an effectively final variable.
        final boolean[] ready = {false};

        imageLoader.fetch(configs, () -> ready[0] = true);
        ShadowLooper.idleMainLooper();

        // The "image" value type is known, its URI is queued, but "http" matches no (hidden) scheme: it stays pending
        assertFalse(ready[0]);
        // The load is still pending, so isLoaded reports false for the same configs.
        assertFalse(imageLoader.isLoaded(configs));
        // A change without images does not wait
        imageLoader.fetch(Collections.singletonList(new ExperimentConfig(
                Arrays.<Task>asList(new ValueTask("text", "x")), pathTo(activity.text))), () -> ready[0] = true);
        assertTrue(ready[0]);
    }

    @Test
    public void anImageCompletedBeforeItIsAwaitedDoesNotBlockTheWaiter() throws Exception {
        // Port 1 is never contacted: complete marks the URI as loaded before anyone waits.
        URI done = URI.create("http://127.0.0.1:1/images/done.png");
        imageLoader.bitmapCache.complete(done);
        // If awaitLoad blocked, the thread would still be alive once join's 5 s had run out.
        Thread waiter = new Thread(() -> imageLoader.bitmapCache.awaitLoad(done));
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void anActivityNotExplicitlyEnabledKeepsItsViewsWhenEnablingIsRequired() throws Exception {
        // With true as the last argument, changes apply only to activities that were explicitly
        // enabled.
        ViewBindingManager manager = new ViewBindingManager(RuntimeEnvironment.getApplication().getClassLoader(),
                Apptimize.classLoaderRef, null, Apptimize.environment,
                experiments, activityClock, imageLoader, true);
        ShownActivity activity = Robolectric.buildActivity(ShownActivity.class).setup().get();

        runExperimentsWith(Collections.singletonList(new ExperimentConfig(
                Arrays.<Task>asList(new ValueTask("text", "variant text")), pathTo(activity.text))));

        assertEquals("original", activity.text.getText().toString());
        // The activity was never enabled, which is why its text stayed unchanged.
        assertFalse(manager.isActivityEnabled(activity));
    }

    /** Stands in for the hook helper, whose dex is hidden: keeps the id that an installation hands it. */
    public static class HelperStandIn {
        /**
         * Written by install and read by the test, which passes it to CallDispatcher.dispatchCall
         * to reach the registered hook.
         */
        static long installedId;

        public static void install(Method method, long id, int argumentCount, boolean flag) {
            installedId = id;
        }
    }

    @Test
    public void aDialogDispatchedAsATrampolineWouldReachesItsHookButNotTheManagersWindowListener() throws Exception {
        ViewBindingManager manager = newManager();
        Activity activity = Robolectric.buildActivity(ShownActivity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        Method show = Dialog.class.getDeclaredMethod("show");
        List<Object> hooked = new ArrayList<Object>();
        // Sets Hooks.currentHelper to a HookInstaller over HelperStandIn, so registerHook installs
        // through its install method; the finally block clears it again so later code finds no
        // helper.
        Field helper = Hooks.class.getDeclaredField("currentHelper");
        helper.setAccessible(true);
        helper.set(null, new HookInstaller(HelperStandIn.class));
        try {
            Hooks.registerHook(show, new HookCallback() {
                @Override
                public void onInvoke(Method method, Object receiver, Object[] arguments, Object defaultResult) {
                    hooked.add(receiver);
                }
            }, 0, false);
        } finally {
            helper.set(null, null);
        }

        // Dispatches show on the dialog with "default" as its default result; the registered
        // callback records the dialog as its receiver.
        Object result = CallDispatcher.dispatchCall(dialog, HelperStandIn.installedId, "default", null, null, null, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.<Object>singletonList(dialog), hooked);

        // The hook engine never started (its helper dex is hidden) and WindowHooks looks Dialog's methods
        // up by hidden names, so the manager has no listener on Dialog.show: the call returns its default result
        assertFalse(Hooks.installHooks(RuntimeEnvironment.getApplication(), Apptimize.environment, false));
        assertEquals("default", result);
        // No window listener was told of the dialog, so the manager tracks no screen object.
        assertEquals(Collections.emptyList(), manager.getScreenObjects());

        // Past that stop, the manager's window listener tracks the dialog it is told about
        dialog.show();
        // Calls the listener directly with the dialog's decor view as the root, as a hooked show
        // would.
        new ScreenWindowListener(manager, null).onScreenShown(dialog, dialog.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.<Object>singletonList(dialog), manager.getScreenObjects());

        // Its dismissal sends the dialog's bindings on, as a removed object's are, and forgets it
        List<String> sent = EventsTest.recordPosts(experiments.eventSyncManager);
        new ScreenWindowListener(manager, null).onScreenDismissed(dialog);
        // Waits up to 5 s for a "variants" post.
        assertTrue(EventsTest.awaitPost(sent, "variants"));
        assertEquals(Collections.emptyList(), manager.getScreenObjects());
    }
}
