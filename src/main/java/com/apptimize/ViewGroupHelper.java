package com.apptimize;

import android.view.View;

/**
 * Recognises the collection view groups (RecyclerView) whose children carry an adapter position.
 * The class is looked up by name along the view's class chain, since it lives in an optional library.
 */
public class ViewGroupHelper {
    private static final String[] COLLECTION_CLASSES = {
        "androidx.recyclerview.widget.RecyclerView",
        "android.support.v7.widget.RecyclerView"
    };

    private final ClientEnvironment environment;

    public ViewGroupHelper(final ClientEnvironment environment) {
        this.environment = environment;
    }

    public static boolean isViewGroup(final View view) {
        return ViewGroupHelper.isInstanceOf(view, ViewGroupHelper.COLLECTION_CLASSES);
    }

    /**
     * @return True if the view's class or one of its superclasses has one of the given names
     */
    static boolean isInstanceOf(final View view, final String[] classNames) {
        if (view == null) {
            return false;
        }
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (final String name : classNames) {
                if (name.equals(cls.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
