package com.sysato.kspf04aplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sysato.kspf04aplus.comman.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Reads and writes one preference file. Objects are kept as Base64 text of their serialized form.
 */
public class SharePreferenceUtil {

    private SharedPreferences sp = null;

    public SharePreferenceUtil(Context context, String file) {
        sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public boolean getSavePassword() {
        return sp.getBoolean(Constants.SAVE_PASSWORD, false);
    }

    public void setSavePassword(boolean save) {
        sp.edit().putBoolean(Constants.SAVE_PASSWORD, save).commit();
    }

    /**
     * Nothing writes this key, so the default 1 applies and WelcomActivity opens the guide.
     */
    public int getStartStatus() {
        return sp.getInt(Constants.START_STATUS, 1);
    }

    /**
     * Serializes the object and stores it as Base64 text under key; a failure is printed and
     * nothing is stored.
     */
    public void putObject(String key, Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
            putString(key, Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list stored by putObject under sp_pump_name, else the factory names Pump1 to
     * Pump4.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getPumpNames() {
        String str = sp.getString(Constants.SP_PUMP_NAME, null);
        if (str != null) {
            try {
                ObjectInputStream ois = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
                ArrayList<String> names = (ArrayList<String>) ois.readObject();
                ois.close();
                return names;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList<String> names = new ArrayList<String>();
        names.add("Pump1");
        names.add("Pump2");
        names.add("Pump3");
        names.add("Pump4");
        return names;
    }
}
