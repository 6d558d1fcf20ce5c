/*
 * Coordinates how on-screen views are described and bound to experiment variants. The constructor
 * wires a binding registry, a view scanner, a reporter and several listeners onto the task runner,
 * the image loader and the experiment manager. Three caches, keyed by activity, by screen holder
 * and by arbitrary object, each build an ExperimentSet or a variant list on first request and
 * return the stored one afterwards. New configurations arrive through applyConfig, are parsed and
 * handed to the image loader with a callback that carries the current generation. Bound variants
 * are registered with or removed from the experiment manager as activities, screens and objects
 * appear and go.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBindingManager {
    /**
     * The simple class name, used as the tag when a configuration fails to parse.
     */
    static final String logTag;
    /**
     * Decoded once at class load: entries 0, 1 and 5 name the variant kinds for activity, object
     * and screen bindings, entries 3 and 4 are response keys read by applyConfig, and entry 2 is
     * its failure message.
     */
    private static final String[] strings;

    static {
        // Each string constant is XOR-masked with a repeating five-value key
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        logTag = ViewBindingManager.class.getSimpleName();
    }

    final ViewWrapperRegistry viewScanner;
    final ActivityTaskRunner lifecycle;
    final boolean enabled;

    private BindingRegistry registry;
    private final ObserverRegistry observerRegistry;

    private WindowHooks listenerHub;

    private final ViewCache<Activity> activityViewCache;
    ViewCache<ScreenHolder> screenViewCache;
    final ViewCache<Object> objectViewCache;

    // Remembers, per object, whether its activity was enabled when it was recorded
    final Map<Object, Boolean> visibilityCache = new WeakHashMap<Object, Boolean>();

    /**
     * Fills the shared registry with each binding family in a fixed order. Only the resource and
     * layout families receive the loader's resources, and only the layout and canvas families
     * receive the loader itself.
     */
    private static void initRegistry(BindingRegistry registry, ImageLoader imageLoader) {
        Resources resources = imageLoader.getResources();

        ResourceBindings.register(registry, resources);

        LayoutBindings.register(registry, resources, imageLoader);

        ProtocolBindings.register(registry);

        NativeViewBindings.register(registry);

        ClickableBindings.register(registry);

        TextViewBindings.register(registry);

        ImageViewBindings.register(registry);

        ViewGroupBindings.register(registry);

        CompoundButtonBindings.register(registry);

        WebViewBindings.register(registry);

        IgnoredViewBindings.register(registry);

        CanvasBindings.register(registry, imageLoader);
    }

    /**
     * This shared settings instance supplies the generation that tags config fetches, and it is
     * passed to every ExperimentSet build and refresh.
     */
    ViewSettings settings = ViewSettings.getInstance();

    ImageLoader imageLoader;
    final ExperimentManager experimentManager;

    final BindingReporter reporter;

    /**
     * Several steps depend on their order here: the caches exist before any listener is added, the
     * registry receives its scanner before initRegistry fills it, and the reporter exists before
     * it becomes the image loader's listener.
     */
    public ViewBindingManager(
            ClassLoader classLoader,
            ClassLoaderHolder switchboard,
            CommandChannel channel,
            ClientEnvironment environment,
            ExperimentManager experimentManager,
            ActivityTaskRunner lifecycle,
            ImageLoader imageLoader,
            boolean enabled) {

        boolean interrupted;
        interrupted = ActivityTaskRunner.interrupted;

        activityViewCache = new ViewCache<Activity>(true);
        objectViewCache = new ViewCache<Object>(true);
        screenViewCache = new ViewCache<>(false);

        this.lifecycle = lifecycle;
        this.imageLoader = imageLoader;
        this.experimentManager = experimentManager;

        listenerHub = new WindowHooks(lifecycle, environment);
        listenerHub.addListener(new ScreenWindowListener(this, null));

        registry = new BindingRegistry();
        observerRegistry = new ObserverRegistry(this);

        viewScanner = new ViewWrapperRegistry(classLoader, registry, lifecycle, observerRegistry, environment);

        this.enabled = enabled;
        registry.setViewScanner(viewScanner);

        initRegistry(registry, imageLoader);

        reporter = new BindingReporter(this, channel, environment.getContext(), lifecycle);

        switchboard.addListener(new SwitchboardListener(this, null));
        switchboard.addListener(new SwitchboardObserver(this, null));
        // The command channel is optional; without one no test-writer handler is installed,
        // although the reporter is still built with the null channel.
        if (channel != null) {
            channel.setCommandHandler(new TestWriterListener(this, null));
        }

        imageLoader.setListener(reporter);

        // A configuration may already be present when the manager is built, so a non-forced
        // refresh is queued at once instead of waiting for the experiment listener registered
        // below.
        if (experimentManager.getCurrentConfig() != null) {
            this.scheduleRefresh(false);
        }

        experimentManager.addListener(new ExperimentListener(this, null));

        viewScanner.getViewHelper().addListener(new ScannerListener(this, null));

        ApptimizeLog.remoteEnabled = ApptimizeLog.remoteEnabled != interrupted;
    }

    /**
     * Queues a ViewRefreshTask through runSafely; force is true when it comes from refreshAll and
     * false when it comes from the constructor.
     */
    private void scheduleRefresh(boolean force) {
        lifecycle.runSafely(new ViewRefreshTask(this, force));
    }

    /**
     * Returns an empty array for an activity that fails isActivityEnabled. Otherwise the
     * activity's own set comes first, built lazily through getActivityViews, and the cached screen
     * sets follow it.
     */
    public JSONArray collectActivityJson(Activity activity) {
        boolean interrupted;
        interrupted = ActivityTaskRunner.interrupted;

        lifecycle.checkActivity(activity);
        lifecycle.checkRunning();

        JSONArray jsonArray = new JSONArray();

        if (isActivityEnabled(activity)) {
            ExperimentSet activityExperimentSet = this.getActivityViews(activity);
            jsonArray.put(activityExperimentSet.toJson());

            for (ExperimentSet cached : screenViewCache.getExperimentSets()) {
                jsonArray.put(cached.toJson());
                if (interrupted) break;
            }
        }

        return jsonArray;
    }

    /**
     * Memoizes per activity: the first call scans the activity through ExperimentSet.forActivity
     * and stores the result, and later calls for the same activity return that stored set without
     * scanning again.
     */
    final ExperimentSet getActivityViews(Activity activity) {
        lifecycle.checkActivity(activity);
        lifecycle.checkRunning();

        ExperimentSet cached = activityViewCache.getExperimentSet(activity);
        if (cached != null) {
            return cached;
        }

        ExperimentSet result = ExperimentSet.forActivity(activity, settings, viewScanner);
        activityViewCache.put(activity, result);
        return result;
    }

    /**
     * Follows the same memoizing pattern, keyed by the screen holder. The activity and root are
     * used only on the first build, so a later call with a different root still returns the first
     * set. Unlike the activity form, this does not check the activity.
     */
    ExperimentSet getScreenViews(Activity activity, ScreenHolder view, View root) {
        lifecycle.checkRunning();

        ExperimentSet cached = screenViewCache.getExperimentSet(view);
        if (cached != null) {
            return cached;
        }

        ExperimentSet result = ExperimentSet.forScreen(view, activity, root, settings, viewScanner);
        screenViewCache.put(view, result);
        return result;
    }


    /**
     * Keyed by the object itself; root and position matter only for the first build.
     */
    ExperimentSet getObjectViews(Object object, View root, Integer position) {
        lifecycle.checkRunning();

        ExperimentSet cached = objectViewCache.getExperimentSet(object);
        if (cached != null) {
            return cached;
        }

        ExperimentSet result = ExperimentSet.forObject(object, root, position, settings, viewScanner);
        objectViewCache.put(object, result);
        return result;
    }

    /**
     * The same cache holds both experiment sets and binding lists, read through getExperimentSet
     * and getBindings, so put accepts either kind for one key. A new list is built from the
     * activity's class, with null in place of any outer class.
     */
    List<Variant> getActivityBindings(Activity activity) {
        lifecycle.checkActivity(activity);
        lifecycle.checkRunning();

        List<Variant> result = activityViewCache.getBindings(activity);
        if (result != null) {
            return result;
        }

        result = new ActivityBindings(this, VariantFactory.create(strings[0], activity.getClass(), null));
        activityViewCache.put(activity, result);

        return result;
    }

    /**
     * The variant is built from the screen's class together with the activity's class, unlike the
     * activity and object forms, which pass null there.
     */
    List<Variant> getScreenBindings(Activity activity, ScreenHolder object) {
        lifecycle.checkRunning();

        List<Variant> result = screenViewCache.getBindings(object);
        if (result != null) {
            return result;
        }

        result = new ScreenBindings(this, VariantFactory.create(strings[5], object.getScreen().getClass(), activity.getClass()));
        screenViewCache.put(object, result);

        return result;
    }

    /**
     * The position is folded into the variant only when the list is first created; later calls
     * with another position get the cached list.
     */
    List<Variant> getObjectBindings(Object object, Integer position) {
        lifecycle.checkRunning();

        List<Variant> result = objectViewCache.getBindings(object);
        if (result != null) {
            return result;
        }

        result = new ObjectBindings(this, VariantFactory.create(strings[1], object.getClass(), null, position));
        objectViewCache.put(object, result);

        return result;
    }

    /**
     * Unwraps the cached screen holders into their screen objects, in the cache's key order.
     */
    public List<Object> getScreenObjects() {
        boolean interrupted;
        interrupted = ActivityTaskRunner.interrupted;

        List<Object> objects = new ArrayList<Object>();

        for (ScreenHolder screenView : screenViewCache.getKeys()) {
            objects.add(screenView.getScreen());
            if (interrupted) break;
        }

        return objects;
    }

    /**
     * Concatenates the activity, screen and object sets in that order into a fresh list each call,
     * so a caller may modify the result.
     */
    final List<ExperimentSet> getAllViews() {
        List<ExperimentSet> allViews = new ArrayList<ExperimentSet>();

        allViews.addAll(activityViewCache.getExperimentSets());
        allViews.addAll(screenViewCache.getExperimentSets());
        allViews.addAll(objectViewCache.getExperimentSets());

        return allViews;
    }

    /**
     * Checks the calling thread first, then queues a forced refresh through runSafely rather than
     * refreshing inline.
     */
    final void refreshAll() {
        lifecycle.checkThread();
        this.scheduleRefresh(true);
    }

    /**
     * Uses runNow, unlike refreshes and screen tasks, which go through runSafely.
     */
    final void postUpdate() {
        lifecycle.runNow(new UpdateTask(this));
    }

    /**
     * The reporter's source comes from one response key, and optString yields an empty string when
     * that key is absent. The config array under another key is then parsed, the current
     * generation is captured, and the image loader fetches for those configs before handing them
     * to ConfigFetchCallback along with that generation.
     */
    void applyConfig(Activity activity, JSONObject response) {
        lifecycle.checkActivity(activity);
        lifecycle.checkRunning();

        reporter.setSource(response.optString(strings[3]));

        try {
            List<ExperimentConfig> configs = ExperimentConfig.fromJsonArray(response.getJSONArray(strings[4]));
            Integer i = settings.getGeneration();
            imageLoader.fetch(configs, new ConfigFetchCallback(this, i, configs));
        } catch (JSONException e) {
            ApptimizeLog.logInfoRemote(logTag, strings[2], e);
        }

        reporter.report();
    }

    void handleJson(JSONObject jso) {
        reporter.handleJson(jso);
    }

    /**
     * Each call adds a new layout listener and a new scroll listener to the view's tree observer,
     * and nothing here removes them. A null set skips the refresh, but the report is still sent.
     */
    void attachListeners(ExperimentSet set, View view) {
        lifecycle.checkRunning();

        ViewTreeObserver vto = view.getViewTreeObserver();

        if (vto != null) {
            vto.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            vto.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        if (set != null) {
            set.refresh(settings);
        }

        reporter.report();
    }

    /**
     * The activity is attached synchronously, and only then is AttachTask queued through
     * runSafely.
     */
    void onActivityForeground(Activity activity) {
        lifecycle.attachActivity(activity);
        lifecycle.runSafely(new AttachTask(this));
    }

    /**
     * This only registers overrides when bindings were already built for the activity; it never
     * creates them.
     */
    final void notifyActivityShown(Activity activity) {
        List<Variant> list = this.activityViewCache.getBindings(activity);
        if (list != null) {
            experimentManager.registerOverrides(list);
        }
    }

    final void onActivityDestroyed(Activity activity) {
        lifecycle.detachActivity(activity);
    }

    /**
     * Stores the activity's enabled state under the screen object; the weak keys let the entry
     * drop once nothing else refers to the screen.
     */
    void recordVisibility(Object screen, Activity activity) {
        visibilityCache.put(screen, isActivityEnabled(activity));
    }

    /**
     * Unregisters the object's bindings if any were built but leaves them cached, so
     * updateObjectViews can register the same list again.
     */
    void removeObjectViews(Object object) {
        List<Variant> list = objectViewCache.getBindings(object);
        if (list != null) {
            experimentManager.unregisterOverrides(list);
        }
    }

    /**
     * The whole add is deferred to a ViewAddedTask run through runNow.
     */
    final void onViewAdded(Object object, View root, Integer position) {
        lifecycle.runNow(new ViewAddedTask(this, object, root, position));
    }

    void updateObjectViews(Object object) {
        List<Variant> list = objectViewCache.getBindings(object);
        if (list != null) {
            experimentManager.registerOverrides(list);
        }
    }

    void onScreenViewAdded(ScreenHolder screen, View root) {
        lifecycle.runSafely(new ScreenViewAddedTask(this, screen, root));
    }

    /**
     * The overrides are unregistered right away, before the removal task is queued, so
     * unregistering does not wait for that task.
     */
    void onScreenRemoved(ScreenHolder screen) {
        List<Variant> list = this.screenViewCache.getBindings(screen);
        if (list != null) {
            experimentManager.unregisterOverrides(list);
        }
        lifecycle.runSafely(new ScreenRemovedTask(this, screen));
    }

    /**
     * Example: with enabled false, every activity passes. With enabled true, only an activity that
     * FeatureFlags reports as explicitly enabled passes.
     */
    final boolean isActivityEnabled(Activity activity) {
        return !enabled || FeatureFlags.isExplicitlyEnabled(activity);
    }
}
