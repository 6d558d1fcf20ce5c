/*
 * Shows the SDK in use from an Activity's onCreate: it starts the SDK, runs a two-method
 * code-block test, reads a string variable, records an event and a numeric value, then flushes and
 * prints every row of the local event table. Every line of output goes to standard out through
 * print. If setup throws, onCreate prints the message and returns, so none of the later steps that
 * use Apptimize.core run.
 */
package example;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeException;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.DebugFlags;

import java.io.File;
import java.util.Properties;

/** An app screen that starts the SDK, runs a code-block test, reads a variable and tracks an event and a value. */
public class ExampleActivity extends Activity {
    /**
     * Static, so it is built once, when the class loads; the arguments are the name, the type
     * string, no enum type and the default "hello".
     */
    static final ApptimizeVar<String> GREETING = new ApptimizeVar<String>("greeting", "string", null, "hello");

    /** The code block under test: the SDK runs one of its methods. */
    public static class ButtonColorTest extends ApptimizeTest {
        /**
         * Starts as "none", so the printout shows when neither baseline nor variation1 was called.
         */
        String ran = "none";

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variation1() {
            ran = "variation1";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System.getProperty returns null when "example.dashboard" is not set, so hostOverride is
        // then set to null.
        DebugFlags.hostOverride = System.getProperty("example.dashboard");
        try {
            Apptimize.setup(this, "example-app-key", new Properties(), new ApptimizeOptions());
        } catch (ApptimizeException e) {
            print("setup refused: " + e.getMessage());
            return;
        }
        ButtonColorTest test = new ButtonColorTest();
        // test.ran is read on the next line, so the printout shows only a method that was called
        // before runNamedTest returned.
        Apptimize.core.runNamedTest("button-color", test);
        print("code-block test ran: " + test.ran);
        print("variable greeting = " + Apptimize.core.getVariable(GREETING));

        Apptimize.core.recordEvent("example-event");
        Apptimize.track("example-value", 2.5);
        // flushPending is called after both records and before printEventLog reads the table.
        Apptimize.core.flushPending();
        printEventLog();
    }

    private void printEventLog() {
        File file = getDatabasePath("apptimize.db");
        // The file is opened read-only, and openDatabase throws if the file cannot be opened.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Rows come back in seq order; column 0 is seq and column 1 is payload, which is what
        // getLong(0) and getString(1) below read.
        Cursor rows = db.rawQuery("SELECT seq, payload FROM events ORDER BY seq", null);
        print("event log rows: " + rows.getCount());
        while (rows.moveToNext()) {
            print("  row " + rows.getLong(0) + ": " + rows.getString(1));
        }
        rows.close();
        db.close();
    }

    static void print(String line) {
        System.out.println("EXAMPLE: " + line);
    }
}
