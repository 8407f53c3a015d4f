/*
 * Handler subclass whose constructors only pass their arguments on to Handler; Communication and
 * ReadThread post through it.
 */
package com.sysato.kspf04aplus.comman;

import android.os.Handler;
import android.os.Looper;

public class MyHandler extends Handler {
    public MyHandler(){}
    public MyHandler(Callback callback){
        super(callback);
    }

    public MyHandler(Looper looper){
        super(looper);
    }

    public MyHandler(Looper looper,Callback callback){
        super(looper,callback);
    }
}
