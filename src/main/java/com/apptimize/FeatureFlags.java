/*
 * Gathers facts about the running app and device for the rest of the package: a stored per-install
 * id, whether the build counts as debug, a hardware id, process and service names, version and
 * model strings, and key verification. Every literal comes from the strings table filled in the
 * static initializer, so each strings[n] index used below must stay within its 46 slots. Debug
 * status and hardware id are computed once and kept in static fields, so later calls return the
 * first result. Several package scans stop after their first entry when Apptimize.singlePass is
 * set.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, process and build environment helpers.
 */
public class FeatureFlags {

    /**
     * Static fields initialize in source order, so this table and the block below must stay above
     * requiredCertParts, which reads strings[43] to strings[45].
     */
    private final static String[] strings = new String[46];
    static {
        // One source value per slot. A shorter array would leave slots null, and a longer one
        // would throw ArrayIndexOutOfBoundsException in the loop.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    public static final String CLASS_TAG = FeatureFlags.class.getSimpleName();

    /**
     * Name fragments that a signing certificate's subject must all contain for computeDebugBuild
     * to treat the build as debug.
     */
    private static final Set<String> requiredCertParts = new HashSet<>(
        Arrays.asList(
            strings[45],
            strings[43],
            strings[44]
        )
    );

    /**
     * Set lazily by isDebugBuild under the class lock. Null means it has not been computed yet.
     */
    private static Boolean debuggableCache = null;
    /**
     * Null until the first getHardwareId call finishes. After that, every caller gets the same
     * value.
     */
    private static String cachedHardwareId = null;

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // Each char is XORed with one of five keys chosen by its index mod 5, so the key cycles
        // every five positions. For example, index 7 uses the case-2 key. Because XOR undoes
        // itself, applying the function twice restores the input.
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning returns the pooled canonical instance for equal text.
        return new String(chars).intern();
    }

    /**
     * Returns the value saved under settings key strings[9]. If none exists, it runs an edit with
     * a ReferenceSetter that is given uuidRef, and then returns whatever uuidRef holds afterward.
     */
    public static String getStoredId(Context context, ClientEnvironment clientEnvironment) {
        Context appContext = context.getApplicationContext();

        // A final holder lets the setter object write its result back to this method.
        final AtomicReference<String> uuidRef = new AtomicReference<>(null);

        uuidRef.set(SettingsStore.getInstance().getString(appContext, strings[9], null));
        if (uuidRef.get() == null) {
            SettingsStore.getInstance().edit(appContext, new ReferenceSetter(uuidRef));
        }
        return uuidRef.get();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Synchronized so the value is computed once. The first result, true or false, is kept for the
     * life of the process, and the context and clientEnvironment of later calls are ignored.
     */
    public static synchronized boolean isDebugBuild(Context context, ClientEnvironment clientEnvironment) {
        if (debuggableCache == null) {
            debuggableCache = computeDebugBuild(context, clientEnvironment);
        }
        return debuggableCache;
    }

    private static boolean computeDebugBuild(Context context, ClientEnvironment clientEnvironment) {

        // A debuggable manifest flag settles the question without examining signatures.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            // GET_SIGNATURES makes packageInfo.signatures available to the loop below.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.error(CLASS_TAG, strings[13], e);
            return false;
        }

        final CertificateFactory cf;
        try {
            // Failing to create the factory is logged and treated as not debug, the same as a
            // missing package above.
            cf = CertificateFactory.getInstance(strings[12]);
        } catch (CertificateException e) {
            ApptimizeLog.error(CLASS_TAG, strings[10], e);
            return false;
        }
        // Each signature is parsed as an X.509 certificate. The build counts as debug as soon as
        // one subject contains every required part.
        for (Signature signature : packageInfo.signatures) {
            try {
                X509Certificate cert
                    = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(signature.toByteArray())
                );
                // The subject distinguished name is split into pieces and compared as a set, so
                // the order and repetition of pieces do not matter.
                Set formedSet = new HashSet<>(Arrays.asList(cert
                    .getSubjectX500Principal().getName()
                    .split("")));
                if (formedSet.containsAll(requiredCertParts)) {
                    return true;
                }
                else {
                    // A debuggable app whose certificate lacks the required parts reports the
                    // certificate, but only when a clientEnvironment is supplied.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        && clientEnvironment != null) {
                        clientEnvironment.getReporter().report(DiagnosticCode.UNRECOGNIZED_CERTIFICATE,
                            new CertificateEvent(cert));
                    }
                }
            } catch (CertificateException e) {
                // A signature that fails to parse is logged at info level, and the loop moves on
                // to the next one.
                ApptimizeLog.info(CLASS_TAG,
                    strings[11], e);
            }
            // With singlePass set, only the first signature is examined.
            if (Apptimize.singlePass) {
                break;
            }
        }
        return false;
    }

    /**
     * Without a configured name, this uses the device model plus the first six characters of
     * apikey. For example, model Pixel and key abcdef123 give "Pixel abcdef". A key shorter than
     * six characters throws StringIndexOutOfBoundsException.
     */
    public static String getDeviceName(ApptimizeOptions options, String apikey) {
// If a deviceName was passed via the options, use it. Otherwise use the defaults
        return (options.getDeviceName() != null) ? options.getDeviceName() :
            (android.os.Build.MODEL + " " +
                apikey.substring(0,6));
    }

    /**
     * Builds a JSON object with two constant pairs, the OS release, the debuggable flag passed in,
     * and the app's version name.
     */
    public static JSONObject getEnvironment(Context context, boolean isDebuggable) {
        final JSONObject environment = new JSONObject();
        try {
            environment.put(strings[22], strings[21]);
            environment.put(strings[25], strings[24]);
            environment.put(strings[26], Build.VERSION.RELEASE);
            environment.put(strings[23], isDebuggable);
            environment.put(strings[20], FeatureFlags.getVersionName(context));
        } catch (JSONException e) {
            // Writing throw lets the compiler accept this path, even though sneakyThrow itself
            // throws the original JSONException unwrapped.
            throw sneakyThrow(e);
        }
        return environment;
    }

    public static String getFallbackHardwareId() {
        // Reads a system property and returns strings[4] when the property is unset.
        return System.getProperty(strings[5], strings[4]);
    }

    /**
     * Tries sources in order and stops at the first that produces a result: a static
     * String-argument method called by reflection, then the first output line of a child process,
     * then the system property fallback. Reflection failures are only logged. Whatever the
     * reflective call returns, including null, is cached and returned.
     */
    public static String getHardwareId(ClientEnvironment clientEnvironment) {
        if (cachedHardwareId != null) {
            return cachedHardwareId;
        }

        try {
            // The class and method are looked up by name at run time. The method is static, which
            // is why invoke gets a null receiver.
            Class<?> c = Class.forName(strings[38]);
            Method m = c.getMethod(strings[33], String.class);
            cachedHardwareId = (String) m.invoke(null, strings[40]);
            return cachedHardwareId;
        }
        catch (ClassNotFoundException e) {
            ApptimizeLog.debug(CLASS_TAG, strings[39], e);
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.debug(CLASS_TAG, strings[35], e);
        }
        catch (IllegalAccessException e) {
            ApptimizeLog.warn(CLASS_TAG, strings[32], e);
        }
        catch (InvocationTargetException e) {
            ApptimizeLog.warn(CLASS_TAG, strings[37], e);
        }


        // Fall back to reading the value from the output of a process
        try {
            final Process process = Runtime.getRuntime().exec(strings[36]);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The finally block closes the reader and destroys the process even if readLine
            // throws. Only the first line is kept.
            try {
                cachedHardwareId = reader.readLine();
            } finally {
                reader.close();
                process.destroy();
            }
            // A process with no output gives null from readLine, so the property fallback is used.
            if (cachedHardwareId == null) {
                cachedHardwareId = getFallbackHardwareId();
            }
            return cachedHardwareId;
        }
        catch (IOException e) {
            // Unlike the reflection failures, an I/O failure is also reported as a diagnostic, so
            // clientEnvironment must be non-null on this path.
            ApptimizeLog.warn(CLASS_TAG, strings[34], e);
            clientEnvironment.getReporter().report(DiagnosticCode.HARDWARE_ID_READ_FAILED);
            cachedHardwareId = getFallbackHardwareId();
            return cachedHardwareId;
        }
    }

    /**
     * True when the id has the strings[41] prefix, is not exactly strings[42], and is not excluded
     * hardware. Each getHardwareId call after the first returns the cached id.
     */
    public static boolean isSpecialBuild(ClientEnvironment clientEnvironment) {
        String confirmedHardwareId = getHardwareId(clientEnvironment);
        return confirmedHardwareId.startsWith(strings[41])
            && !confirmedHardwareId.equals(strings[42])
            && !isExcludedHardware(clientEnvironment);
    }

    /**
     * Matches either one exact id or any id with a given prefix.
     */
    public static boolean isExcludedHardware(ClientEnvironment clientEnvironment) {
        String confirmedHardwareId = getHardwareId(clientEnvironment);
        return confirmedHardwareId.equals(strings[7])
            || confirmedHardwareId.startsWith(strings[6]);
    }

    public static boolean hasHardwareSuffix(ClientEnvironment clientEnvironment) {
        return getHardwareId(clientEnvironment).endsWith(strings[30]);
    }

    public static boolean isReferenceHardware(ClientEnvironment clientEnvironment) {
        return getHardwareId(clientEnvironment).equals(strings[31]);
    }

    public static KeyRecord loadKeyRecord(Context context) {
        KeyRecord keyRecord = new KeyRecord();
        keyRecord.exchangeToken = "";
        // Below API 14 the record is returned with its empty exchangeToken. Otherwise KeyHelper
        // fills it in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return keyRecord;
        }
        else {
            return KeyHelper.populate(context, keyRecord);
        }
    }

    /**
     * Returns true at once when settings flag strings[15] is set. Otherwise str must end with the
     * first 12 characters of the exchange token; for example, token abcdefghijklmn requires str to
     * end in abcdefghijkl. Only then does a VerificationTask run on the shared executor, and the
     * calling thread blocks until it finishes. On success, flag strings[14] is stored.
     */
    public static boolean verifyKey(final Context context, String str, KeyRecord keyRecord,
                                    ApiClient apiClient, ClientEnvironment clientEnvironment) {

        if (SettingsStore.getInstance().getBoolean(context, strings[15], false)) {
            ApptimizeLog.verbose(CLASS_TAG, strings[16]);
            return true;
        }

        String exchangeToken = keyRecord.exchangeToken;

        // A token shorter than 12 characters fails here, which also keeps substring from throwing.
        if (exchangeToken.length() < 12
            || !str.endsWith(exchangeToken.substring(0, 12))) {
            return false;
        }

        // The task reports its outcome through this flag rather than through the Future's value.
        final AtomicBoolean verificationSucceeded = new AtomicBoolean(false);
        Future future = ExecutorHolder.executor.submit(
            new VerificationTask(exchangeToken, apiClient, context,
                clientEnvironment, verificationSucceeded));

        try {
            future.get();
        }
        catch (InterruptedException e) {
            // Restores the interrupt status before wrapping, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (verificationSucceeded.get()) {
            SettingsStore.getInstance().putBoolean(context, strings[14], true);
        }
        else {
            ApptimizeLog.critical(CLASS_TAG, strings[17]);
            return false;
        }
        return true;
    }

    /**
     * @return true if the current process is the application's main process
     */
    public static boolean isMainProcess(Context context) {
        try {
            String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .applicationInfo.processName;
            // Compares the manifest's application process name with the current one. An empty name
            // from getCurrentProcessName makes this false.
            return packageName.equals(getCurrentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.error(CLASS_TAG, strings[8]);
            return false;
        }
    }

    /**
     * @return true if any activity runs in a process other than the application's process
     */
    public static boolean hasActivitiesInOtherProcesses(Context context) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES);
            // A null activities array is treated as empty, which yields false. A lookup failure
            // returns true instead.
            for (ActivityInfo activityInfo : pkgInfo.activities != null ? pkgInfo.activities : new ActivityInfo[0]) {
                if (!activityInfo.processName.equals(pkgInfo.applicationInfo.processName)) {
                    return true;
                }
                // With singlePass set, only the first activity is compared.
                if (Apptimize.singlePass) {
                    break;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.error(CLASS_TAG, strings[3]);
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context) {

        ActivityManager am = (ActivityManager) context
            .getSystemService(strings[0]);
        // Finds this process by matching its pid against the running app processes. Returns an
        // empty string when the list is null or no entry matches.
        List<ActivityManager.RunningAppProcessInfo> pids = am
            .getRunningAppProcesses();
        if (pids == null) {
            ApptimizeLog.warn(CLASS_TAG,
                strings[2]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            if (info.pid == android.os.Process.myPid()) return info.processName;
            // With singlePass set, only the first entry is compared.
            if (Apptimize.singlePass) {
                break;
            }
        }
        ApptimizeLog.warn(CLASS_TAG,
            strings[1]);
        return "";
    }

    /**
     * Get the processName of the process this Service will be running in.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        try {
            // serviceName must equal the declared service name exactly. When nothing matches, the
            // method warns with the name and returns an empty string; a lookup failure also
            // returns an empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo info : packageInfo.services) {
                    if (info.name != null && info.name.equals(serviceName)) {
                        return info.processName;
                    }
                    if (Apptimize.singlePass) {
                        break;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.error(CLASS_TAG,
                strings[29]);
            return "";
        }

        ApptimizeLog.warn(CLASS_TAG, strings[27] +
            serviceName +
            strings[28]);

        return "";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            ApptimizeLog.warn(CLASS_TAG,
                strings[19], e);
        }
        // Reached only after a lookup failure. A found package returns its versionName directly,
        // which may itself be null.
        return strings[18];
    }

    public static String getDeviceModel() {

        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        String finalManufacturer;

        // Capitalizes only the first letter. For example, manufacturer samsung and model SM-G give
        // "Samsung SM-G".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            finalManufacturer =
                Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        else {
            finalManufacturer = manufacturer;
        }
        return finalManufacturer + " " + model;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity gives false. The annotation must be retained at run time for
        // isAnnotationPresent to see it.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Gives other classes in this package the same settings key that getStoredId reads.
     */
    static String access$000() {
        return strings[9];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception leaves the method
        // unwrapped. The declared RuntimeException is never returned; it exists only so callers
        // can write throw.
        throw (T) thrown;
    }
}
