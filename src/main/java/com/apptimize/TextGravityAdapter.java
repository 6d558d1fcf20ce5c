package com.apptimize;

import android.widget.TextView;

public abstract class TextGravityAdapter implements Converter<Integer, TextView> {

    public static final TextGravityAdapter ALIGN_START = new AlignStartAdapter(null);
    public static final TextGravityAdapter ALIGN_END = new AlignEndAdapter(null);

    // Replaces only the gravity bits selected by the mask, keeping the others.
    static void setGravityBits(TextView view, int newBits, int bitsToReplace) {
        int old = view.getGravity();
        int cleared = old & ~bitsToReplace;
        int bitsToAdd = newBits & bitsToReplace;
        view.setGravity(cleared | bitsToAdd);
    }
}
