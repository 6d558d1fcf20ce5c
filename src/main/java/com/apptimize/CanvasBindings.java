/*
 * Registers two drawable properties: "image" for ImageView and "background" for every View, each
 * paired with the setter it stands for. Both extend DrawableProperty, which holds the shared image
 * loader. Reading turns the view's drawable into a URI string through a new loader request, and
 * writing turns a URI string back into a drawable through another request. The subclasses only say
 * where the drawable lives on the view.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The drawn images: the image of an ImageView and the background of any view. Their value is the
 * URI of an image the loader has fetched.
 */
public class CanvasBindings {

    public static void register(BindingRegistry registry, final ImageLoader imageLoader) {
        registry.register(new DrawableProperty<ImageView>("image", ImageView.class, imageLoader) {
            @Override
            Drawable getDrawable(View view) {
                return ((ImageView) view).getDrawable();
            }

            @Override
            void setDrawable(View view, Drawable drawable) {
                ((ImageView) view).setImageDrawable(drawable);
            }
        }, ProtocolBindings.setters(ImageView.class, "setImageDrawable", Drawable.class));

        // The background applies to any View, so an ImageView gets both the "image" and the
        // "background" property.
        registry.register(new DrawableProperty<View>("background", View.class, imageLoader) {
            @Override
            Drawable getDrawable(View view) {
                return view.getBackground();
            }

            @Override
            void setDrawable(View view, Drawable drawable) {
                view.setBackground(drawable);
            }
        }, ProtocolBindings.setters(View.class, "setBackground", Drawable.class));
    }

    /**
     * The value is a URI string, not the Drawable itself, so a value read from one view can only
     * be written to another when the loader can map that URI back to a drawable.
     */
    abstract static class DrawableProperty<V extends View> extends ViewProperty<V, Drawable, String> {
        private final ImageLoader imageLoader;

        DrawableProperty(String name, Class<V> viewType, ImageLoader imageLoader) {
            super(name, viewType);
            this.imageLoader = imageLoader;
        }

        abstract Drawable getDrawable(View view);

        abstract void setDrawable(View view, Drawable drawable);

        @Override
        public String getValue(View view) {
            Drawable drawable = this.getDrawable(view);
            // A view with no drawable reports null, not an empty string.
            if (drawable == null) {
                return null;
            }
            // A drawable the loader has no URI for also reports null.
            URI uri = this.imageLoader.createRequest().getUri(drawable);
            return uri == null ? null : uri.toString();
        }

        @Override
        public void setValue(View view, Object value) {
            // A null value leaves the current drawable in place rather than clearing it.
            if (value == null) {
                return;
            }
            try {
                // The value's string form must parse as a URI; a malformed one lands in the
                // URISyntaxException branch and leaves the view unchanged.
                Drawable drawable = this.imageLoader.createRequest().getDrawable(new URI(value.toString()));
                // When the loader has no drawable for the URI, the miss is logged and the view
                // keeps its old image.
                if (drawable == null) {
                    ApptimizeLog.logWarning(ProtocolBindings.TAG, "Image not loaded: " + value);
                    return;
                }
                this.setDrawable(view, drawable);
            } catch (URISyntaxException e) {
                ApptimizeLog.logWarning(ProtocolBindings.TAG, "Bad image URI " + value, e);
            }
        }
    }
}
