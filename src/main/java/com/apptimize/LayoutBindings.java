/*
 * Registers width and height properties backed by one LayoutProperty class. It converts between a
 * view's layout params in pixels and values scaled by the display density. Both properties name
 * View.setLayoutParams as their setter.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * The size a view asks of its parent, in density-independent pixels (or the negative
 * MATCH_PARENT / WRAP_CONTENT values as they are).
 */
public class LayoutBindings {

    public static void register(BindingRegistry registry, Resources resources, ImageLoader imageLoader) {
        registry.register(new LayoutProperty("width", resources, true),
                ProtocolBindings.setters(View.class, "setLayoutParams", ViewGroup.LayoutParams.class));
        registry.register(new LayoutProperty("height", resources, false),
                ProtocolBindings.setters(View.class, "setLayoutParams", ViewGroup.LayoutParams.class));
    }

    static class LayoutProperty extends ViewProperty<View, Integer, Integer> {
        private final Resources resources;
        /**
         * true for the width property and false for height. It chooses which layout params field
         * is read and written.
         */
        private final boolean width;

        LayoutProperty(String name, Resources resources, boolean width) {
            super(name, View.class);
            this.resources = resources;
            this.width = width;
        }

        @Override
        public Integer getValue(View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                return null;
            }
            int size = this.width ? params.width : params.height;
            // Other sizes are divided by the density and rounded: for example, 300 px at density
            // 2.0 reads as 150, while -1 stays -1.
            return size < 0 ? size : Math.round(size / this.resources.getDisplayMetrics().density);
        }

        @Override
        public void setValue(View view, Object value) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view without layout params, or a value that is not a Number, is left unchanged.
            if (params == null || !(value instanceof Number)) {
                return;
            }
            int size = ((Number) value).intValue();
            if (size >= 0) {
                // A non-negative value is scaled and rounded; for example, 150 at density 2.0
                // becomes 300 px.
                size = Math.round(((Number) value).floatValue() * this.resources.getDisplayMetrics().density);
            }
            if (this.width) {
                params.width = size;
            } else {
                params.height = size;
            }
            // The params are set again because setLayoutParams is what makes the view request a
            // new layout; changing the fields alone does not.
            view.setLayoutParams(params);
        }
    }
}
