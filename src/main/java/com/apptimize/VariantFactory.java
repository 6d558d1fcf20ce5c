package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the path elements that describe views, screens, activities and objects.
 */
public class VariantFactory {
    static final String KEY_KIND = "kind";
    static final String KEY_CLASS = "class";
    static final String KEY_PARENT = "parent";
    static final String KEY_INDEX = "index";

    /**
     * A view element.
     * @param cls The view class
     * @param kind The element kind
     * @param index The index within the parent, or the adapter position (may be null)
     */
    public static Variant create(final Class<?> cls, final String kind, final Integer index) {
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(VariantFactory.KEY_KIND, kind);
        values.put(VariantFactory.KEY_CLASS, cls.getName());
        if (index != null) {
            values.put(VariantFactory.KEY_INDEX, index);
        }
        return new Variant(values);
    }

    /**
     * A root element (activity or screen).
     * @param kind The element kind
     * @param cls The class of the activity or screen
     * @param parent The class of the owning activity (may be null)
     */
    public static Variant create(final String kind, final Class<?> cls, final Class<?> parent) {
        return VariantFactory.create(kind, cls, parent, null);
    }

    /**
     * A root element with a position (object).
     * @param kind The element kind
     * @param cls The class of the object
     * @param parent The class of the owning activity (may be null)
     * @param position The position of the object (may be null)
     */
    public static Variant create(final String kind, final Class<?> cls, final Class<?> parent, final Integer position) {
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(VariantFactory.KEY_KIND, kind);
        values.put(VariantFactory.KEY_CLASS, cls.getName());
        if (parent != null) {
            values.put(VariantFactory.KEY_PARENT, parent.getName());
        }
        if (position != null) {
            values.put(VariantFactory.KEY_INDEX, position);
        }
        return new Variant(values);
    }
}
