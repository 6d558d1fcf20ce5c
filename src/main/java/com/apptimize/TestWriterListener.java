/*
 * Routes dashboard commands to the ViewBindingManager. Refresh runs a view refresh task through
 * the lifecycle, actions go to handleJson, and live tests apply their config on an activity.
 * Update clears the reporter's source, and metrics, toggle and settings only trigger a report.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Executes the dashboard's visual-editor commands.
 */
class TestWriterListener implements CommandHandler {
    final ViewBindingManager this$0;

    private TestWriterListener(ViewBindingManager manager) {
        this.this$0 = manager;
    }

    TestWriterListener(ViewBindingManager manager, AccessTag tag) {
        this(manager);
    }

    @Override
    public void handleRefresh() {
        this.this$0.lifecycle.runSafely(new ViewRefreshTask(this.this$0, true));
    }

    @Override
    public void handleAction(JSONObject command) {
        this.this$0.handleJson(command);
    }

    @Override
    public void handleMetrics(JSONObject command) {
        this.this$0.reporter.report();
    }

    @Override
    public void handleToggle(JSONObject command) {
        this.this$0.reporter.report();
    }

    @Override
    public void handleLiveTest(final JSONObject command) {
        // The command is captured as final so the callback can apply it later, whenever the
        // lifecycle supplies an activity.
        this.this$0.lifecycle.runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                TestWriterListener.this.this$0.applyConfig(activity, command);
            }
        });
    }

    @Override
    public void handleUpdate(JSONObject command) {
        this.this$0.reporter.setSource(null);
    }

    @Override
    public void handleSettings(JSONObject command) {
        this.this$0.reporter.report();
    }
}
