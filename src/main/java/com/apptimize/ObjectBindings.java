package com.apptimize;

import java.util.ArrayList;

/**
 * The one-element path list of a tracked root (double-brace list of ViewBindingManager).
 */
class ObjectBindings extends ArrayList<Variant> {
    final ViewBindingManager this$0;

    ObjectBindings(ViewBindingManager manager, Variant element) {
        this.this$0 = manager;
        this.add(element);
    }
}
