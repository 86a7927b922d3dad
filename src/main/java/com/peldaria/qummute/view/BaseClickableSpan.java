package com.peldaria.qummute.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in the text's link colour without an underline. Subclasses do the work in onClick and
 * call super first, which stops the tap from also reaching the view under the text.
 */
public abstract class BaseClickableSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {
        widget.cancelPendingInputEvents();
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
    }
}
