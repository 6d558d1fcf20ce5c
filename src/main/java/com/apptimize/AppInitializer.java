/*
 * Builds the SDK's object graph from the app key, context, properties and options, and publishes
 * the results into static fields of Apptimize. It resolves the host and key using property
 * overrides, chooses a network factory, and creates primary and secondary stores. The primary
 * store is shared by the metric, attribute, segment, event-sync, config and reporter components,
 * which then feed an ExperimentManager. A lifecycle tracker and, in debug mode, a command channel
 * are wired to that manager. The last steps release event sync, set a global attribute and
 * complete the startup gate.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class AppInitializer implements Runnable {

    /**
     * The key passed in by the caller; it is used only when the properties supply no value through
     * getUrlOverride.
     */
    final String inputAppKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    final KeyRecord pairingInfo;

    AppInitializer(final String appKey, final Context context, final Properties configurableProperties, final ApptimizeOptions options, final KeyRecord pairingInfo) {
        this.inputAppKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    @Override
    public void run() {
        boolean guard = Apptimize.guard;
        try {
            // All setup runs while holding Apptimize.lock, so other code synchronizing on that
            // lock waits until these objects are built and published.
            synchronized (Apptimize.lock) {
                ApptimizeLog.logInfoRemote(Apptimize.logTag, strings[0] + inputAppKey + strings[9]);
                // The timer is created before any setup, and timer.finish near the end brackets
                // the whole of it.
                SessionTimer timer = TimerFactory.create();

                String userId = FeatureFlags.getStoredId(context, Apptimize.environment);
                // Host precedence, lowest first: the built-in table value, then
                // DebugFlags.hostOverride, then the value ApptimizeCore.getAppKey reads from the
                // properties. For example, with a debug override set and the property absent, the
                // override is used.
                String eventTrackingHost = strings[6];
                if (DebugFlags.hostOverride != null) {
                    eventTrackingHost = DebugFlags.hostOverride;
                }

                String realtimeHost = ApptimizeCore.getAppKey(configurableProperties);
                if (realtimeHost != null) {
                    eventTrackingHost = realtimeHost;
                }

                // An unset property falls back to DebugFlags.defaultEnabled. When enabled, the
                // proxy configuration is initialised lazily and passed to the network factory.
                // Otherwise, or when guard is set, a factory built without arguments is used.
                Boolean trackingEnabled = ApptimizeCore.getTrackingEnabled(configurableProperties);
                if (trackingEnabled == null) {
                    trackingEnabled = DebugFlags.defaultEnabled;
                }
                NetworkFactory networkFactory;
                if (trackingEnabled) {

                    if (DebugFlags.proxyConfig == null) {
                        DebugFlags.init();
                    }
                    networkFactory = new NetworkFactory(DebugFlags.proxyConfig);
                    if (guard) {
                        networkFactory = new NetworkFactory();
                    }
                } else {
                    networkFactory = new NetworkFactory();
                }

                // The key used from here on: the property read by getUrlOverride if present, else
                // the key passed in. It feeds the API client, SDK config, experiment manager,
                // command channel and the global attribute set at the end.
                String appKey = ApptimizeCore.getUrlOverride(configurableProperties);
                if (appKey == null) {
                    appKey = inputAppKey;
                }

                // Both stores are created on the shared io executor, and both are later handed to
                // ExperimentManager and ApptimizeCore.
                PrefsStore primaryStore = StoreFactory.create(context, StoreKind.PRIMARY, ExecutorHolder.io);
                PrefsStore secondaryStore = StoreFactory.create(context, StoreKind.SECONDARY, ExecutorHolder.io);

                // Published before the following constructors run, since the API client, image
                // loader and command channel read Apptimize.storage.
                Apptimize.storage = new SettingsStorage(context, Apptimize.storageName, Apptimize.environment);

                DeviceSnapshot deviceInfo = new DeviceSnapshot(FeatureFlags.getDeviceModel(), FeatureFlags.getSdkVersion());

                // A fresh SecureRandom is created on each run and handed to the client together
                // with the device snapshot and the effective key.
                ApiClient api = new ApiClient(networkFactory, new SecureRandom(), deviceInfo, appKey, Apptimize.environment, Apptimize.storage);

                // Debug mode needs DebugFlags.disabled to be false and developer mode not
                // disabled, plus one of: verbose properties, a debug build, or a verified key.
                // Because of short-circuiting, verifyKey, which receives the API client, runs only
                // when the two earlier checks are both false.
                boolean debug = !DebugFlags.disabled && !options.isDeveloperModeDisabled()
                        && (ApptimizeCore.isVerbose(configurableProperties)
                        || FeatureFlags.isDebugBuild(context, Apptimize.environment)
                        || FeatureFlags.verifyKey(context, appKey, pairingInfo, api, Apptimize.environment));

                // With guard unset, this block covers three cases. If the app has activities in
                // other processes and multiprocess mode is on, it only logs an info message. If it
                // has such activities without multiprocess mode, it logs an error and limits the
                // logger to ERROR. If it has none, enabling multiprocess mode just logs a warning.
                processCheck:
                {
                    if (FeatureFlags.hasActivitiesInOtherProcesses(context)) {
                        if (options.isMultiprocessModeEnabled()) {
                            ApptimizeLog.logInfoRemote(Apptimize.logTag, strings[8]);
                            if (!guard) {
                                break processCheck;
                            }
                        }
                        ApptimizeLog.logErrorRemote(Apptimize.logTag, strings[10]);
                        Apptimize.environment.getLogger().setLevel(ApptimizeOptions.LogLevel.ERROR);
                        if (!guard) {
                            break processCheck;
                        }
                    }
                    if (options.isMultiprocessModeEnabled()) {
                        ApptimizeLog.logWarningRemote(Apptimize.logTag, strings[2]);
                    }
                }

                MetricStore metricStore = new MetricStore(primaryStore, Apptimize.environment);
                DefaultScheduler attributeStore = new DefaultScheduler(primaryStore, Apptimize.environment);
                SegmentStore syncInfoStore = new SegmentStore(primaryStore, Apptimize.environment);
                EventSyncManager eventSyncManager = new EventSyncManager(primaryStore, attributeStore, syncInfoStore, Apptimize.sessionRegistry, Apptimize.environment, ClockFactory.create(primaryStore, Apptimize.environment, ExecutorHolder.scheduled), new ExecutorRunner(ExecutorHolder.ui));
                // Sync is scheduled here, but eventSyncManager.markReady is called only at the
                // very end, after the rest of the graph is wired.
                eventSyncManager.scheduleSync();

                ConfigLoader configLoader = new ConfigLoader(primaryStore, Apptimize.environment);
                ConfigStore configStore = new ConfigStore(primaryStore, Apptimize.environment, false);
                Reporter reporter = new Reporter(primaryStore, Apptimize.environment);

                ActivityTaskRunner taskRunner = new ActivityTaskRunner();
                ImageLoader imageLoader = new ImageLoader(context, taskRunner, ExecutorHolder.io, Apptimize.storage, Apptimize.environment);
                ViewTracker viewTracker = new ViewTracker(primaryStore, Apptimize.environment, api, taskRunner, ExecutorHolder.io);
                ImageSource imageSource;
                // A stubbed SDK uses a stub image source instead of the image loader, unless guard
                // is set.
                if (Apptimize.isStubbed()) {
                    imageSource = new StubImageSource();
                    if (guard) {
                        imageSource = imageLoader;
                    }
                } else {
                    imageSource = imageLoader;
                }

                BuildInfo buildInfo = new BuildInfo(Apptimize.environment, ApptimizeCore.getBuildName(configurableProperties));
                // SdkConfig and ExperimentManager share the same BuildInfo, built from the build
                // name found in the properties.
                SdkConfig sdkConfig = new SdkConfig(appKey, userId, api, buildInfo, configurableProperties, Apptimize.environment);

                ExperimentManager experimentManager = new ExperimentManager(configStore, eventSyncManager, syncInfoStore, metricStore, attributeStore, reporter, viewTracker, configLoader, Apptimize.pendingRunListener, Apptimize.pendingProcessedListeners, StorageFactory.create(context, Apptimize.environment), appKey, userId, Apptimize.pendingAttributes, Apptimize.pendingDefaultAttributes, primaryStore, secondaryStore, imageSource, sdkConfig, context.getApplicationContext(), Apptimize.environment, buildInfo, options.isExplicitEnablingRequired());

                // The method reference targets the application's
                // registerActivityLifecycleCallbacks. The cast requires getApplicationContext to
                // return an Application, or a ClassCastException ends the run. The same source is
                // given to both the tracker and the experiment manager.
                LifecycleSource lifecycleSource = ((Application) context.getApplicationContext())::registerActivityLifecycleCallbacks;
                ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker(lifecycleSource, Apptimize.environment, new ListenerConfig(null));
                Apptimize.classLoaderRef = new ClassLoaderHolder(lifecycleTracker);
                experimentManager.registerObserver(lifecycleSource);
                // Cleared after being passed to the ExperimentManager constructor above.
                Apptimize.pendingAttributes = null;
                Apptimize.environment.getLogger().setTarget(experimentManager);
                // The state manager receives the debug flag computed above, plus the metadata,
                // etag and startup gate held in Apptimize.
                Apptimize.stateManager = SyncTaskFactory.create(api, experimentManager, configurableProperties, Apptimize.latestMetadata, Apptimize.startupGate, Apptimize.metadataEtag, buildInfo, Apptimize.environment, debug);

                CommandChannel commandChannel;
                // The real-time command channel exists only in debug mode. It connects to
                // eventTrackingHost, is attached to the lifecycle tracker, and sends a tag when
                // other-process activities exist without multiprocess mode. With guard set, it is
                // built but then dropped.
                if (debug) {
                    String deviceName = FeatureFlags.getDeviceName(options, userId);
                    String logMessage = String.format(strings[3], deviceName);
                    ApptimizeLog.logInfoRemote(Apptimize.logTag, logMessage);
                    ApptimizeLog.logDebug(Apptimize.logTag, strings[4] + eventTrackingHost);

                    commandChannel = new CommandChannel(appKey, userId, deviceName, new RealtimeClient(eventTrackingHost, new ChannelCallback(this), Apptimize.environment, context), experimentManager, Apptimize.stateManager, Apptimize.environment, Apptimize.storage.isChannelDisabled());
                    commandChannel.attach(lifecycleTracker);
                    if (FeatureFlags.hasActivitiesInOtherProcesses(context) && !options.isMultiprocessModeEnabled()) {
                        commandChannel.sendTag(strings[7]);
                    }
                    if (guard) {
                        ApptimizeLog.logInfoRemote(Apptimize.logTag, strings[5]);
                        commandChannel = null;
                    }
                } else {
                    ApptimizeLog.logInfoRemote(Apptimize.logTag, strings[5]);
                    commandChannel = null;
                }

                Apptimize.core = new ApptimizeCore(experimentManager, commandChannel, Apptimize.environment, context, appKey, primaryStore, secondaryStore, options, configurableProperties);

                // If Hooks are not initialized, no view manager is created, and a channel, when
                // present, gets a FallbackHandler. Otherwise Apptimize.sdkListener, if set,
                // becomes the channel's handler and an experiment listener. A ViewBindingManager
                // is then created that shares the class loader holder, channel, task runner and
                // image loader.
                installHooks:
                {
                    if (!Hooks.isInitialized()) {
                        Apptimize.viewManager = null;
                        if (commandChannel == null) {
                            break installHooks;
                        }
                        commandChannel.setCommandHandler(new FallbackHandler(commandChannel, context));
                        if (!guard) {
                            break installHooks;
                        }
                    }
                    if (Apptimize.sdkListener != null) {
                        if (commandChannel != null) {
                            commandChannel.setCommandHandler(Apptimize.sdkListener);
                        }
                        experimentManager.addListener(Apptimize.sdkListener);
                    }

                    Apptimize.viewManager = new ViewBindingManager(context.getClassLoader(), Apptimize.classLoaderRef, commandChannel, Apptimize.environment, experimentManager, taskRunner, imageLoader, options.isExplicitEnablingRequired());
                }

                // The channel is started only after its command handler has been chosen above.
                if (commandChannel != null) {
                    commandChannel.start();
                }

                timer.finish();

                // If the startup gate is already ready, onStartupComplete runs here, before the
                // importer is created and before startupGate.complete below.
                if (Apptimize.startupGate.isReady()) {
                    Apptimize.onStartupComplete();
                }

                Apptimize.importer = ImporterFactory.create(context, Apptimize.core);
                // The importer is always created and published, but it is started only when
                // third-party event importing is enabled.
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.importer.start();
                }

                // Final steps, in order: let event sync proceed, record the effective key as a
                // global attribute, then complete the startup gate.
                eventSyncManager.markReady();
                experimentManager.setTypedAttribute(AttributeKind.GLOBAL, strings[1], appKey);
                Apptimize.startupGate.complete(Apptimize.environment);
            }
        } catch (ApptimizeException err) {
            Log.e(Apptimize.logTag, strings[11], err);
        }
    }

    /**
     * Filled by the static initializer; entries serve as log messages and a format, the default
     * host, a channel tag and the global attribute name.
     */
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] values = new String[12];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int step = -1;
        // The outer loop runs once per slot: step -1 fills slot 0, each step k from 0 to 9 fills
        // slot k+1 and advances, and step 10 fills slot 11 and publishes the array.
        decode:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 61;
                                break;
                            case 1:
                                key = 127;
                                break;
                            case 2:
                                key = 6;
                                break;
                            case 3:
                                key = 25;
                                break;
                            default:
                                key = 53;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = values;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = values;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = values;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = values;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = values;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = values;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = values;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = values;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = values;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = values;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            strings = values;
                            break decode;
                        default:
                            target[index] = value;
                            target = values;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

}
