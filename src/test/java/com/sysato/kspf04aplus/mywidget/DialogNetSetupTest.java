/*
 * Checks the network setup dialog opened from the login screen's menu. Typed IP and port are used
 * by a reconnect and stored in the shared preferences on confirm. An empty field keeps the dialog
 * open and the old values. The first test starts a second controller on a free port and shows the
 * switch took effect by logging in against it.
 */
package com.sysato.kspf04aplus.mywidget;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.activity.LoginActivity;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import controller.ControllerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DialogNetSetupTest extends AppTestBase {

    private LoginActivity login;

    /**
     * Waits for the connection before building LoginActivity, then selects the item through the
     * toolbar; the newest dialog is the one it opened.
     */
    private Dialog openFromLoginMenu() {
        waitConnected();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) login.findViewById(R.id.title_work);
        login.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_login_net_setup));
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, String ip, String port) {
        ((EditText) dialog.findViewById(R.id.et_net_ip_setup)).setText(ip);
        ((EditText) dialog.findViewById(R.id.et_net_port_setup)).setText(port);
    }

    @Test
    public void reconnectUsesTypedValuesAndSaveStoresThem() throws Exception {
        // A second controller with password "123456"; the first one holds none.
        ControllerStub other = new ControllerStub(0, "hold:161=6", "hold:162=0x3132", "hold:163=0x3334", "hold:164=0x3536");
        other.start();
        try {
            Dialog dialog = openFromLoginMenu();
            type(dialog, "127.0.0.1", String.valueOf(other.getPort()));
            // Cleared so that a success toast left from an earlier connection cannot satisfy the
            // wait below.
            ShadowToast.reset();
            dialog.findViewById(R.id.btn_net_reconnect).performClick();
            waitUntil(() -> login.getString(R.string.toa_net_connect_success).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(comm.isConnect);

            dialog.findViewById(R.id.btn_dialog_confirm).performClick();
            assertFalse(dialog.isShowing());
            SharePreferenceUtil sp = MyApplication.getSharePreferenceUtil();
            assertEquals("127.0.0.1", sp.getString("sp_net_ip", ""));
            assertEquals(other.getPort(), sp.getInt("sp_net_port", 0));

            // The password read is answered by the second controller.
            ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
            login.findViewById(R.id.btn_login).performClick();
            // Login finishing shows that the password held by the second controller was accepted.
            waitUntil(login::isFinishing);
        } finally {
            // Stopped even when an assertion fails, so its port and threads do not outlive the
            // test.
            other.stop();
        }
    }

    @Test
    public void emptyFieldIsToldAndNothingSaved() {
        Dialog dialog = openFromLoginMenu();
        type(dialog, "", "1234");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals("IP address input must not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        SharePreferenceUtil sp = MyApplication.getSharePreferenceUtil();
        // Preferences still hold the address and port of the controller AppTestBase connected to.
        assertEquals("127.0.0.1", sp.getString("sp_net_ip", ""));
        assertEquals(controller.getPort(), sp.getInt("sp_net_port", 0));
    }
}
