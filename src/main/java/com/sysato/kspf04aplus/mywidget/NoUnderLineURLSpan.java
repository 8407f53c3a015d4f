package com.sysato.kspf04aplus.mywidget;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Link span that opens its URL like URLSpan but is drawn without the underline.
 */
public class NoUnderLineURLSpan extends URLSpan {

    public NoUnderLineURLSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
