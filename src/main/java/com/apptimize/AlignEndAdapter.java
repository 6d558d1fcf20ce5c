/*
 * Reads and writes the Gravity.END bits of a TextView's gravity: getValue masks the current
 * gravity, so gravity with none of those bits gives 0, and setValue hands the bits to
 * setGravityBits.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

// The END gravity bits of a TextView.
class AlignEndAdapter extends TextGravityAdapter {

    AlignEndAdapter(AccessTag tag) {
    }

    @Override
    public Integer getValue(TextView view) {
        return view.getGravity() & Gravity.END;
    }

    @Override
    public void setValue(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.END);
    }
}
