package com.apptimize;

import android.app.Activity;
import android.content.Context;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the tracked view trees to the dashboard's visual editor and asks the dashboard for the
 * images of a preview.
 */
public class BindingReporter implements ImageListener {
    static final String TAG = BindingReporter.class.getSimpleName();
    static final String KEY_TYPE = "type";
    static final String KEY_SOURCE = "source";
    static final String KEY_PACKAGE = "package";
    static final String KEY_VIEWS = "views";
    static final String KEY_SCREENS = "screens";
    static final String KEY_URI = "uri";
    static final String TYPE_VIEWS = "views";
    static final String TYPE_IMAGE_REQUEST = "imageRequest";

    private final ViewBindingManager manager;
    private final CommandChannel channel;
    private final Context context;
    private final ActivityTaskRunner lifecycle;
    private String source = null;
    private boolean pending = false;

    public BindingReporter(ViewBindingManager manager, CommandChannel channel, Context context, ActivityTaskRunner lifecycle) {
        this.manager = manager;
        this.channel = channel;
        this.context = context;
        this.lifecycle = lifecycle;
        lifecycle.enqueue(new SchedulerStartTask(this, lifecycle));
    }

    /**
     * @param source The id of the dashboard request the next reports answer
     */
    public synchronized void setSource(String source) {
        this.source = source;
    }

    /**
     * @return True while the dashboard is connected
     */
    public boolean isActive() {
        return this.channel != null && this.channel.isAvailable();
    }

    /**
     * Sends the view trees of the current activity, once the activity is ready (repeated calls meanwhile
     * send one report).
     */
    public void report() {
        synchronized (this) {
            if (!this.isActive() || this.pending) {
                return;
            }
            this.pending = true;
        }
        this.lifecycle.runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                BindingReporter.this.send(activity);
            }
        });
    }

    final void send(Activity activity) {
        String requestSource;
        synchronized (this) {
            this.pending = false;
            requestSource = this.source;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(KEY_TYPE, TYPE_VIEWS);
            message.put(KEY_SOURCE, requestSource == null ? JSONObject.NULL : requestSource);
            message.put(KEY_PACKAGE, this.context.getPackageName());
            message.put(KEY_VIEWS, this.manager.collectActivityJson(activity));
            JSONArray screens = new JSONArray();
            for (Object screen : this.manager.getScreenObjects()) {
                screens.put(screen.getClass().getName());
            }
            message.put(KEY_SCREENS, screens);
            this.channel.send(message);
        } catch (JSONException e) {
            ApptimizeLog.logWarning(TAG, "Could not report the views", e);
        }
    }

    /**
     * Handles a dashboard reply for the visual editor (an image the SDK asked for).
     */
    public void handleJson(JSONObject json) {
        this.manager.imageLoader.handleImageResponse(json);
    }

    @Override
    public void onImageRequested(URI uri) {
        if (this.channel == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(KEY_TYPE, TYPE_IMAGE_REQUEST);
            message.put(KEY_URI, uri.toString());
            this.channel.enqueue(message);
        } catch (JSONException e) {
            ApptimizeLog.logWarning(TAG, "Could not request the image " + uri, e);
        }
    }
}
