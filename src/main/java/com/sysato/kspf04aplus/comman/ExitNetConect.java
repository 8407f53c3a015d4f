package com.sysato.kspf04aplus.comman;

public class ExitNetConect {

    private static ExitNetConect exitNetConect;

    /**
     * Creates the shared instance on first call and returns it afterwards.
     */
    public static ExitNetConect getInstance()
    {
        if(exitNetConect==null)
        {
            exitNetConect=new ExitNetConect();
        }
        return exitNetConect;
    }
}
