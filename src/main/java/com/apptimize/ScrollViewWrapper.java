package com.apptimize;

import android.view.View;

/**
 * Subclass of {@link ViewNode} for paging scroll views, whose page changes are watched by
 * {@link ScrollHelper}.
 */
public class ScrollViewWrapper extends ViewNode {

    public ScrollViewWrapper(final View view, final ViewSource source, final Integer index, final ViewWrapperRegistry registry) {
        super(view, source, index, registry);
    }
}
