/*
 * Keeps local-state flags and marker files for one environment key, ErrorFormatter.getKey(), and
 * stores string sets as JSON arrays in SettingsStore under keys taken from a decoded table. The
 * constructor folds any leftover marker files into the stored sets, then sets the flagged, enabled
 * and excluded flags according to whether the key appears in three of those sets. applyConfig can
 * later switch the store on, and log, isAllowed and flushPending act on the flags and sets it
 * maintains. Flags, marker files and settings access are synchronized on the instance.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStateStore implements StateStore
{
    private static final String tag = LocalStateStore.class.getSimpleName();

    // Strings are stored XOR-encoded and decoded once when the class loads
    private static final String[] strings = new String[24];

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };

        for (int index = 0; index < encoded.length; index++)
            strings[index] = decode(encoded[index]);
    }

    private final Context context;

    /**
     * True when the key is in a stored exclusion set at construction; it never changes after that.
     */
    private final boolean excluded;

    private boolean enabled = false;
    private boolean flaggedNow = false;
    /**
     * flaggedBefore and flaggedNow record which stored set held the key, and log uses them to
     * choose its prefix.
     */
    private boolean flaggedBefore = false;

    private final File primaryFile;
    private final File secondaryFile;

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        // The XOR key cycles with position mod 5 (118, 42, 37, 40, 114), so position 3 uses key
        // 40.
        for (int position = 0; position < chars.length; position++) {
            int key;

            switch (position % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 114;
                    break;
            }

            chars[position] = (char) (chars[position] ^ key);
        }

        return new String(chars).intern();
    }

    public LocalStateStore(Context context, boolean testingModeEnabled)
    {
        // Assigned first because readStringSet uses this.context on the very next line.
        this.context = context.getApplicationContext();

        final Set<String> existingExcludedKeys = readStringSet(strings[19]);
        final Set<String> existingDisabledKeys = readStringSet(strings[16]);

        String suffix = "";

        // In testing mode the suffix becomes the name of the running process whose pid matches
        // this one, so each process gets its own marker files. If no process matches, the suffix
        // stays empty.
        if (testingModeEnabled) {
            ActivityManager manager = (ActivityManager) context.getSystemService(strings[22]);
            int pid = android.os.Process.myPid();

            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    suffix = processInfo.processName;

                    if (Apptimize.flowFlag)
                        ApptimizeLog.flipped = !ApptimizeLog.flipped;

                    break;
                }

                if (Apptimize.flowFlag)
                    break;
            }

            suffix += "";
        }

        // Marker names join a table prefix, the process suffix and the environment key, and the
        // files live in the cache directory.
        this.primaryFile = new File(context.getCacheDir(), strings[14] + suffix + ErrorFormatter.getKey());
        this.secondaryFile = new File(context.getCacheDir(), strings[21] + suffix + ErrorFormatter.getKey());

        // Migrating the existing state
        if (this.primaryFile.exists()) {
            // The key is added to the set loaded earlier and the whole set is written back. For
            // example, a stored ["a"] with key "k" becomes a JSON array holding "a" and "k" in
            // HashSet order. The file is then deleted, so this migration happens only once.
            existingExcludedKeys.add(ErrorFormatter.getKey());
            writeString(strings[15], new JSONArray(existingExcludedKeys).toString());
            this.primaryFile.delete();
        }

        if (this.secondaryFile.exists()) {
            existingDisabledKeys.add(ErrorFormatter.getKey());
            writeString(strings[18], new JSONArray(existingDisabledKeys).toString());
            this.secondaryFile.delete();
        }

        final Set<String> excludedEnvironments = readStringSet(strings[23]);
        final Set<String> disabledEnvironments = readStringSet(strings[20]);
        final Set<String> enabledEnvironments = readStringSet(strings[17]);

        flaggedBefore = disabledEnvironments.contains(ErrorFormatter.getKey());
        flaggedNow = enabledEnvironments.contains(ErrorFormatter.getKey());
        // Enabled when the key appears in either stored set; excluded is worked out separately and
        // does not affect enabled.
        enabled = flaggedBefore || flaggedNow;
        excluded = excludedEnvironments.contains(ErrorFormatter.getKey());
    }

    @Override
    public void applyConfig(final JSONObject config)
    {
        // parseStringSet returns an empty set when the array is missing, so the contains check
        // below just comes out false.
        Set<String> exclusionKeys = parseStringSet(config, strings[1]);

        try {
            Set<String> disabledKeys = parseStringSet(config, strings[3]);

            writeString(strings[2], new JSONArray(disabledKeys).toString());
        } finally {
            if (exclusionKeys.contains(ErrorFormatter.getKey())) {
                boolean shouldDeferUntilComplete = false;

                synchronized (LocalStateStore.this) {
                    // The flag is set only on a transition from disabled to enabled, so repeated
                    // configs that name the key call onLocalStateEnabled just once.
                    if (!enabled)
                        shouldDeferUntilComplete = true;

                    enabled = true;
                    flaggedNow = true;
                }

                if (shouldDeferUntilComplete)
                    Apptimize.onLocalStateEnabled();
            }
        }
    }

    @Override
    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public synchronized void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
    }

    @Override
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message)
    {
        // When disabled, nothing is logged and false is returned; in every other case the method
        // returns true.
        if (!isEnabled())
            return false;

        String prefix = strings[7];

        if (flaggedNow)
            prefix = strings[6] + ErrorFormatter.getKey() + strings[9];

        // This prefix overrides the flaggedNow prefix only when flaggedNow is false, or in every
        // case while Apptimize.flowFlag is set.
        if (flaggedBefore && (!flaggedNow || Apptimize.flowFlag))
            prefix = strings[8] + ErrorFormatter.getKey() + strings[5];

        message = prefix + " " + message;

        // Each case breaks unless Apptimize.flowFlag is set. With the flag set, execution falls
        // through, so VERBOSE logs at all five levels and WARNING logs at two.
        switch (level) {
            case VERBOSE:
                ApptimizeLog.logVerboseRemoteLocal(tag, message);

                if (!Apptimize.flowFlag)
                    break;

            case DEBUG:
                ApptimizeLog.logDebugRemoteLocal(tag, message);

                if (!Apptimize.flowFlag)
                    break;

            case INFO:
                ApptimizeLog.logInfoRemoteLocal(tag, message);

                if (!Apptimize.flowFlag)
                    break;

            case WARNING:
                ApptimizeLog.logWarningRemoteLocal(tag, message);

                if (!Apptimize.flowFlag)
                    break;

            case ERROR:
                ApptimizeLog.logErrorRemoteLocal(tag, message);
                break;
        }

        return true;
    }

    @Override
    public synchronized boolean createPrimaryMarker()
    {
        try {
            primaryFile.createNewFile();

            // createNewFile's boolean result is ignored, so this returns true even when the file
            // already existed; it returns false only on IOException. The secondary marker behaves
            // the same way.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized void deletePrimaryMarker()
    {
        primaryFile.delete();
    }

    @Override
    public synchronized boolean createSecondaryMarker()
    {
        try {
            secondaryFile.createNewFile();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized void deleteSecondaryMarker()
    {
        secondaryFile.delete();
    }

    @Override
    public synchronized boolean isAllowed()
    {
        // Allowed only when the key is neither excluded nor enabled, so applyConfig enabling the
        // store turns this false.
        return !excluded && !enabled;
    }

    @Override
    public void flushPending(final ClientEnvironment environment)
    {
        Set<String> localEventNames;
        Set<String> remoteEventNames;

        // Both reads happen under one lock, so a synchronized write cannot slip in between them.
        synchronized (this) {
            localEventNames = readStringSet(strings[12]);
            remoteEventNames = readStringSet(strings[13]);
        }

        // For example, local {a, b} and remote {b} leave {a}, which is reported; the merged set
        // {a, b} is then written back.
        localEventNames.removeAll(remoteEventNames);

        if (!localEventNames.isEmpty()) {
            Map<String, Object> queued = new HashMap<String, Object>();

            queued.put(strings[11], new JSONArray(localEventNames).toString());

            environment.getEventReporter().report(DiagnosticCode.LOCAL_STATE, queued);

            remoteEventNames.addAll(localEventNames);

            writeString(strings[10], new JSONArray(remoteEventNames).toString());
        }
    }

    private synchronized Set<String> readStringSet(String key)
    {
        // Returns an empty set when nothing is stored. On a JSON error it logs the error and keeps
        // any values read before the failure.
        Set<String> values = new HashSet<String>();

        String storedSet = SettingsStore.getInstance().getString(context, key, null);

        if (storedSet != null) {
            try {
                JSONArray storedArray = new JSONArray(storedSet);

                for (int i = 0; i < storedArray.length(); i++) {
                    values.add(storedArray.getString(i));

                    if (Apptimize.flowFlag)
                        break;
                }
            } catch (JSONException e) {
                ApptimizeLog.logErrorThrowable(tag, strings[0], e);
            }
        }

        return values;
    }

    private synchronized void writeString(String key, String value)
    {
        SettingsStore.getInstance().putString(context, key, value);
    }

    private static Set<String> parseStringSet(JSONObject json, String key)
    {
        Set<String> result = new HashSet<String>();
        // optJSONArray returns null for a key that is missing or is not an array, and that case
        // yields an empty set.
        JSONArray source = json.optJSONArray(key);

        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                try {
                    // A bad element is logged and skipped, and the loop carries on with the next
                    // index unless Apptimize.flowFlag is set, in which case it returns after the
                    // first element.
                    result.add(source.getString(i));
                } catch (JSONException e) {
                    ApptimizeLog.logErrorThrowable(tag, strings[4], e);
                }

                if (Apptimize.flowFlag)
                    return result;
            }
        }

        return result;
    }
}
