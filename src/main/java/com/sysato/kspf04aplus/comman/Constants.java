/*
 * Holds the preferences file name and key strings shared across the app, plus the default address
 * and port and a version string; MyApplication reads the network keys and defaults at startup.
 */
package com.sysato.kspf04aplus.comman;

public class Constants {

    public static final String ACTION_WORK_REBOOT="com.sysato.kspf04aplus.activity.WorkActivity";
    public static final String SP_NAME="ksp_f04a_plus";
    public static final String SP_PASSWORD="sp_password";
    public static final String SP_PUMP_NAME="sp_pump_name";
    public static final String SP_CHEMICAL_PUMP4="sp_chemical_pump4";
    public static final String SP_CHEMICAL_PUMP5="sp_chemical_pump5";
    public static final String SP_NET_IP="sp_net_ip";
    public static final String SP_NET_PROT="sp_net_port";
    public static final String SP_TEMPERATURE_DISMODE="sp_temperature_dismode";

    public static final String SP_FIRMWARE_VERSION="sp_frmware_version";
    public static final String SP_FIRMWARE_APP_VERSION="sp_firmware_app_version";
    public static final String NAME="name";
    public static final String SAVE_PASSWORD="save_password";//是否保存了登录密码
    public static final String START_STATUS="start_status";

    /**
     * Default port and IP that MyApplication.onCreate passes to Communication when the preferences
     * hold no stored SP_NET_PROT or SP_NET_IP value.
     */
    public static final int SP_NET_PROT_VALUE=8899;
    public static final String SP_NET_IP_VALUE="10.10.100.254";
    public static final String APP_VERSION="1.1.6";
    // UDP port on which SmartLinkActivity waits for the Wi-Fi module's announcement.
    public static final int SMART_LINK_PORT=48899;
}
