package com.iot.tn.app.wheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picker that wheel_date_time_layout inflates for each date and time field.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
