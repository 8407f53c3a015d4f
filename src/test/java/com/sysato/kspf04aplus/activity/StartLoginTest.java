/*
 * Drives the start and login screens under Robolectric and checks which screen opens next and
 * which toast each failure shows. Most tests first wait for the controller connection from
 * AppTestBase, then build a screen, act on its views and inspect the next started activity and the
 * latest toast. The lost-connection test is different: it stops the controller after the screen is
 * up. The login tests depend on the password given to setPassword and on register values put in
 * the controller before the screen reads them.
 */
package com.sysato.kspf04aplus.activity;

import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.comman.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartLoginTest extends AppTestBase {

    @Test
    public void startShowsSplashThenGuideThenLogin() {
        waitConnected();
        // setup() runs the splash screen through create, start and resume, which starts its own
        // timer. The test then waits for the screen to finish instead of idling for a fixed time.
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        waitUntil(welcome::isFinishing);
        GuideActivity guide = next(welcome, GuideActivity.class);
        waitUntil(guide::isFinishing);
        next(guide, LoginActivity.class);
    }

    @Test
    public void backDuringSplashExitsWithoutOpeningAScreen() {
        waitConnected();
        ActivityController<WelcomActivity> splash = Robolectric.buildActivity(WelcomActivity.class).setup();
        WelcomActivity welcome = splash.get();
        // Back goes straight to onKeyDown, because the key handler must finish the splash before
        // its timer would start the next screen.
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(welcome.isFinishing());
        // as Android ends a finished screen
        splash.pause().stop().destroy();
        // Runs every main-thread task that falls due in the next 3 seconds, so a delayed start
        // left over from the splash would have fired by now.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void loginReadsAllDataAndOpensMainScreen() {
        // Login reads input register 30, and its value then shows up in the firmware version that
        // login keeps in shared preferences.
        controller.input[30] = 40713;
        WorkActivity work = loginToWork();
        assertEquals("240713", MyApplication.getSharePreferenceUtil().getString("sp_frmware_version", ""));
        // The first page is Time & Temperature, which has no Auto/Custom item.
        Toolbar toolbar = (Toolbar) work.findViewById(R.id.title_work);
        assertFalse(toolbar.getMenu().findItem(R.id.action_auto_custom_mode).isVisible());
    }

    private LoginActivity typePasswordAndLogin(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void wrongPasswordIsToldAndMainScreenStaysClosed() {
        setPassword("123456");
        waitConnected();
        // The typed password is the stored one with its last two digits swapped, so only an exact
        // comparison refuses it.
        LoginActivity login = typePasswordAndLogin("123465");
        waitBatch();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void lostConnectionIsToldOnLogin() {
        waitConnected();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Stopping the controller while the login screen is showing drops the connection. Waiting
        // for the toast confirms the loss was noticed before the button is pressed.
        controller.stop();
        waitUntil(() -> "Connection to the controller failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(comm.isConnect);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Not connected to the controller", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedPasswordIsFilledInOnNextLogin() {
        setPassword("123456");
        waitConnected();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The save box is ticked by a click before login, so the second screen can only show the
        // password if this login stored it.
        login.findViewById(R.id.login_save_password).performClick();
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);

        // A new instance of the screen has none of the first one's view state, so the ticked box
        // and the text must come from what the first login stored.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.login_save_password)).isChecked());
        assertEquals("123456", ((EditText) again.findViewById(R.id.et_login_password)).getText().toString());
    }
}
