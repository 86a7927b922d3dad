/*
 * An edit text that rejects emoji-like input, shows a tap-to-clear icon at its right edge while it
 * is focused and has text, and reports keyboard events. Focus changes and text edits both call
 * updateClearDrawable, and onTouchEvent clears the text when a touch lands in the icon's strip. A
 * Back release posts KeyboardDismissed and gaining focus posts KeyboardShowing, both to the
 * default EventBus.
 */
package com.peldaria.qummute.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;

import org.greenrobot.eventbus.EventBus;

public class BaseEditText extends AppCompatEditText {

    /**
     * Bounds are set once in init because setCompoundDrawables draws a drawable at its own bounds
     * rather than measuring it.
     */
    private Drawable mClearDrawable;
    /**
     * Gates both showing the icon and the clear-on-touch check.
     */
    private boolean mShowClearButton = true;

    public BaseEditText(Context context) {
        super(context);
        init(context);
    }

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // setMaxLength replaces this array, so it repeats the emoji filter to keep it.
        setFilters(new InputFilter[] { new EmojiExcludeFilter() });
        mClearDrawable = ContextCompat.getDrawable(context, R.drawable.icon_cancel_circle);
        if (mClearDrawable != null) {
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
                    mClearDrawable.getIntrinsicHeight());
        }
        setHintTextColor(context.getColor(R.color.textHint));
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method consumes Back, so listeners hear that the keyboard is
        // closing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            EventBus.getDefault().post(new KeyboardDismissed());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            EventBus.getDefault().post(new KeyboardShowing());
        }
        updateClearDrawable();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        if (mShowClearButton) {
            if (isFocused() && getText() != null && getText().length() > 0) {
                int clearTouchXPosition = (int) event.getX();
                // The touch strip is as wide as the icon: with a width of 400 and a 48-pixel icon,
                // x from 352 onward clears. The check runs on every touch action, so the press
                // itself usually does the clearing.
                if (clearTouchXPosition >= getWidth() - mClearDrawable.getBounds().width()) {
                    setText("");
                    // Turning the event into a cancel keeps the super class from handling this
                    // touch as an ordinary tap on the text.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registered only after XML inflation; it refreshes the icon after every edit, including
        // setText("") from the clear strip.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                updateClearDrawable();
            }
        });
    }

    public void setMaxLength(int count) {
        // The emoji filter runs first, so a rejected insert never counts toward the length limit.
        setFilters(new InputFilter[] { new EmojiExcludeFilter(), new InputFilter.LengthFilter(count) });
    }

    private void updateClearDrawable() {
        // Any other state removes all four compound drawables.
        if (isFocused() && getText() != null && getText().length() > 0 && mShowClearButton) {
            setCompoundDrawables(null, null, mClearDrawable, null);
        }
        else {
            setCompoundDrawables(null, null, null, null);
        }
    }

    public void disableClearButton() {
        // Does not redraw; the icon goes away on the next focus change or edit.
        mShowClearButton = false;
    }

    /**
     * Empty marker events; EventBus subscribers match them by class.
     */
    public static class KeyboardDismissed {}
    public static class KeyboardShowing {}

    private static class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // One surrogate or other-symbol character anywhere in the inserted range rejects the
            // whole insert by returning an empty string, while null keeps the source as typed.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL ) {
                    return "";
                }
            }
            return null;
        }
    }
}
