/*
 * Robolectric tests that start the SDK before each test through LoggingTest.start, then check
 * state kept on the device after that start. They cover values in SettingsStore as a second
 * instance reads them back, the debug-build answer and the live channel, pairing tokens refused
 * before any request, removal of the crash report file, Codec's gzip and checksum helpers, and
 * custom attributes in the experiment manager. Several tests read the static environment and core
 * that the start fills in, so setUp must run first.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, device and build checks, the crash report, Codec and the attribute store after the start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LoggingTest.start marks the app debuggable, clears the cached debug answer, points the
        // host override at a free local port and runs setup, so the static environment and core
        // exist before each test.
        LoggingTest.start(app);
    }

    /**
     * Builds a separate SettingsStore through its declared constructor, which takes the shared
     * ClientEnvironment, instead of getInstance, so the test can check what another instance sees.
     */
    private static SettingsStore newSettingsStore() throws Exception {
        Constructor<SettingsStore> make = SettingsStore.class.getDeclaredConstructor(ClientEnvironment.class);
        // setAccessible lets newInstance call the constructor even if it is not public.
        make.setAccessible(true);
        return make.newInstance(Apptimize.environment);
    }

    @Test
    public void settingsWrittenAreReadBackByANewInstanceButNotUnderTheHiddenLockFile() throws Exception {
        SettingsStore.getInstance().putString(app, "s", "text");
        SettingsStore.getInstance().putLong(app, "l", 42L);
        SettingsStore.getInstance().putBoolean(app, "b", true);

        // Before initStore is called on it, the new instance reads back all three values written
        // through the shared instance.
        SettingsStore fresh = newSettingsStore();
        assertEquals("text", fresh.getString(app, "s", null));
        assertEquals(42L, fresh.getLong(app, "l", 0L));
        assertTrue(fresh.getBoolean(app, "b", false));

        // the lock file's name is hidden (""): the lock lands on the files directory, fails, and the edit is skipped
        fresh.initStore(app);
        fresh.putString(app, "locked", "never");
        // Reading through the shared instance shows that the skipped edit left no value under
        // locked.
        assertEquals(null, SettingsStore.getInstance().getString(app, "locked", null));
        // a read that cannot take the lock gives the caller's default
        assertFalse(fresh.getBoolean(app, "b", false));
        assertEquals(7L, fresh.getLong(app, "l", 7L));
        assertEquals("default", fresh.getString(app, "s", "default"));
    }

    @Test
    public void testApplicationIsADebugBuildAndTheStartOpensTheLiveChannel() {
        // The answer comes from the FLAG_DEBUGGABLE bit that LoggingTest.start sets, read fresh
        // because start also cleared the cached answer.
        assertTrue(FeatureFlags.isDebugBuild(app, Apptimize.environment));
        // Only the channel object's existence is checked; the start ran with no active network and
        // a host override pointing at an unused port.
        assertNotNull(Apptimize.core.getChannel());
    }

    @Test
    public void pairingTokenThatIsShortOrDoesNotMatchTheKeyIsRefusedWithoutARequest() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // The anonymous client counts each openConnection call and returns null, so any request
        // attempt would show up as a nonzero count.
        ApiClient api = new ApiClient(null, null, null, "key", Apptimize.environment, null) {
            @Override
            public HttpURLConnection openConnection(URL url) {
                requests.incrementAndGet();
                return null;
            }
        };
        KeyRecord shortToken = new KeyRecord();
        shortToken.exchangeToken = "abc123";
        // abc123 matches the tail of the key, so only its six-character length is left to refuse
        // it.
        assertFalse(FeatureFlags.verifyKey(app, "app-key-abc123", shortToken, api, Apptimize.environment));

        KeyRecord otherToken = new KeyRecord();
        otherToken.exchangeToken = "0123456789abcdef";
        // A sixteen-character token that does not occur in the key is refused as well.
        assertFalse(FeatureFlags.verifyKey(app, "app-key-ffffffffffff", otherToken, api, Apptimize.environment));
        // Neither refusal opened a connection.
        assertEquals(0, requests.get());
    }

    @Test
    public void clearCrashReportRemovesTheFile() throws Exception {
        File report = FileLocator.getCrashReportFile(app);
        // createNewFile returns false when the file already exists, so either outcome leaves a
        // report file for the clear to remove.
        assertTrue(report.createNewFile() || report.exists());

        Apptimize.clearCrashReport(app);

        assertFalse(report.exists());
        // The crash report holder still holds a value after the file is deleted.
        assertNotNull(Apptimize.crashReport.get());
    }

    @Test
    public void gzipBytesComeBackThroughCodecButItsHiddenCharsetStopsTheStringCalls() throws Exception {
        // Zero and 0xff bytes check that readAll returns raw bytes that no character decoding has
        // altered.
        byte[] original = {0, 1, 2, (byte) 0xff, 'a', 'b'};
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(original);
        }
        // readAll drains the gzip stream to its end, and the result must match the input byte for
        // byte.
        assertArrayEquals(original, Codec.readAll(new GZIPInputStream(new ByteArrayInputStream(packed.toByteArray()))));

        // Both string calls throw UnsupportedEncodingException even though the byte path above
        // works.
        assertThrows(UnsupportedEncodingException.class, () -> Codec.compress("body"));
        assertThrows(UnsupportedEncodingException.class, () -> Codec.decompress(packed.toByteArray()));
    }

    @Test
    public void checksumOfAMapDoesNotDependOnOrder() {
        Map<String, Object> one = new LinkedHashMap<String, Object>();
        one.put("a", 1.0);
        one.put("b", "x");
        Map<String, Object> two = new LinkedHashMap<String, Object>();
        two.put("b", "x");
        two.put("a", 1L);
        // The maps differ in insertion order and hold 1.0 against 1L for a, yet give the same
        // checksum.
        assertEquals(Codec.checksum(one), Codec.checksum(two));
        two.put("a", 2L);
        // Changing a to 2 must change the checksum.
        assertFalse(Codec.checksum(one) == Codec.checksum(two));
    }

    @Test
    public void attributesSetThroughTheManagerAreReadBackAndClearedInThisProcess() {
        ExperimentManager manager = Apptimize.core.getStore();
        manager.setAttribute("plan", "gold");
        assertEquals("gold", manager.getAttributes().get("plan"));

        manager.clearAttributes(AttributeKind.CUSTOM);
        // The check passes whether clearing leaves the attribute map null or only without the plan
        // key.
        assertFalse(manager.getAttributes() != null && manager.getAttributes().containsKey("plan"));
    }
}
