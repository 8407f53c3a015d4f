package com.sysato.kspf04aplus.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Waiting dialog shown while a transfer runs: a spinning progress bar and nothing else. The
 * screens that show it dismiss it in dataOperate or errorOperate.
 */
public class DialogWaiting extends Dialog {

    public DialogWaiting(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
    }
}
