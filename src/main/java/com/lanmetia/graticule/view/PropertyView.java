package com.lanmetia.graticule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A row: the label from the layout, then the value. */
public class PropertyView extends TextView {

    private final CharSequence label;

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
    }

    public void setValue(String value) {
        setText(label + ": " + value);
    }
}
