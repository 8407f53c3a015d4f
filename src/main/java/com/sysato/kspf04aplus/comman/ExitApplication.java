package com.sysato.kspf04aplus.comman;

import android.app.Activity;

import com.sysato.kspf04aplus.communication.Communication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so that exitApp can finish them all, and ends the connection on exit.
 */
public class ExitApplication {

    private static ExitApplication instance;
    private List<Activity> activityList = new ArrayList<Activity>();

    /**
     * Creates the shared instance on first call and returns it afterwards.
     */
    public static ExitApplication getInstance()
    {
        if(instance==null)
        {
            instance=new ExitApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity)
    {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity)
    {
        activityList.remove(activity);
    }

    /**
     * Finishes every registered activity and forgets them.
     */
    public void exitApp()
    {
        for(Activity activity : activityList)
        {
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * Closes the socket and stops the read and write threads.
     */
    public void exitCommunication()
    {
        Communication.getInstance().stopConnect();
    }
}
