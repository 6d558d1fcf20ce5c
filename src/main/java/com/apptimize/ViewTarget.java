/*
 * View node for one view at an optional index among its parent's children, described as a variant
 * made from the view's class, a fixed key and that index. The index takes the place of the
 * position argument, which is passed to the parent constructor as null. updateState runs after
 * construction and again after each index change.
 */
package com.apptimize;

import android.view.View;

public class ViewTarget extends ViewNode {
    private static final String viewKey;
    /**
     * Nullable, like the Integer it is set from, and passed unchanged to VariantFactory.
     */
    private Integer index;

    static {
        // The string constant is XOR-masked with a repeating five-value key
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interned once at class load, so every ViewTarget description shares this key instance.
        viewKey = new String(chars).intern();
    }

    public ViewTarget(View view, ViewSource parent, Integer index, ViewWrapperRegistry scanner) {
        super(view, parent, null, scanner);
        this.index = index;
        updateState();
    }

    public void setIndex(Integer index) {
        this.index = index;
        updateState();
    }

    @Override
    protected Variant describeView(View v) {
        // Reads the current index, so a description made after setIndex reflects the new value.
        return VariantFactory.create(v.getClass(), viewKey, index);
    }
}
