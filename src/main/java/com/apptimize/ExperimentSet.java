/*
 * Roots a tracked view tree for an Activity, a screen or an arbitrary object. Each factory builds
 * a one-element Variant path for the tracked thing and takes the active visual changes from
 * ViewSettings into a ViewState. When a view is present, it also registers the root wrapper
 * through ViewWrapperRegistry. refresh replaces the state from new settings and asks the root to
 * update, and updateTree and toJson delegate to the root as well. Without a view, the set has a
 * path and a state but no tree.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The captured view set of an activity, screen or object: the root of a tracked view tree.
 * Its path is one root element; its state is the set of active visual changes.
 */
public class ExperimentSet implements ViewSource {
    static final String TAG = ExperimentSet.class.getSimpleName();

    private final Variant element;
    private ViewState state;
    private ViewWrapper root;

    /**
     * The state is taken at creation and changes only when refresh is called.
     */
    private ExperimentSet(Variant element, ViewSettings settings) {
        this.element = element;
        this.state = ViewState.of(settings.getConfigs());
    }

    private static ExperimentSet capture(Variant element, View view, Integer index, ViewSettings settings, ViewWrapperRegistry registry) {
        ExperimentSet set = new ExperimentSet(element, settings);
        // A null view leaves root null, and every later delegation checks for that.
        if (view != null) {
            // The wrapper gets this set as its source and the optional index.
            set.root = registry.createOrReuseWrapper(view, set, index);
        }
        return set;
    }

    public static ExperimentSet forActivity(Activity activity, ViewSettings settings, ViewWrapperRegistry registry) {
        // An activity with no window gets a set with no root.
        View view = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        return capture(VariantFactory.create("activity", activity.getClass(), null), view, null, settings, registry);
    }

    public static ExperimentSet forScreen(ScreenHolder screen, Activity activity, View view, ViewSettings settings, ViewWrapperRegistry registry) {
        // The screen variant records the screen's class and, when an activity is given, the
        // hosting activity's class.
        return capture(VariantFactory.create("screen", screen.getScreen().getClass(), activity == null ? null : activity.getClass()),
                view, null, settings, registry);
    }

    public static ExperimentSet forObject(Object object, View view, Integer position, ViewSettings settings, ViewWrapperRegistry registry) {
        // The position is used twice: inside the Variant and as the wrapper index.
        return capture(VariantFactory.create("object", object.getClass(), null, position), view, position, settings, registry);
    }

    /** Takes the active visual changes anew and updates the tree. */
    public void refresh(ViewSettings settings) {
        this.state = ViewState.of(settings.getConfigs());
        // The state is replaced before the root is told to update.
        if (this.root != null) {
            this.root.updateState();
        }
    }

    /** The path of this set: its root element. */
    public List<Variant> getVariants() {
        return Collections.singletonList(this.element);
    }

    @Override
    public ViewState getState() {
        return this.state;
    }

    @Override
    public List<Variant> getAncestry() {
        // Unlike getVariants, which returns an unmodifiable one-item list, this builds a fresh
        // mutable list on each call.
        List<Variant> ancestry = new ArrayList<Variant>();
        ancestry.add(this.element);
        return ancestry;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("element", this.element.toJson());
            if (this.root != null) {
                json.put("root", this.root.toJson());
            }
        } catch (JSONException e) {
            ApptimizeLog.logError(TAG, "Cannot describe view set", e);
        }
        return json;
    }

    @Override
    public void updateTree(boolean force, Set<ViewSource> newNodes) {
        if (this.root != null) {
            this.root.updateTree(force, newNodes);
        }
    }
}
