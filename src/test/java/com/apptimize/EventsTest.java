package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Tracking, attributes, upload and config download, with stubs/ApiServer.java standing in for the API server. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private Process server;
    private String base;
    private Application app;

    @Before
    public void startStandIn() throws Exception {
        Apptimize.latestMetadata.set(null);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Path config = Files.createTempFile("config", ".json");
        // one experiment with a code block and a variable, and the upload endpoint
        Files.write(config, ("{type:'group',name:'root',revision:1,endpoints:['" + base + "/upload'],children:[{type:'experiment',"
                + "id:1,name:'exp-a',variantId:11,variants:[{id:11,name:'va',values:{blockA:{type:'codeblock',value:'variantA'},"
                + "color:{type:'string',value:'red'}}}]}]}").getBytes(StandardCharsets.UTF_8));
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "" + port, config.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("listening"));
        DebugFlags.debugLogging = true;
        DebugFlags.hostOverride = base;
        app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "test-app-key", new Properties(), new ApptimizeOptions());
    }

    @After
    public void stopStandIn() {
        DebugFlags.hostOverride = null;
        DebugFlags.debugLogging = false;
        server.destroy();
    }

    private String get(String path) throws IOException {
        try (InputStream in = new URL(base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int rows() {
        DatabaseHelper db = StoreFactory.create(app, StoreKind.PRIMARY, ExecutorHolder.io).read();
        return db.getPendingCount(db.getWritableDatabase());
    }

    /** Waits for the ApiClient's log line naming the url, then returns the error it logged next. */
    private Throwable requestFailure(String url) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ApiClient");
            for (int at = 0; at < logs.size() - 1; at++) {
                if (logs.get(at).msg.contains(url) && logs.get(at + 1).throwable != null) {
                    return logs.get(at + 1).throwable;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request to " + url);
    }

    @Test
    public void trackedEventsAndValuesReachTheMetricStoreButNotTheEventLog() throws Exception {
        ApptimizeCore core = Apptimize.core;
        core.recordEvent("opened");
        core.recordEvent("paid");
        core.recordValue("spent", 2.5);
        core.recordTotal("balance", 7);
        assertThrows(NullPointerException.class, () -> core.logEvent(null, EventType.DEFAULT, new HashMap<String, Object>()));

        JSONObject values = new JSONObject(ConfigStore.readValue(StoreFactory.create(app, StoreKind.PRIMARY, ExecutorHolder.io), "metrics"))
                .getJSONObject("values");
        assertEquals(1, values.getDouble("opened"), 0);
        assertEquals(1, values.getDouble("paid"), 0);
        assertEquals(2.5, values.getDouble("spent"), 0);
        assertEquals(7, values.getDouble("balance"), 0);
        // Stops here: EventSyncManager looks processRequest up by a hidden name (""), so its dispatcher is null
        // and RequestTask drops every request: no row reaches the SQLite event log.
        EventSyncManager log = core.getStore().eventSyncManager;
        assertNull(log.dispatcher);
        Thread.sleep(300);
        assertEquals(0, log.countPendingEvents());
    }

    @Test
    public void attributesAreKeptPerScope() {
        ApptimizeCore core = Apptimize.core;
        core.putScopedValue(AttributeKind.CUSTOM, "plan", "gold");
        core.putScopedValues(AttributeKind.DEFAULT, Collections.<String, Object>singletonMap("country", "NZ"));
        core.putAttribute("age", 30);
        core.clearScope(AttributeKind.CUSTOM);

        assertEquals(Collections.emptyMap(), core.getScopedValues(AttributeKind.CUSTOM));
        assertEquals(Collections.singletonMap("country", "NZ"), core.getScopedValues(AttributeKind.DEFAULT));
    }

    /** Writes two event records the way the event log stores them (its write transaction). */
    private void storeTwoEvents() {
        List<BaseRequest> events = new ArrayList<>();
        for (String name : new String[] {"opened", "paid"}) {
            events.add(EventRequestBuilder.create().setName(name).setKind(EventType.DEFAULT)
                    .setParams(new HashMap<String, Object>()).setSequenceNumber(events.size() + 1).build());
        }
        ResultCallback write = StoreFactory.create(app, StoreKind.PRIMARY, ExecutorHolder.io).read().getCallback();
        write.onExperiments(events);
        write.start();
        write.stop();
    }

    /** Answers the sync's request as ApiClient answers a 200: the handler gets the stand-in's config and its connection. */
    private void answerTheSync() throws Exception {
        HttpURLConnection answer = (HttpURLConnection) new URL(base + "/config").openConnection();
        JSONObject config = new JSONObject(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        new MetadataResponseHandler((SyncTaskFactory) Apptimize.stateManager, new java.util.concurrent.atomic.AtomicBoolean(), base)
                .onSuccess(config, answer);
        ExperimentsTest.idle();
        assertEquals(answer.getHeaderField("ETag"), Apptimize.metadataEtag.get());
    }

    @Test
    public void aDownloadedConfigRunsItsVariantAndGivesItsValue() throws Exception {
        answerTheSync();
        assertEquals("variantA", ExperimentsTest.run(Apptimize.core, "blockA"));
        assertEquals("red", ExperimentsTest.color(Apptimize.core));

        // the refresh that the config brought leaves the event log's worker free for later requests
        EventSyncManager log = Apptimize.core.getStore().eventSyncManager;
        List<String> posted = recordPosts(log);
        log.sendEvents(Collections.<Variant>emptyList());
        assertTrue(awaitPost(posted, "variants"));
    }

    /** Stands in for the event worker's dispatcher (looked up by a hidden name): keeps the name of each request it gets. */
    static List<String> recordPosts(EventSyncManager log) {
        List<String> posted = new java.util.concurrent.CopyOnWriteArrayList<String>();
        log.dispatcher = new SecondaryTimer(null, Collections.<String, java.lang.reflect.Method>emptyMap(), null) {
            @Override
            void post(String name, Object... args) {
                posted.add(((QueryBuilder<?, ?>) args[0]).build().getName());
            }
        };
        return posted;
    }

    static boolean awaitPost(List<String> posted, String name) throws InterruptedException {
        for (int i = 0; i < 100 && !posted.contains(name); i++) {
            Thread.sleep(50);
        }
        return posted.contains(name);
    }

    @Test
    public void uploadIsSentToTheConfigEndpointAndStopsAtTheHiddenRequestMethod() throws Exception {
        storeTwoEvents();
        ExperimentManager manager = Apptimize.core.getStore();
        answerTheSync();
        assertEquals(Arrays.asList(base + "/upload"), manager.getCurrentConfig().getRequest().getEndpoints());

        manager.reporter.uploadNow();
        Throwable failure = requestFailure(base + "/upload");
        assertTrue(failure instanceof ProtocolException);
        // Stops here: the request method is a hidden string (""), so nothing is posted and the rows stay.
        assertEquals("[]", get("/uploads"));
        assertEquals(2, rows());
    }

    @Test
    public void aTwoHundredAnswerDeletesTheUploadedRows() throws Exception {
        storeTwoEvents();
        EventSyncManager log = Apptimize.core.getStore().eventSyncManager;
        List<JSONObject> sent = log.loadStoredEvents();
        assertEquals(2, sent.size());
        HttpURLConnection answer = (HttpURLConnection) new URL(base + "/uploads").openConnection();
        assertEquals(200, answer.getResponseCode());
        assertNotNull(answer.getHeaderField("Date"));

        log.handleUploadResponse(sent, answer);
        List<JSONObject> left = log.loadStoredEvents();
        assertEquals(1, left.size());
        assertEquals("serverTime", left.get(0).getString("type"));
        assertEquals(2, left.get(0).getLong("lastSequence"));
        // the Date header is looked up under a hidden name (""), so the server time stays unknown
        assertEquals(-1, left.get(0).getLong("serverTime"));
    }

    @Test
    public void propertyValuesAreTrimmedAndIntervalsHaveAFloor() throws Exception {
        // every property name is a hidden string, so "" is the one name validateProperties knows
        Properties properties = new Properties();
        properties.setProperty("", " 1000 ");
        ApptimizeCore.validateProperties(properties);
        assertEquals("1000", properties.getProperty(""));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getPollIntervalMs(properties));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getBackoffIntervalMs(properties));
        properties.setProperty("", "soon");
        assertThrows(ApptimizeException.class, () -> ApptimizeCore.getPollIntervalMs(properties));
        assertNull(ApptimizeCore.getPollIntervalMs(new Properties()));
    }

    @Test
    public void configDownloadAsksTheOverrideHost() throws Exception {
        Throwable failure = requestFailure(base + "/v1/config/test-app-key");
        // Stops here: the request method is a hidden string (""), so the stand-in is never reached.
        assertTrue(failure instanceof ProtocolException);
        assertNull(Apptimize.latestMetadata.get());
    }
}
