package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a view in the tracked view tree.
 */
public class ViewNode implements ViewWrapper {
    /** Log tag */
    static final String TAG = ViewNode.class.getSimpleName();
    /** The registry we were created by */
    private final ViewWrapperRegistry factory;
    /** Our View object. We only hold a weak reference to it so we don't create a memory leak. */
    private final WeakReference<View> viewRef;
    /** The parent ViewSource of our view in the view hierarchy */
    private ViewSource source;
    /** Our index within our parent */
    private Integer index;
    /** Our currently bound children */
    private List<ViewWrapper> children;
    /** Our View binding factory */
    final BindingRegistry attributes;
    /** The handler that allows us to run on a particular thread */
    private final ActivityTaskRunner handler;
    /** The event dispatcher */
    private final ObserverRegistry dispatcher;
    /** Keeps track of the recorded values of overridden properties so we can reset them. */
    Map<ViewProperty<?, ?, ?>, Object> overrides;
    /** Allows views to be 'frozen' in place in the view tree */
    private boolean frozen = false;
    /** Our current precomputed state */
    ViewState state;
    /** Our current precomputed state ID */
    private Integer stateId = null;
    /** The events of our current state */
    private List<StateEvent> events;
    /** Set while overrides are being applied, so that reentrant recording is ignored */
    boolean updating;
    /** The properties whose overrides are currently being recorded */
    private Set<ViewProperty<?, ?, ?>> pending;

    /**
     * @param view The View that this wrapper points to
     * @param source The parent ViewSource
     * @param index The index within the parent ViewSource
     * @param factory The ViewWrapperRegistry that created us
     */
    public ViewNode(final View view, final ViewSource source, final Integer index, final ViewWrapperRegistry factory) {
        this.events = new ArrayList<StateEvent>();
        this.pending = new HashSet<ViewProperty<?, ?, ?>>();
        this.viewRef = new WeakReference<View>(view);
        this.source = source;
        this.index = index;
        this.overrides = new HashMap<ViewProperty<?, ?, ?>, Object>();
        this.factory = factory;
        this.attributes = factory.getBindingFactory();
        this.handler = factory.getTaskRunner();
        this.dispatcher = factory.getObserverRegistry();
        this.children = new ArrayList<ViewWrapper>();
        this.state = ViewState.empty();
    }

    @Override
    public void reload() {
        this.updateState();
        this.children = this.collectChildren();
    }

    @Override
    public void bind(final ViewSource source, final Integer index) {
        if (!frozen) {
            this.source = source;
            this.index = index;
        }
        this.updateState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void freeze() {
        this.frozen = true;
    }

    /**
     * Computes the current View state for this view.
     * @return The new state
     */
    private ViewState computeState() {
        final View v = this.viewRef.get();
        if (v == null) {
            return ViewState.empty();
        }
        final Variant descriptor = this.describeView(v);
        final ViewPropertyResolver action = new ViewPropertyResolver(this.attributes, v, this.overrides);
        final boolean wasUpdating = this.updating;
        this.updating = true;
        try {
            return this.source.getState().derive(descriptor, action);
        } finally {
            this.updating = wasUpdating;
        }
    }

    @Override
    public void updateState() {
        this.applyState(this.computeState());
    }

    /**
     * Applies the given state to this view
     * @param newState The new state
     */
    private void applyState(final ViewState newState) {
        if (this.state.isEmpty() && newState.isEmpty()) {
            return;
        }
        this.state = newState;
        for (final ViewWrapper child : this.children) {
            child.updateState();
        }
        for (final Task task : this.state.getTasks()) {
            this.dispatcher.dispatch(task.getPayload());
        }
        this.events = this.state.getEvents();
        this.attachListener();

        this.stateId = newState.getId();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return this.buildJson();
    }

    /**
     * Collect and create a wrapper for all subviews if this view is a ViewGroup.
     * @return An ordered list of ViewWrappers denoting all of the View children
     */
    protected List<ViewWrapper> collectChildren() {
        final List<ViewWrapper> result = new ArrayList<ViewWrapper>();
        final View view = this.viewRef.get();
        if (view == null) {
            return result;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)view;
            for (int i = 0, size = group.getChildCount(); i < size; i++) {
                if (!this.factory.isUnsupportedView(group.getChildAt(i))) {
                    continue;
                }
                final ViewWrapper child = this.factory.createOrReuseWrapper(group.getChildAt(i), this, i);
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public void refreshChildren() {
        final List<ViewWrapper> oldChildren = this.children;
        this.children = this.collectChildren();
        final Set<ViewSource> newNodes = new HashSet<ViewSource>();
        this.collectNodes(newNodes);
        // Remove overrides from orphaned subtrees
        for (final ViewWrapper child : oldChildren) {
            child.updateTree(false, newNodes);
        }
    }

    @Override
    public void collectNodes(final Set<ViewSource> nodes) {
        for (final ViewWrapper child : this.children) {
            nodes.add(child);
            child.collectNodes(nodes);
        }
    }

    /**
     * Builds the JSON representation of this view and returns it.
     * @return The JSONObject representing our view
     */
    private JSONObject buildJson() throws JSONException {
        this.handler.checkRunning();
        final View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        final JSONObject json = this.buildViewJson(view);
        final JSONArray attrs = this.attributes.getAttributes(view);
        this.applyOverrides(view, attrs);
        if (attrs.length() == 0) {
            ApptimizeLog.logVerboseRemote(ViewNode.TAG, ViewNode.lookupStrings[17] + view.getClass().getName());
        }
        
        final JSONArray children = new JSONArray();
        for (final ViewSource child : this.children) {
            children.put(child.toJson());
        }
        json.put(ViewNode.lookupStrings[18], children);
        json.put(ViewNode.lookupStrings[19], attrs);
        return json;
    }

    /**
     * Applies our overrides to the given attributes array.
     * @param view The necessary View
     * @param attrs The attributes array to update
     */
    @SuppressWarnings({"rawtypes" })
    private void applyOverrides(final View view, final JSONArray attrs) throws JSONException {
        for (int i = 0; i < attrs.length(); i++) {
            final JSONObject attribute = attrs.getJSONObject(i);
            final ViewProperty<?, ?, ?> binding = this.attributes.getBinding(view, attribute.getString(ViewNode.lookupStrings[21]));
            Object value;
            if (this.overrides.containsKey(binding)) {
                value = this.overrides.get(binding);
            } else {
                value = attribute.get(ViewNode.lookupStrings[20]);
            }
            attribute.put(ViewNode.lookupStrings[22], value);
        }
    }

    @Override
    public ViewState getState() {
        return this.state;
    }

    @Override
    public List<Variant> getAncestry() {
        final View v = this.viewRef.get();
        if (v == null) {
            return new ArrayList<Variant>();
        }
        final List<Variant> ancestry = this.source.getAncestry();
        ancestry.add(this.describeView(v));
        return ancestry;
    }

    /**
     * Returns a Variant descriptor for the given View.
     * @param v The View
     * @return The descriptor
     */
    protected Variant describeView(final View v) {
        return VariantFactory.create(v.getClass(), ViewNode.lookupStrings[0], this.index);
    }

    /**
     * Builds and returns the metadata JSON about the given view.
     * @param view The given view
     * @return The JSONObject correlating to the view
     */
    private JSONObject buildViewJson(final View view) throws JSONException {
        final Point offsets = ViewUtils.getScreenOffset(view);
        final JSONObject json = new JSONObject();
        json.put(ViewNode.lookupStrings[2], view.getLeft() + offsets.x);
        json.put(ViewNode.lookupStrings[1], view.getClass().getName());
        json.put(ViewNode.lookupStrings[7], Variant.toJsonArray(this.getAncestry()));
        json.put(ViewNode.lookupStrings[5], this.getActions(view));
        json.put(ViewNode.lookupStrings[10], this.buildDetailsJson(view));
        json.put(ViewNode.lookupStrings[4], view.getWidth());
        json.put(ViewNode.lookupStrings[8], view.getTop() + offsets.y);
        json.put(ViewNode.lookupStrings[9], view.getHeight());
        json.put(ViewNode.lookupStrings[3], ViewUtils.describeVisibility(view));
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            json.put(ViewNode.lookupStrings[6], ViewGroupDescriber.describe((ViewGroup)view));
        }
        return json;
    }

    /**
     * Builds the details JSON for the given view.
     * @param view The view to build details JSON from
     * @return The details JSON for that view
     */
    private JSONObject buildDetailsJson(final View view) {
        return new ViewDetailsJson(this, view);
    }

    /**
     * Returns an array of actions for the View.
     * @param view The view to get actions for
     * @return A JSONArray containing all of the actions
     */
    protected JSONArray getActions(final View view) {
        final JSONArray actions = new JSONArray();
        if (view.isClickable()) {
            actions.put(ViewNode.lookupStrings[11]);
        }
        return actions;
    }

    @Override
    public void updateTree(final boolean force, final Set<ViewSource> newNodes) {
        if (this.frozen && !force) {
            return;
        }
        if (!newNodes.contains(this)) {
            this.clearOverrides();
        }
        for (final ViewSource child : this.children) {
            child.updateTree(false, newNodes);
        }
    }

    /**
     * Make sure to clear all overriden properties.
     */
    private void clearOverrides() {
        this.applyOverridesExcept(Collections.EMPTY_SET);
    }

    /**
     * Clear all overridden properties.
     * @param except The properties that should be preserved
     */
    @SuppressWarnings({"unchecked", "rawtypes" })
    private void applyOverridesExcept(final Collection<ViewProperty> except) {
        this.handler.checkThread();
        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }
        final boolean wasUpdating = this.updating;
        this.updating = true;
        try {
            if (!this.overrides.isEmpty()) {

                for (final Iterator<Entry<ViewProperty<?, ?, ?>, Object>> it = this.overrides.entrySet().iterator(); it
                        .hasNext();) {
                    final ViewProperty<?, ?, ?> property = it.next().getKey();
                    if (except.contains(property)) {
                        continue;
                    }
                    boolean needsReset = true;
                    try {
                        if (ValueUtils.areEqual(property.getValue(view), this.overrides.get(property))) {
                            // If our dirty value is the same, don't bother changing it.
                            needsReset = false;
                        }
                    } catch (final ApptimizeException e) {
                        ApptimizeLog.logWarning(ViewNode.TAG, ViewNode.lookupStrings[13] + property.getName(), e);
                    } catch (final JSONException e) {
                        ApptimizeLog.logWarning(ViewNode.TAG, ViewNode.lookupStrings[12] + property.getName(), e);
                    }

                    if (needsReset) {
                        property.setValue(view, this.overrides.get(property));
                    }
                    it.remove();
                }

            }
        } finally {
            this.updating = wasUpdating;
        }
    }

    /**
     * Schedules the override of the given property to be applied to our view.
     * @param property The property to override
     */
    private void scheduleOverride(final ViewProperty<?, ?, ?> property) {
        // Must be called on the main thread
        if (!FeatureFlags.isMainThread()) {
            throw new IllegalStateException(ViewNode.lookupStrings[16]);
        }
        if (!this.overrides.containsKey(property)) {
            return;
        }
        final View v = this.viewRef.get();
        if (v == null) {
            return;
        }
        this.handler.runSafely(new OverrideApplier(this, property, v));
    }

    /**
     * Posts a task to our view that attaches our listener to it.
     */
    private void attachListener() {
        final View target = this.viewRef.get();
        if (target == null) {
            return;
        }
        this.handler.postToView(target, new ListenerAttacher(this, target));
    }

    @SuppressWarnings({"unchecked" })
    @Override
    public void recordOverride(final ViewProperty<?, ?, ?> property, final Method method) {
        if (this.updating || this.pending.contains(property)) {
            return;
        }
        try {
            this.pending.add(property);
            if (DebugFlags.traceOverrides) {
                OverrideDebugger.record(property, method);
            }
            this.scheduleOverride(property);
            this.updateState();
        } finally {
            this.pending.remove(property);
        }
    }

    /**
     * Returns the view that we point to as a weak reference.
     * @return The weak reference to our view
     */
    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyStartEvents() {
        for (final StateEvent e : this.events) {
            if (e.getType().equals(ViewNode.lookupStrings[14])) {
                this.dispatcher.dispatch(e.getPayload());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void applyEndEvents() {
        for (final StateEvent e : this.events) {
            if (e.getType().equals(ViewNode.lookupStrings[15])) {
                this.dispatcher.dispatch(e.getPayload());
            }
        }
    }  
    private static final String[] lookupStrings;
    static {
        final String[] array = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each string is XOR-encoded with a repeating five-value key
        for (int n = 0; n < array.length; n++) {
            final char[] chars = array[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                final int key;
                switch (k % 5) {
                    case 0:
                        key = 37;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            array[n] = new String(chars).intern();
        }
        lookupStrings = array;
    }
}
