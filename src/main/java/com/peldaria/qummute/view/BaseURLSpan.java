package com.peldaria.qummute.view;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A web link that opens its URL in the browser, drawn in the link colour without an underline.
 */
public class BaseURLSpan extends URLSpan {

    public BaseURLSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
    }
}
