package com.peldaria.qummute.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text that acts as a button: clickable and focusable, such as a form value that opens its
 * editor when tapped.
 */
public class BaseTextViewButton extends AppCompatTextView {

    public BaseTextViewButton(Context context) {
        super(context);
        init();
    }

    public BaseTextViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseTextViewButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
    }
}
