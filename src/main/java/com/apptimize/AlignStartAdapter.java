/*
 * Reads and writes the Gravity.START bits of a TextView's gravity: getValue masks the current
 * gravity, so gravity with none of those bits gives 0, and setValue hands the bits to
 * setGravityBits.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

// The START gravity bits of a TextView.
class AlignStartAdapter extends TextGravityAdapter {

    AlignStartAdapter(AccessTag tag) {
    }

    @Override
    public Integer getValue(TextView view) {
        return view.getGravity() & Gravity.START;
    }

    @Override
    public void setValue(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.START);
    }
}
