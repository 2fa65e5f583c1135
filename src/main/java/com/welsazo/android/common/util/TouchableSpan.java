/*
 * A clickable text span that is drawn without an underline and gets a light grey background while
 * setPressed(true) is in effect.
 */
package com.welsazo.android.common.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span that ClickableSpanTextView highlights while it is pressed.
 */
public abstract class TouchableSpan extends ClickableSpan {
    private boolean pressed = false;

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        // A background colour of 0 is fully transparent, so text shows no highlight once it is
        // released.
        ds.bgColor = pressed ? 0xFFDDDDDD : 0;
    }
}
