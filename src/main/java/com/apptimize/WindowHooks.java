/*
 * Installs reflection-based hooks on PopupWindow and Dialog methods as soon as it is constructed,
 * handing each hook this instance, which also keeps the listeners registered through addListener.
 * Method names are looked up from the strings table. A lookup failure is reported to the
 * environment's error reporter and logged, so construction still finishes.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class WindowHooks {
    /**
     * A plain list with no duplicate check, so adding the same listener twice stores it twice.
     */
    List<WindowListener> listeners = new ArrayList<WindowListener>();

    public void addListener(WindowListener listener) {
        listeners.add(listener);
    }

    /**
     * The hooked method names and failure log messages, decoded once when the class loads.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    static final String tag = WindowHooks.class.getSimpleName();
    private ClientEnvironment environment;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public WindowHooks(ActivityTaskRunner taskRunner, ClientEnvironment environment) {
        // Assigned before the hooks are installed because their failure path calls
        // environment.getErrorReporter().
        this.environment = environment;

        hookPopups();
        hookDialogs();
    }

    /**
     * Looks up a PopupWindow method taking WindowManager.LayoutParams and a no-argument one;
     * getDeclaredMethod finds only methods declared on PopupWindow itself. If the first lookup
     * throws, the second hook is not installed.
     */
    private void hookPopups() {
        try {
            Hooks.hookIfAbsent(PopupWindow.class.getDeclaredMethod(
                                       strings[3],
                                       WindowManager.LayoutParams.class),
                               new PopupUpdateHook(this));
            Hooks.hookIfAbsent(PopupWindow.class.getDeclaredMethod(
                                       strings[4]),
                               new PopupDismissHook(this));
        } catch (NoSuchMethodException e) {
            environment.getErrorReporter().report(DiagnosticCode.ERROR, e);
            ApptimizeLog.logErrorThrowable(tag, strings[5], e);
        }
    }

    /**
     * Hooks two no-argument Dialog methods the same way; a missing method is reported as
     * DiagnosticCode.ERROR and logged, and the error is not rethrown.
     */
    private void hookDialogs() {
        try {
            Hooks.hookIfAbsent(Dialog.class.getDeclaredMethod(
                                       strings[1]),
                               new DialogShowHook(this));
            Hooks.hookIfAbsent(Dialog.class.getDeclaredMethod(
                                       strings[0]),
                               new DialogDismissHook(this));
        } catch (NoSuchMethodException e) {
            environment.getErrorReporter().report(DiagnosticCode.ERROR, e);
            ApptimizeLog.logErrorThrowable(tag, strings[2], e);
        }
    }
}
