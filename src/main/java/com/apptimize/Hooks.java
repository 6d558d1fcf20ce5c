/*
 * Loads a helper class from a dex written into the app's cache directory, uses it to install
 * runtime hooks on methods, and routes hooked calls to registered listeners or overrides.
 * installHooks runs its steps in a fixed order: preload classes, load the helper, initialize it,
 * confirm through verifyHooks that test hooks really fire, activate it, and only then set
 * initialized. The public hook methods do nothing until that flag is set. Two Method-keyed maps,
 * guarded by the class lock, hold listener lists and overrides, and the helper's install runs only
 * the first time a method enters either map. prepareNative separately runs a one-time setup method
 * on the same helper class.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class Hooks {

    /**
     * Set to the simple class name in the static block and used as the tag for every log call
     * here.
     */
    public static final String LOG_TAG;

    /**
     * Set only after every step of installHooks succeeds; read through the synchronized
     * isInitialized so it is seen under the same lock installHooks holds.
     */
    private static boolean initialized;
    /**
     * Result of the helper setup in prepareNative; together with initialized it decides
     * trimsStackTraces.
     */
    private static boolean nativeReady;

    /**
     * When true, invokeHooked returns the default result for View receivers without dispatching;
     * volatile because that check runs without the class lock.
     */
    private static volatile boolean enabled;
    /**
     * Entered around each hooked call in invokeHooked and released in its finally block.
     */
    private static final ReentrantGuard monitor;

    /**
     * CopyOnWriteArrayList lets dispatchHook iterate a method's listeners outside the class lock
     * while registerHook keeps appending to the same list.
     */
    private static Map<Method, CopyOnWriteArrayList<HookCallback>> hooksByMethod;
    /**
     * An override for a method takes precedence over its listeners in dispatchHook.
     */
    private static Map<Method, MethodOverride> overridesByMethod;
    /**
     * Cached after the first successful load, so later loadHelperClass calls reuse it instead of
     * loading the dex again.
     */
    private static Class<?> loadedClass;
    /**
     * Replaced on each successful loadHelperClass; registerHook and setOverride call install on
     * it, so it must be set before either runs.
     */
    private static HookInstaller currentHelper;

    /**
     * Makes prepareNative run at most once, even when that one attempt failed.
     */
    private static boolean setupAttempted;
    /**
     * Read by verifyHooks after it triggers its probe hooks; cleanUpIfNotInitialized resets it.
     */
    static boolean testHookReached;
    static boolean testHookVerified;

    /**
     * Indexed table of class names, method names, file name parts and messages that the reflection
     * and logging code below picks by position.
     */
    private static final String[] lookupStrings;

    static {
        // The helper's names and its dex are hidden strings; every entry is kept as it is given.
        lookupStrings = new String[58];
        java.util.Arrays.fill(lookupStrings, "");
        LOG_TAG = Hooks.class.getSimpleName();
        monitor = new ReentrantGuard();
        // Plain HashMaps are enough because every access below happens inside a synchronized
        // static method or the synchronized block in dispatchHook.
        hooksByMethod = new java.util.HashMap<Method, CopyOnWriteArrayList<HookCallback>>();
        overridesByMethod = new java.util.HashMap<Method, MethodOverride>();
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Not synchronized; true once either the full hook install or the native setup has succeeded.
     */
    static boolean trimsStackTraces() {
        return initialized || nativeReady;
    }

    /**
     * A null load result is not cached, so a failed load is retried on the next call; each success
     * creates a new HookInstaller around the same class.
     */
    private static boolean loadHelperClass(Context context, ClientEnvironment env) {
        if (loadedClass == null) {
            loadedClass = loadDexClass(context, lookupStrings[26], lookupStrings[27]);
        }
        if (loadedClass == null) {
            ApptimizeLog.logDebug(LOG_TAG, "hook helper not loaded");
            return false;
        }
        currentHelper = new HookInstaller(loadedClass);
        return true;
    }

    /**
     * Any failing step returns false and leaves initialized false; on Lollipop and later a set
     * runtime flag stops installation before anything is loaded.
     */
    public static synchronized boolean installHooks(Context context,
                                                    ClientEnvironment env,
                                                    boolean flag) {
        if (isLollipopOrLater() && RuntimeFlags.hooksDisabled) {
            return false;
        }
        preloadClasses();
        if (!loadHelperClass(context, env)) {
            return false;
        }
        if (!currentHelper.initialize(flag)) {
            return false;
        }
        // Make sure hooks really fire before reporting success
        if (!verifyHooks()) {
            return false;
        }
        if (!currentHelper.activate()) {
            return false;
        }
        InstallNotifier.notifyInstalled();
        initialized = true;
        return true;
    }

    /**
     * One catch covers the whole sequence, so the first class that fails to load silently skips
     * every class after it.
     */
    private static void preloadClasses() {
        try {
            Class.forName(lookupStrings[10]);
            Class.forName(lookupStrings[13]);
            Class.forName(lookupStrings[12]);
            Class.forName(lookupStrings[11]);
            Class.forName(lookupStrings[17]);
            Class.forName(lookupStrings[6]);
            Class.forName(lookupStrings[14]);
            Class.forName(lookupStrings[15]);
            Class.forName(lookupStrings[5]);
            Class.forName(lookupStrings[9]);
            Class.forName(lookupStrings[8]);
            Class.forName(lookupStrings[7]);
            Class.forName(lookupStrings[4]);
            Class.forName(lookupStrings[16]);
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns early once installed; otherwise it requests a GC on Lollipop and later and clears
     * testHookReached so a later verification starts fresh.
     */
    static void cleanUpIfNotInitialized() {
        try {
            if (isInitialized()) {
                return;
            }
        } catch (Exception ignore) {
        }
        if (isLollipopOrLater()) {
            Runtime.getRuntime().gc();
        }
        testHookReached = false;
    }

    /**
     * Runs up to three probes: one on HookTestTarget.a, one on a no-argument GregorianCalendar
     * method below API 24, and one on a two-int GregorianCalendar method. It returns true only if
     * testHookReached and testHookVerified are both set afterwards, and false when any looked-up
     * method is missing.
     */
    private static boolean verifyHooks() {
        try {
            // Argument count 1 matches the single String parameter of the probed method.
            registerHook(HookTestTarget.class.getDeclaredMethod("a", String.class), new StaticMethodProbe(), 1, false);
            HookTestTarget.a(lookupStrings[1]);

            boolean checkCalendarArgs = true;
            if (!isApi24OrLater()) {
                registerHook(GregorianCalendar.class.getDeclaredMethod(lookupStrings[3]), new CalendarProbe(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                // Below API 24, the third probe runs only when HookCallback.stop is nonzero after
                // the calendar call; from API 24 it always runs.
                checkCalendarArgs = HookCallback.stop != 0;
            }

            if (checkCalendarArgs) {
                // getDeclaredMethod throws NoSuchMethodException instead of returning null, so a
                // missing method ends in the outer catch and returns false.
                Method hookedMethod = GregorianCalendar.class.getDeclaredMethod(lookupStrings[0], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(lookupStrings[2]);
                if (hookedMethod != null && triggerMethod != null) {
                    registerHook(hookedMethod, new CalendarArgsProbe(), 0, false);
                    try {
                        // Exceptions from the trigger call are swallowed; only the two flags
                        // decide the result.
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception ignore) {
                    }
                }
            }

            if (!testHookReached) {
                return false;
            }
            return testHookVerified;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * setupAttempted is set before the version and load checks, so even an early return blocks
     * every later call.
     */
    public static synchronized void prepareNative(ClientEnvironment env, Context context) {
        if (setupAttempted) {
            return;
        }
        setupAttempted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        if (!loadHelperClass(context, env)) {
            return;
        }
        // The helper setup receives the absolute path of the AppStorage directory.
        nativeReady = invokeHelperSetup(env, AppStorage.getDirectory(context).getAbsolutePath());
    }

    /**
     * Calls a static one-String method on the helper class and unboxes its Boolean result; each
     * reflective failure logs its own message and yields false.
     */
    private static boolean invokeHelperSetup(ClientEnvironment env, String path) {
        try {
            return (Boolean) loadedClass.getMethod(lookupStrings[57], String.class).invoke(null, path);
        } catch (NoSuchMethodException e) {
            env.getLogger().log(LOG_TAG, lookupStrings[56], ThrowableFormatter.format(e));
            return false;
        } catch (IllegalAccessException e) {
            env.getLogger().log(LOG_TAG, lookupStrings[55], ThrowableFormatter.format(e));
            return false;
        } catch (InvocationTargetException e) {
            env.getLogger().log(LOG_TAG, lookupStrings[54], ThrowableFormatter.format(e));
            return false;
        }
    }

    /**
     * When HookCallback.toggled is false, the first registration for a method calls install on the
     * helper unless an override already did, then the listener is appended. Duplicates are kept,
     * so registering one listener twice makes dispatchHook call it twice.
     */
    static synchronized void registerHook(Method       method,
                                          HookCallback listener,
                                          int          argumentCount,
                                          boolean      flag) {
        boolean toggled = HookCallback.toggled;
        if (!toggled) {
            // Get existing or create new list of listeners for this method
            if (!hooksByMethod.containsKey(method)) {
                if (!overridesByMethod.containsKey(method)) {
                    currentHelper.install(method, argumentCount, flag);
                }
                hooksByMethod.put(method, new CopyOnWriteArrayList<HookCallback>());
            }
            // Add this listener into the CopyOnWriteArrayList
            hooksByMethod.get(method).add(listener);
        }
        if (toggled) {
            ApptimizeLog.enabled = !ApptimizeLog.enabled;
        }
    }

    /**
     * No-op until installHooks has succeeded; installs with an argument count of 0.
     */
    public static synchronized void hookMethod(Method method, HookCallback listener) {
        if (!isInitialized()) {
            return;
        }
        registerHook(method, listener, 0, false);
    }

    /**
     * A method with more than five parameters is rejected; a three-parameter method, for example,
     * is installed with argument count 3.
     */
    public static synchronized void hookMethodWithParams(Method     method,
                                                         HookCallback listener) {
        if (!isInitialized()) {
            return;
        }

        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length > 5) {
            throw new IllegalArgumentException(lookupStrings[49]);
        }

        registerHook(method, listener, parameters.length, false);
    }

    /**
     * Skips any method that already has listeners; an override alone does not count, and nothing
     * happens before initialization.
     */
    public static synchronized void hookIfAbsent(Method method, HookCallback listener) {
        if (!hooksByMethod.containsKey(method)) {
            hookMethod(method, listener);
        }
    }

    public static synchronized void hookIfAbsentWithParams(Method     method,
                                                           HookCallback listener) {
        if (!hooksByMethod.containsKey(method)) {
            hookMethodWithParams(method, listener);
        }
    }

    /**
     * A method MethodLookup cannot find is ignored, but the IllegalArgumentException for more than
     * five parameters still propagates.
     */
    public static void hookNamedMethod(HookCallback listener,
                                       Class<?>      declaringClass,
                                       String        name,
                                       Class<?>...   parameterTypes) {
        try {
            Method m = MethodLookup.find(declaringClass,
                                         name,
                                         parameterTypes);
            hookMethodWithParams(m, listener);
        }
        catch (NoSuchMethodException ex) {
            // Ignore failure
        }
    }

    /**
     * Recurses up the superclass chain until getSuperclass returns null, hooking each declared
     * method with the given name that has no listeners yet. HookCallback.stop is read once at
     * entry; when nonzero, each class's scan stops after its first declared method.
     */
    public static void hookDeclaredMethods(Class<?>    declaringClass,
                                           String      name,
                                           HookCallback listener) {
        int t = HookCallback.stop;
        if (declaringClass == null) {
            return;
        }

        for(Method m : declaringClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                Hooks.hookIfAbsent(m, listener);
            }
            if (t != 0) {
                break;
            }
        }

        hookDeclaredMethods(declaringClass.getSuperclass(), name, listener);
    }


    /**
     * The helper install runs only when the method has neither an override nor listeners; a later
     * call replaces the stored override.
     */
    synchronized static void setOverride(Method           method,
                                         MethodOverride   override) {
        boolean toggled = HookCallback.toggled;
        if (!toggled && !overridesByMethod.containsKey(method) && !hooksByMethod.containsKey(method)) {
            currentHelper.install(method, 0, false);
        }
        overridesByMethod.put(method, override);
        if (ApptimizeLog.enabled) {
            HookCallback.toggled = !toggled;
        }

    }

    /**
     * monitor.exit runs in finally so the guard is released even when the deferred call throws;
     * defaultResult is handed to SafeRunner with it.
     */
    public static Object invokeHooked(Object receiver,
                                      Method method,
                                      Object defaultResult,
                                      Object... arguments) {
        if (enabled && receiver instanceof View) {
            return defaultResult;
        }
        try {
            monitor.enter();
            return SafeRunner.run(LOG_TAG,
                                  defaultResult,
                                  new DeferredInvocation(receiver, method, defaultResult, arguments));
        }
        finally {
            monitor.exit();
        }
    }

    /**
     * Both lookups are snapshotted under the class lock and the callbacks run after it is
     * released. An override's value is returned and listeners are skipped; listener return values
     * are ignored and defaultResult is returned.
     */
    static Object dispatchHook(Object   receiver,
                               Method   method,
                               Object   defaultResult,
                               Object[] arguments) {
        // Read once at entry; when nonzero, only the first listener runs.
        int t = HookCallback.stop;
        MethodOverride override = null;
        CopyOnWriteArrayList<HookCallback> listeners = null;
        synchronized (Hooks.class) {
            override = overridesByMethod.get(method);
            listeners = hooksByMethod.get(method);
        }

        if (override != null) {
            return override.apply(method, receiver, defaultResult);
        }

        if(listeners != null) {
            for (HookCallback listener : listeners) {
                listener.onInvoke(method, receiver, arguments, defaultResult);
                if (t != 0) {
                    break;
                }
            }
        }

        return defaultResult;
    }

    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Above API 25 returns true and below API 23 false. For API 23 to 25 it returns true for a
     * special build, or when the Build.VERSION field named by entry 53 is nonzero or cannot be
     * read; otherwise only a device whose model, release and build ID match entries 50 to 52.
     */
    static boolean isDeviceSupported(ClientEnvironment env) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            return true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        if (FeatureFlags.isSpecialBuild(env))
            return true;

        try {
            Field d = android.os.Build.VERSION.class.getField(lookupStrings[53]);
            if (d.getInt(null) != 0) {
                return true;
            }
        } catch(Exception e) {
            return true;
        }

        if (!Build.MODEL.equals(lookupStrings[50])) {
            return false;
        }

        if (!Build.VERSION.RELEASE.equals(lookupStrings[51])) {
            return false;
        }

        return Build.ID.equals(lookupStrings[52]);
    }

    static boolean isNougatRelease() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Turns the decoded bytes into a single-entry jar in the cache directory, named from entries
     * 23 and 21 around uniqueId. It builds a class loader reflectively with that jar, the cache
     * directory as output directory, no library path and this class's loader as parent, then finds
     * the class named by entry 24. Any listed failure returns null.
     */
    private static Class<?> loadDexClass(Context context,
                                         String className,
                                         String uniqueId) {
        try {
            byte[] data = Encoder.decode(className);
            File outJarFile = new File(context.getCacheDir(), lookupStrings[23] + uniqueId + lookupStrings[21]);

            Object dexClassLoaderInstance = outJarFile;
            if (!HookCallback.toggled) {
                // An existing jar at the final path is reused without being rewritten.
                if (!outJarFile.exists()) {
                    // Write the jar to a temp file first so a partial write never ends up at the final path
                    File tmp = File.createTempFile(lookupStrings[25], lookupStrings[20], context.getCacheDir());
                    JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tmp));
                    try {
                        jarOutputStream.putNextEntry(new JarEntry(lookupStrings[18]));
                        jarOutputStream.write(data);
                        jarOutputStream.closeEntry();
                    } finally {
                        jarOutputStream.close();
                    }
                    tmp.renameTo(outJarFile);
                }

                // The class loader is built by class name through reflection; its constructor
                // takes the jar path, output directory, library path and parent loader.
                dexClassLoaderInstance = Class.forName(lookupStrings[19])
                        .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                        .newInstance(outJarFile.getPath(), context.getCacheDir().getAbsolutePath(), null, Hooks.class.getClassLoader());
            }
            Method findClass = dexClassLoaderInstance.getClass().getMethod(lookupStrings[22], String.class);
            return (Class<?>)findClass.invoke(dexClassLoaderInstance, lookupStrings[24]);
        }
        catch (ClassNotFoundException ignore) {
        }
        catch (InvocationTargetException ignore) {
        }
        catch (InstantiationException ignore) {
        }
        catch (NoSuchMethodException ignore) {
        }
        catch (IllegalAccessException ignore) {
        }
        catch (IOException ignore) {
        }
        return null;
    }
}
