package com.apptimize;

/**
 * Wraps a shown Dialog or PopupWindow. Two holders of the same screen are equal, so that the
 * show and dismiss events of that screen find the same cache entry.
 */
public class ScreenHolder {
    private final Object screen;

    public ScreenHolder(Object screen) {
        this.screen = screen;
    }

    public Object getScreen() {
        return this.screen;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScreenHolder && ((ScreenHolder) other).screen == this.screen;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.screen);
    }
}
