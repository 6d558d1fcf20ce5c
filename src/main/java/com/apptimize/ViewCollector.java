/*
 * Wraps a ViewGroup accepted by ViewUtils.isCollectable and, on demand, builds wrappers for its
 * children through the registry. The group is held only weakly, so once it is collected the
 * wrapper returns an empty list. Children the registry marks unsupported get their position from a
 * one-argument method on the parent, called by reflection, and the registry turns each one into a
 * pager wrapper with that position. When ViewWrapperRegistry.reentrant is set, only the first
 * child is handled. The reflected Method is cached per instance after the first successful lookup.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of {@link ViewNode} that is used for view collection nodes.
 */
public class ViewCollector extends ViewNode {

    private static final String TAG = ViewCollector.class.getSimpleName();

    private final WeakReference<ViewGroup> viewRef;
    private final ViewWrapperRegistry registry;

    public ViewCollector(ViewGroup v, ViewSource binding, Integer pagerPosition, ViewWrapperRegistry registry) {
        super(v, binding, pagerPosition, registry);
        // This check runs after the superclass constructor, so a rejected group has already been
        // passed to super.
        if (!ViewUtils.isCollectable(v)) {
            throw new IllegalArgumentException(strings[0]);
        }
        viewRef = new WeakReference<>(v);
        this.registry = registry;
    }

    @Override
    protected List<ViewWrapper> collectChildren() {
        // The flag is read once, so the whole pass uses one value even if the flag changes
        // meanwhile.
        boolean reentrant = ViewWrapperRegistry.reentrant;
        List<ViewWrapper> snapshot = new ArrayList<>();

        ViewGroup parent = viewRef.get();
        if (parent == null) {
            return snapshot;
        }

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // A reflection failure is logged and skips only this child; the loop goes on to the
            // next one.
            if (registry.isUnsupportedView(child) || reentrant) {
                try {
                    // the position accessor is looked up once, with a second method name as fallback
                    if (indexMethod == null) {
                        try {
                            // The lookup uses the parent's runtime class. If both names are
                            // missing, the exception is caught below and indexMethod stays null,
                            // so the next child retries the lookup.
                            indexMethod = parent.getClass().getMethod(strings[1], View.class);
                        } catch (NoSuchMethodException e) {
                            indexMethod = parent.getClass().getMethod(strings[4], View.class);
                        }
                    }
                    int pos = (int) indexMethod.invoke(parent, child);
                    snapshot.add(registry.createPagerWrapper(child, this, pos));
                } catch (NoSuchMethodException e) {
                    ApptimizeLog.logWarningRemote(TAG, strings[5]);
                } catch (IllegalAccessException e) {
                    ApptimizeLog.logErrorRemote(TAG, strings[3], e);
                } catch (InvocationTargetException e) {
                    ApptimizeLog.logErrorRemote(TAG, strings[2], e);
                }
            }
            // In reentrant mode the loop ends after child 0, whatever happened to it.
            if (reentrant) break;
        }
        return snapshot;
    }

    private Method indexMethod = null;

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "",
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        strings = decoded;
    }

    /**
     * XORs each character with the key for its position modulo 5, so index 7 uses the case-2 key,
     * 47. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int xorValue;
            switch (index % 5) {
                case 0:
                    xorValue = 12;
                    break;
                case 1:
                    xorValue = 32;
                    break;
                case 2:
                    xorValue = 47;
                    break;
                case 3:
                    xorValue = 106;
                    break;
                default:
                    xorValue = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ xorValue);
            index++;
        }
        return new String(chars).intern();
    }
}
