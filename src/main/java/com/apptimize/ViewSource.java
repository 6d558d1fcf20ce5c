package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the tracked view tree that can act as the parent of a view wrapper: a wrapped view, or
 * the root view set of an activity, screen or object.
 */
public interface ViewSource {
    /**
     * @return The state of this node among the active visual changes
     */
    ViewState getState();

    /**
     * @return A new, mutable list of path elements from the root down to this node
     */
    List<Variant> getAncestry();

    /**
     * @return The JSON representation of this node and its subtree
     */
    JSONObject toJson() throws JSONException;

    /**
     * Restores the overridden properties of every node in this subtree that is not in newNodes.
     * @param force Also update frozen nodes
     * @param newNodes The nodes that are still part of the tree
     */
    void updateTree(boolean force, Set<ViewSource> newNodes);
}
