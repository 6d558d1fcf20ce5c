/*
 * Registers a "url" property for WebView that reads the current URL and writes by loading the
 * given value.
 */
package com.apptimize;

import android.view.View;
import android.webkit.WebView;

/**
 * The page a WebView shows.
 */
public class WebViewBindings {

    public static void register(BindingRegistry registry) {
        registry.register(new ViewProperty<WebView, String, String>("url", WebView.class) {
            @Override
            public String getValue(View view) {
                return ((WebView) view).getUrl();
            }

            @Override
            public void setValue(View view, Object value) {
                // A null value is ignored. Any other value is loaded through toString().
                if (value != null) {
                    ((WebView) view).loadUrl(value.toString());
                }
            }
        }, ProtocolBindings.setters(WebView.class, "loadUrl", String.class));
    }
}
