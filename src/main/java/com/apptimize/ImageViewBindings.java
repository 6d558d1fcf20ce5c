/*
 * Registers one property, scaleType, together with ImageView's setScaleType method as its setter.
 * The property reads an ImageView's scale type as its enum constant name and sets it back from
 * such a name.
 */
package com.apptimize;

import android.view.View;
import android.widget.ImageView;

/**
 * How an ImageView scales its image (the image itself is a CanvasBindings property, since it needs
 * the image loader).
 */
public class ImageViewBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<ImageView, ImageView.ScaleType, String>("scaleType", ImageView.class) {
            @Override
            public String getValue(View view) {
                ImageView.ScaleType type = ((ImageView) view).getScaleType();
                // A view with no scale type reports null rather than failing on name().
                return type == null ? null : type.name();
            }

            @Override
            public void setValue(View view, Object value) {
                // A null value leaves the view's scale type unchanged.
                if (value == null) {
                    return;
                }
                // valueOf needs the exact constant name, for example "CENTER_CROP". Any other text
                // throws, and the value is logged and ignored.
                try {
                    ((ImageView) view).setScaleType(ImageView.ScaleType.valueOf(value.toString()));
                } catch (IllegalArgumentException e) {
                    ApptimizeLog.logWarning(ProtocolBindings.TAG, "Unknown scale type " + value, e);
                }
            }
        }, ProtocolBindings.setters(ImageView.class, "setScaleType", ImageView.ScaleType.class));
    }
}
