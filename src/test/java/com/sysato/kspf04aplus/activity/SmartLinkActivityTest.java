/*
 * Tests the auto-connect screen, which is reached from the login menu. One test has a second
 * controller stub announce itself and expects the sender address to be shown, saved and connected
 * to. The other test sends no announcement and expects the "none" status and a re-enabled button
 * once the receive times out.
 */
package com.sysato.kspf04aplus.activity;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.util.SharePreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import controller.ControllerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SmartLinkActivityTest extends AppTestBase {

    private SmartLinkActivity openFromLoginMenu() {
        waitConnected();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) login.findViewById(R.id.title_work);
        // The menu item is passed straight to the handler instead of being clicked.
        login.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_login_auto_connect));
        return next(login, SmartLinkActivity.class);
    }

    @Test
    public void foundControllerIsSavedAndConnected() throws Exception {
        SmartLinkActivity smart = openFromLoginMenu();
        assertEquals("Auto connect", ((Toolbar) smart.findViewById(R.id.title_work)).getTitle().toString());
        SharePreferenceUtil sp = MyApplication.getSharePreferenceUtil();
        // The saved IP is blanked first, so the later check passes only if the search wrote it.
        sp.putString(Constants.SP_NET_IP, "");
        // A second stub is built with the smart link port as its announce option; the main
        // controller stub keeps serving the connection.
        ControllerStub announcer = new ControllerStub(0, "announce=" + Constants.SMART_LINK_PORT);
        announcer.start();
        try {
            TextView status = (TextView) smart.findViewById(R.id.tv_smart_link_status);
            // Earlier toasts are cleared, so the wait below can only match a toast from this
            // reconnect.
            ShadowToast.reset();
            smart.findViewById(R.id.btn_smart_link_start).performClick();
            // The status is set through runOnUiThread, so it appears only when waitUntil idles the
            // main looper.
            waitUntil(() -> status.getText().toString().equals("Controller found at 127.0.0.1"));
            assertEquals("127.0.0.1", sp.getString(Constants.SP_NET_IP, ""));
            waitUntil(() -> "Connected to the controller".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(comm.isConnect);
        } finally {
            // The announcer is stopped even when an assertion fails.
            announcer.stop();
        }
    }

    @Test
    public void noAnnouncementIsTold() throws Exception {
        SmartLinkActivity smart = openFromLoginMenu();
        TextView status = (TextView) smart.findViewById(R.id.tv_smart_link_status);
        smart.findViewById(R.id.btn_smart_link_start).performClick();
        // onClick sets this before the search thread starts, so it can be read at once.
        assertEquals("Searching for the controller…", status.getText().toString());
        // The search waits 10 s for an announcement.
        Thread.sleep(9000);
        // waitUntil gives up after 8 seconds, so the 9-second sleep first leaves room for the
        // ten-second receive timeout.
        waitUntil(() -> status.getText().toString().equals("No controller found"));
        // The button is re-enabled after a failed search as well as after a found one.
        assertTrue(smart.findViewById(R.id.btn_smart_link_start).isEnabled());
    }
}
