/*
 * Runs setup under Robolectric and checks that the core and its store parts exist and that no test
 * information is present yet.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeSetupTest {

    @Test
    public void setupStartsTheCoreAndRefusesAnUnknownProperty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "test-app-key", new Properties(), new ApptimizeOptions());

        ApptimizeCore core = Apptimize.core;
        assertNotNull(core);
        ExperimentManager manager = core.getStore();
        assertNotNull(manager);
        assertNotNull(manager.eventSyncManager);
        assertNotNull(manager.reporter);
        assertEquals(Collections.emptyMap(), core.getTestInfos());

        Properties unknown = new Properties();
        unknown.setProperty("no_such_property", "1");
        // The second setup call adds an unknown property name and is expected to throw
        // ApptimizeException.
        assertThrows(ApptimizeException.class,
                () -> Apptimize.setup(app, "test-app-key", unknown, new ApptimizeOptions()));
        // The failed call must leave the first core instance in place rather than replacing or
        // clearing it.
        assertSame(core, Apptimize.core);
    }
}
