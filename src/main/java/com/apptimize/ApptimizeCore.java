/*
 * Central object that holds the experiment manager, command channel, environment, two preference
 * stores, options and settings, and sends most public calls on to the manager. Code-block tests
 * run by finding a public no-argument method on the test object by name, calling it, and falling
 * back to its baseline when the method cannot be found, checked or accessed. Variable reads check
 * the stored experiment value against the variable's declared type and enum type before enrolling
 * and returning it. Static helpers check a Properties configuration against a fixed name whitelist
 * and read typed settings from it, turning alias values through lookup tables. All log text and
 * property keys come from a table filled when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    /**
     * Filled by the static initializer; methods read entries by position, so reordering entries
     * changes which text or property key each call uses.
     */
    private static final String[] strings;

    /**
     * Shared tag for every log call in this class; getSimpleName gives the class name without its
     * package.
     */
    private static final String logTag = ApptimizeCore.class.getSimpleName();

    // Properties parsing
    public static String configKey;
    /**
     * Used by getAppKey through lookupAlias: a property value must be a key here, and the mapped
     * value is what gets returned.
     */
    static final Map<String, String> primaryAliases;
    /**
     * Same role as primaryAliases, but for getEndpoint.
     */
    static final Map<String, String> secondaryAliases;
    /**
     * Whitelist for validateProperties; any property name outside this set makes validation throw.
     */
    static final Set<String> allowedPropertyNames;

    // Passed in from constructor
    private final ExperimentManager store;
    private final CommandChannel channel;
    private final ClientEnvironment environment;
    private final Context androidContext;
    private final String sdkKey;
    /**
     * flushPending flushes this store's handler before secondaryStore's.
     */
    private final PrefsStore primaryStore;
    private final PrefsStore secondaryStore;
    private final ApptimizeOptions options;
    private final Properties settings;

    /**
     * Runs once at class load and decodes every table entry before the sets and maps are built, so
     * static helpers can use strings, the whitelist and the alias maps as soon as the class is
     * initialized.
     */
    static
    {
        // Encoded string table, decoded once at class load
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // The decoded table has the same length as the encoded one, and entry i comes from encoded
        // entry i.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decrypt_func(init_char_array(encoded[index]));
        }

        configKey = decrypt_func(init_char_array(""));

        Set<String> names = new HashSet<>();
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        names.add(decrypt_func(init_char_array("")));
        // HashSet drops duplicate decoded names, and the read-only wrapper stops later code from
        // adding allowed names.
        allowedPropertyNames = Collections.unmodifiableSet(names);

        Map<String, String> aliases = new HashMap<>();
        // If two decoded alias keys are equal, the later put replaces the earlier mapping.
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        primaryAliases = Collections.unmodifiableMap(aliases);

        aliases = new HashMap<>();
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        aliases.put(decrypt_func(init_char_array("")), decrypt_func(init_char_array("")));
        secondaryAliases = Collections.unmodifiableMap(aliases);
    }

    /**
     * Stores each collaborator as given, without null checks; the getters later return these same
     * references.
     */
    public ApptimizeCore(
        ExperimentManager store,
        CommandChannel channel,
        ClientEnvironment environment,
        Context androidContext,
        String sdkKey,
        PrefsStore primaryStore,
        PrefsStore secondaryStore,
        ApptimizeOptions options,
        Properties settings) {
        boolean enabled = ClientEnvironment.enabled;
        this.store = store;
        this.channel = channel;
        this.environment = environment;
        this.androidContext = androidContext;
        this.sdkKey = sdkKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
        this.settings = settings;

        if (enabled) {
            ApptimizeLog.allowRemote = !ApptimizeLog.allowRemote;
        }
    }

    /**
     * Returns null when the test method or the baseline ran, and returns, rather than throws, any
     * RuntimeException so the caller decides whether to rethrow. The steps run in this order:
     * resolve the method name, look up the method with one fallback name, log, reject methods that
     * declare checked exceptions, enroll, invoke. With a null run, a fixed default name is used
     * and nothing is enrolled.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestExperiment run, String testName, ExperimentManager manager) {
        boolean enabled = ClientEnvironment.enabled;

        // Default method name, used when no run supplies one.
        String methodName = strings[28];

        try {
            if (run != null) {
                methodName = run.getMethodName();
            }
            Method method;

            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // parameters.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException despair) {
                method = null;

                // If not found, try fallback methods
                String fallbackMethodName = null;
                String reportedMethodName = methodName;
                // One retry with a rewritten name. In the first branch the original name is
                // reported if the retry also fails. In the second branch the rewritten name is
                // reported instead.
                if (methodName.contains(strings[32])) {
                    fallbackMethodName = methodName.replace(strings[45], strings[25]);
                } else if (methodName.contains(strings[49])) {
                    fallbackMethodName = methodName.replace(strings[29], strings[44]);
                    reportedMethodName = fallbackMethodName;
                }

                if (fallbackMethodName != null) {
                    try {
                        method = test.getClass().getMethod(fallbackMethodName);
                        methodName = fallbackMethodName;
                    } catch (NoSuchMethodException despair2) {
                        method = null;
                    }
                }

                // Still not found?
                if (method == null) {
                    // With neither name found, the baseline runs and null is returned. A
                    // RuntimeException thrown by baseline reaches the outer catch and is returned.
                    ApptimizeLog.logErrorRemote(logTag, strings[24] + reportedMethodName + strings[31] + testName + strings[38]);
                    methodName = strings[21];
                    test.baseline();
                    return null;
                }
            }

            if (run != null) {
                ApptimizeLog.logInfoRemote(logTag, strings[35] + testName + strings[22] + methodName + strings[26]);
            }

            // Verify allowed exception types
            for (Class<?> exceptionClass : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionClass)) {
                    ApptimizeLog.logErrorRemote(logTag, strings[48] + methodName + strings[23] + testName + strings[34]);
                    methodName = strings[40];
                    test.baseline();
                    return null;
                }
                if (enabled) {
                    break;
                }
            }

            // Enrollment comes after the method is found and passes the checks but before it runs,
            // so a test method that then throws is still enrolled.
            if (run != null && manager != null) {
                manager.enrollByName(ExperimentKeys.buildKey(strings[39], null, testName));
            }

            // Invoke test code method
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                ApptimizeLog.logErrorRemoteThrowable(logTag, strings[51] + methodName + strings[33] + testName + strings[41], e);
                methodName = strings[43];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A runtime cause is unwrapped and returned. A checked cause or an Error is only
                // logged and null is returned, without running the baseline.
                if (e.getCause() instanceof RuntimeException) {
                    ApptimizeLog.logErrorRemoteThrowable(logTag, strings[37] + methodName + strings[50] + testName + strings[42], e);
                    return (RuntimeException) e.getCause();
                } else {
                    ApptimizeLog.logErrorRemoteThrowable(logTag, strings[27] + methodName + strings[47] + testName + strings[36], e);
                    return null;
                }
            }

        } catch (RuntimeException e) {
            ApptimizeLog.logErrorRemoteThrowable(logTag, strings[30] + methodName + strings[52] + testName + strings[46], e);
            return e;
        }
    }

    /**
     * Looks up the stored experiment for the test. If that value is a TestExperiment, it picks the
     * method to run and enables enrollment. Otherwise run stays null and invokeTestMethod uses the
     * default name.
     */
    public RuntimeException runNamedTest(String testName, ApptimizeTest test) {
        TestExperiment run = null;
        try {
            // The key is a fixed prefix plus the test name, with a null middle part.
            String testCodeBlockName = ExperimentKeys.buildKey(strings[56], null, testName);
            ExperimentValue val = store.getExperiment(testCodeBlockName);

            if (val == null) {
                ApptimizeLog.logDebugRemote(logTag, strings[53] + testName + strings[58]);
            }
            // A value that is not a TestExperiment, or a missing value while
            // ClientEnvironment.enabled is set, is also logged at info level.
            if (val instanceof TestExperiment) {
                run = (TestExperiment) val;
            } else if (val != null || ClientEnvironment.enabled) {
                ApptimizeLog.logInfoRemote(logTag, strings[54] + testName + strings[55]);
            }
        } catch (Exception e) {
            // Any exception here, checked ones included, skips reflection and runs the baseline
            // directly. A RuntimeException from baseline is returned.
            ApptimizeLog.logWarningThrowable(logTag, strings[57], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e2) {
                return e2;
            }
        }
        // The store is passed so that a found run can enroll the test.
        return invokeTestMethod(test, run, testName, store);
    }

    public ExperimentManager getStore() { return store; }
    public CommandChannel getChannel() { return channel; }

    /**
     * Asks the environment again on each call instead of caching the result.
     */
    public ConfigSnapshot getDispatcher() { return environment.getDispatcher(); }
    public void recordEvent(String eventName) { store.trackEvent(eventName); }
    public void recordValue(String name, double value) { store.addValue(name, value); }
    /**
     * recordValue goes to the manager's addValue, and recordTotal goes to the manager's
     * recordValue.
     */
    public void recordTotal(String name, double total) { store.recordValue(name, total); }

    // Generic event logging
    public void logEvent(String name, EventType eventType, Map<String, Object> data) {
        // Later changes to the caller's map don't reach the manager. Values are shared, not
        // copied, and a null map throws NullPointerException in the HashMap constructor.
        data = new HashMap<>(data); // Pass a shallow copy
        store.trackTypedEvent(name, eventType, data);
    }

    // ----- Variable support -----

    public <T> T getVariable(ApptimizeVar<T> defaultVariable) {
        boolean enabled = ClientEnvironment.enabled;
        // The declared default is returned when no value is stored, when the stored type differs,
        // or, for enum variables, when the value is not an ExperimentStringValue or has a
        // different enum type. Each mismatch is logged and reported as VARIABLE_MISMATCH, while a
        // missing value is only logged at debug level.
        Object defaultVal = VariableAccess.getDefaultValue(defaultVariable);
        String experimentName = VariableAccess.getName(defaultVariable);
        ExperimentValue val = store.getExperiment(experimentName);
        if (val == null) {
            ApptimizeLog.logDebugRemote(logTag, strings[70] + ExperimentKeys.displayName(experimentName) + strings[60]);
            return (T) defaultVal;
        }
        if (!val.getType().equals(VariableAccess.getType(defaultVariable))) {
            ApptimizeLog.logErrorRemote(logTag, strings[63] + ExperimentKeys.displayName(experimentName) + strings[62] + val.getType() + strings[69]);
            environment.getErrorReporter().report(DiagnosticCode.VARIABLE_MISMATCH);
            return (T) defaultVal;
        }
        String enumType = VariableAccess.getEnumType(defaultVariable);
        if (enumType != null) {
            if (!(val instanceof ExperimentStringValue)) {
                ApptimizeLog.logErrorRemote(logTag, strings[68] + ExperimentKeys.displayName(experimentName) + strings[66]);
                environment.getErrorReporter().report(DiagnosticCode.VARIABLE_MISMATCH);
                return (T) defaultVal;
            }
            String type = ((ExperimentStringValue) val).getEnumType();
            if (!enumType.equals(type)) {
                ApptimizeLog.logErrorRemote(logTag, strings[61] + ExperimentKeys.displayName(experimentName) + strings[59] + type + strings[67]);
                environment.getErrorReporter().report(DiagnosticCode.VARIABLE_MISMATCH);
                return (T) defaultVal;
            }
        }
        // Enrollment happens only after every check passes, so a mismatched variable is never
        // enrolled.
        store.enrollByName(experimentName);
        Object value = defaultVal;
        // The stored value is used unless it marks itself as using the default and the enabled
        // flag is off.
        if (!val.usesDefaultValue() || enabled) {
            value = val.getValue();
        }

        ApptimizeLog.logInfoRemote(logTag, strings[65] + ExperimentKeys.displayName(experimentName) + strings[64] + value + "");
        if (ApptimizeLog.allowRemote) {
            ClientEnvironment.enabled = !enabled;
        }

        // Unchecked cast: because of erasure, a wrong T shows up only as a ClassCastException
        // where the caller uses the result.
        return (T) value;
    }

    // ----- Typed Attribute support -----

    public void putAttribute(String name, Object value) {
        // Untyped attribute; the methods below take an AttributeKind that chooses the scope.
        store.setAttribute(name, value);
    }

    public void putScopedValue(AttributeKind attributeType, String name, Object value) {
        store.setTypedAttribute(attributeType, name, value);
    }

    public void putScopedValues(AttributeKind attributeType, Map<String, Object> data) {
        store.setTypedAttributes(attributeType, data);
    }

    public void clearScope(AttributeKind attributeType) {
        store.clearAttributes(attributeType);
    }

    public Map<String, Object> getScopedValues(AttributeKind attributeType) {
        return store.getAttributesByType(attributeType);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getTimedValues() {
        return store.getExperimentData();
    }

    // ----- Settings Update callbacks -----

    public String getDeviceId() { return store.getDeviceId(); }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        store.setRunListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.addProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.removeProcessedListener(listener);
    }

    // ----- Properties support -----

    public static void validateProperties(Properties properties) throws ApptimizeException {
        // Every property must have a String value and a whitelisted name, or an exception naming
        // the key is thrown. Values are trimmed in place, so the caller's Properties change. A key
        // whose value is not a String, such as an Integer, gives a null from getProperty and so
        // fails.
        boolean enabled = ClientEnvironment.enabled;
        Enumeration<?> e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedPropertyNames.contains(key)) {
                throw new ApptimizeException(strings[12] + key);
            }
            properties.setProperty(key, value.trim());
            if (enabled) {
                break;
            }
        }
    }

    public static String getAppKey(Properties properties) throws ApptimizeException {
        // A direct key wins over an alias. With neither key present the result is null.
        return properties.containsKey(strings[6]) ?
            properties.getProperty(strings[5]) :
            lookupAlias(properties, strings[4], primaryAliases);
    }

    public static String getEndpoint(Properties properties) throws ApptimizeException {
        return properties.containsKey(strings[18]) ?
            properties.getProperty(strings[19]) :
            lookupAlias(properties, strings[17], secondaryAliases);
    }

    public static String getBuildName(Properties properties) {
        if (properties.containsKey(strings[10])) {
            return properties.getProperty(strings[11]);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the property is absent. A present value must be a key of the given map, or
     * an exception naming the property and the value is thrown. For example, a value missing from
     * the map throws rather than returning null.
     */
    private static String lookupAlias(Properties properties, String name, Map<String, String> aliases) throws ApptimizeException {
        if (!properties.containsKey(name)) {
            return null;
        }
        String apikey = properties.getProperty(name);
        if (!aliases.containsKey(apikey)) {
            throw new ApptimizeException(strings[8] + name + strings[9] + apikey);
        }
        return aliases.get(apikey);
    }

    public static Long getPollIntervalMs(Properties properties) throws ApptimizeException {
        // Only read when an endpoint resolves, and this call can itself throw for an unknown
        // alias.
        if (getEndpoint(properties) == null) {
            return null;
        }

        // A value below 3000 is raised to 3000 and logged as a warning: "1500" gives 3000 and
        // "5000" gives 5000. Text that is not an integer, such as "5s", throws. parseLong doesn't
        // trim, so " 5000" parses only after validateProperties has trimmed it.
        String seconds = properties.getProperty(strings[2]);
        if (seconds != null) {
            try {
                Long ms = Long.parseLong(seconds);
                if (ms == null) {
                    return null;
                }
                if (ms < 3000) {
                    ms = 3000L;
                    ApptimizeLog.logWarningRemote(logTag, strings[3]);
                }
                return ms;
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[1]);
            }
        }
        return null;
    }

    /**
     * Same rules as getPollIntervalMs, with its own property key and messages.
     */
    public static Long getBackoffIntervalMs(Properties properties) throws ApptimizeException {
        if (getEndpoint(properties) == null) {
            return null;
        }

        String seconds = properties.getProperty(strings[15]);
        if (seconds != null) {
            try {
                Long ms = Long.parseLong(seconds);
                if (ms == null) {
                    return null;
                }
                if (ms < 3000) {
                    ms = 3000L;
                    ApptimizeLog.logWarningRemote(logTag, strings[14]);
                }
                return ms;
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[16]);
            }
        }
        return null;
    }

    public static Boolean getTrackingEnabled(Properties properties) {
        String val = properties.getProperty(strings[7]);
        if (val != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" gives false. An
            // absent key gives null, so callers can tell an unset value from false.
            return Boolean.valueOf(val);
        }
        return null;
    }

    public static String getUrlOverride(Properties properties) {
        return properties.getProperty(strings[20]);
    }

    public static boolean isVerbose(Properties properties) {
        String val = properties.getProperty(strings[13]);
        if (val != null) {
            // Unlike getTrackingEnabled, an absent key gives false rather than null.
            return Boolean.valueOf(val);
        }
        return false;
    }

    public static boolean isEnabled(Properties properties) {
        String val = properties.getProperty(strings[0]);
        if (val != null) {
            // Same parsing as isVerbose: only "true" in any case turns it on.
            return Boolean.valueOf(val);
        }
        return false;
    }

    public void flushPending() {
        // If the first flush throws, the second store is not flushed.
        primaryStore.getHandler().flush();
        secondaryStore.getHandler().flush();
    }

    public Context getContext() {
        return androidContext;
    }
    public String getSdkKey() {
        return sdkKey;
    }
    public ApptimizeOptions getOptions() { return options; }
    public Properties getSettings() { return settings; }

    /**
     * Builds a fresh TestExperiment, so the store lookup in runNamedTest is skipped, while
     * enrollment still goes through store.
     */
    public RuntimeException runTest(ApptimizeTest test, String testName, String fullTestName) {
        TestExperiment run = new TestExperiment(testName, fullTestName, false, null, null);
        return invokeTestMethod(test, run, testName, store);
    }

    // XORs each character with a repeating five-value key
    private static String decrypt_func(char[] array) {
        // Changes the given array in place. The key repeats every five positions, so index 7 uses
        // the key for 7 % 5 = 2.
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 27;
                    break;
            }
            array[i] = (char) (array[i] ^ key);
        }

        // Interning makes equal decoded strings share one instance.
        return new String(array).intern();
    }

    private static char[] init_char_array(String str)
    {
        // Only a one-character input gets an extra XOR with 0x1B before decrypt_func. Empty and
        // longer inputs pass through as they are.
        char[] char_array = str.toCharArray();
        if (char_array.length == 1)
        {
            char_array[0] ^= '\u001B';
            return char_array;
        }
        return char_array;

    }

}
