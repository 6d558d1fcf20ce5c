package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static helpers about views.
 */
public class ViewUtils {

    /**
     * @return The offset to add to a view's left and top to get its position on screen
     */
    public static Point getScreenOffset(final View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /**
     * @return "visible", "invisible" or "gone"
     */
    public static Object describeVisibility(final View view) {
        switch (view.getVisibility()) {
            case View.VISIBLE:
                return "visible";
            case View.INVISIBLE:
                return "invisible";
            default:
                return "gone";
        }
    }

    /**
     * @return True if the group is a collection whose children are positioned by an adapter
     */
    public static boolean isCollectable(final ViewGroup group) {
        return ViewGroupHelper.isViewGroup(group);
    }
}
