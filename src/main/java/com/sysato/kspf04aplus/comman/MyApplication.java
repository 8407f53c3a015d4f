/*
 * At process start, keeps the application object and a preferences helper in static fields, hands
 * the ModbusCommand singleton to the Communication singleton, sets the stored IP and port (or the
 * defaults from Constants), and starts the first connect attempt on a new thread. The static
 * getters return null until onCreate has run. Also holds a status-bar height helper and a Button
 * reference for other code to share.
 */
package com.sysato.kspf04aplus.comman;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

public class MyApplication extends Application {

    private static MyApplication instance = null;
    private static SharePreferenceUtil spUtil = null;
    private ModbusCommand command = null;

    private static final String TAG = "WorkActivity";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        spUtil = new SharePreferenceUtil(this, Constants.SP_NAME);
        Communication comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
        // Gives the command to Communication and, through it, to its reader and writer before any
        // connection exists, so replies have somewhere to be decoded.
        comm.setModbusCommand(command);
        comm.setIpPort(spUtil.getString(Constants.SP_NET_IP, Constants.SP_NET_IP_VALUE),
                spUtil.getInt(Constants.SP_NET_PROT, Constants.SP_NET_PROT_VALUE));
        // With startStop true, Communication.run only connects and skips stopConnect.
        comm.startStop = true;
        // The connect can block for up to its 3000 ms timeout, so it runs off the main thread.
        new Thread(comm).start();
        Log.i(TAG, "myapplication onCreate");
    }

    public static MyApplication getContext()
    {
        return instance;
    }

    public static SharePreferenceUtil getSharePreferenceUtil()
    {
        return spUtil;
    }

    /**
     * 获取手机状态栏高度
     */
    public static int getStatusBarHeight(Context activity) {
        // Stays 0 when any step of the reflection below throws, and 0 is what callers then get.
        int statusHeight = 0;
        try {
            Class<?> localClass = Class.forName("com.android.internal.R$dimen");
            Object localObject = localClass.newInstance();
            // The field holds a resource id, which is read from the internal dimen class and
            // parsed through its string form.
            int statusBarHeightId = Integer.parseInt(localClass.getField("status_bar_height").get(localObject).toString());
            statusHeight = activity.getResources().getDimensionPixelSize(statusBarHeightId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * Null until setAutoCustomButton is called.
     */
    private Button btnAutoCustom = null;
    public void setAutoCustomButton(Button buton) {
        btnAutoCustom = buton;
    }

    public Button getBtnAutoCustom() {
        return btnAutoCustom;
    }
}
