/*
 * Runs ExampleActivity once under Robolectric with no assertions, so the test fails only if
 * building the activity throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the example screen under Robolectric, the Android host here, declared in the app's own process. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers an ActivityInfo for ExampleActivity with the package manager's shadow before
        // the activity is built, using the application's own package and process name.
        ActivityInfo info = new ActivityInfo();
        info.name = ExampleActivity.class.getName();
        info.packageName = app.getPackageName();
        info.processName = app.getApplicationInfo().processName;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        // setup() moves the activity through its creation lifecycle, which runs onCreate and so
        // the whole example.
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
