/*
 * Wraps an AdapterView as a scannable view node and holds the adapter only weakly, so a wrapper
 * never keeps a discarded list alive. Its children come from the adapter's on-screen child views
 * that the registry reports as unsupported. Each of those is wrapped through the registry's pager
 * wrapper together with that child's adapter position. Its action list holds one fixed action when
 * the view is clickable and is empty otherwise.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewTarget extends ViewNode {
    private static final String clickableTag;
    private final WeakReference<AdapterView> adapterRef;
    private final ViewWrapperRegistry scanner;

    static {
        // The string constant is XOR-masked with a repeating five-value key
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interned once at class load, so every clickable view reports the same string instance.
        clickableTag = new String(chars).intern();
    }

    public AdapterViewTarget(AdapterView v, ViewSource target, Integer position, ViewWrapperRegistry scanner) {
        super(v, target, position, scanner);
        this.adapterRef = new WeakReference<AdapterView>(v);
        this.scanner = scanner;
    }

    @Override
    protected List<ViewWrapper> collectChildren() {
        boolean reentrant = ViewWrapperRegistry.reentrant;
        List<ViewWrapper> children = new ArrayList<ViewWrapper>();
        AdapterView adapter = adapterRef.get();
        // The adapter may have been collected since this wrapper was made; an empty list is
        // returned then, rather than a failure.
        if (adapter == null) {
            return children;
        }

        for (int i = 0, l = adapter.getChildCount(); i < l; ++i) {
            if (scanner.isUnsupportedView(adapter.getChildAt(i)) || reentrant) {
                View suspect = adapter.getChildAt(i);
                // getPositionForView maps the on-screen child back to its data position in the
                // adapter, which differs from the child index i once the list has scrolled.
                int position = adapter.getPositionForView(suspect);
                children.add(scanner.createPagerWrapper(suspect, this, position));
                if (reentrant) {
                    break;
                }
            }
        }

        return children;
    }

    @Override
    protected JSONArray getActions(View view) {
        JSONArray array = new JSONArray();
        // A view that is not clickable yields an empty array rather than null, so callers can
        // always iterate the result.
        if (view.isClickable()) {
            array.put(clickableTag);
        }
        return array;
    }
}
