/*
 * Opens the work screen's menu dialogs after logging in and checks what confirming each one does.
 * Pump names go to the shared preferences, while chemical times and a new password go to the
 * controller's holding registers. A factory restore writes default registers, resets the names and
 * returns to the login screen. Refusals are checked by their toast, a dialog that stays open, an
 * empty command queue and untouched registers.
 */
package com.sysato.kspf04aplus.mywidget;

import android.app.Dialog;
import android.widget.EditText;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.R;
import com.sysato.kspf04aplus.activity.LoginActivity;
import com.sysato.kspf04aplus.activity.WorkActivity;
import com.sysato.kspf04aplus.comman.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemMenuDialogsTest extends AppTestBase {

    /**
     * Clicks the item through the activity's shadow; the dialog it opened is the latest one.
     */
    private static Dialog open(WorkActivity work, int menuItem) {
        shadowOf(work).clickMenuItem(menuItem);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
    }

    @Test
    public void pumpNamesAreSavedAndShownAgain() {
        WorkActivity work = loginToWork();
        Dialog dialog = open(work, R.id.action_pump_name_setup);
        assertEquals("Pump2", ((EditText) dialog.findViewById(R.id.et_pump2_name)).getText().toString());
        type(dialog, R.id.et_pump2_name, "Calcium");
        confirm(dialog);
        assertFalse(dialog.isShowing());
        // Only the second name changes; the others keep their defaults.
        assertEquals(Arrays.asList("Pump1", "Calcium", "Pump3", "Pump4"),
                MyApplication.getSharePreferenceUtil().getPumpNames());
        dialog = open(work, R.id.action_pump_name_setup);
        assertEquals("Calcium", ((EditText) dialog.findViewById(R.id.et_pump2_name)).getText().toString());
    }

    @Test
    public void chemicalTimesAreWrittenToController() {
        WorkActivity work = loginToWork();
        Dialog dialog = open(work, R.id.action_chemical_reference);
        type(dialog, R.id.et_chemical_time1, "20");
        type(dialog, R.id.et_chemical_time2, "20");
        type(dialog, R.id.et_chemical_time3, "10");
        type(dialog, R.id.et_chemical_time4, "5");
        confirm(dialog);
        waitBatch();
        assertEquals(20, controller.hold[106]);
        assertEquals(20, controller.hold[107]);
        assertEquals(10, controller.hold[108]);
        // 20 + 20 + 10 + 5 = 55, the largest total accepted.
        assertEquals(5, controller.hold[109]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chemicalTimesOver55OrEmptyAreRefused() {
        WorkActivity work = loginToWork();
        Dialog dialog = open(work, R.id.action_chemical_reference);
        type(dialog, R.id.et_chemical_time1, "20");
        type(dialog, R.id.et_chemical_time2, "20");
        type(dialog, R.id.et_chemical_time3, "10");
        type(dialog, R.id.et_chemical_time4, "6");
        confirm(dialog);
        // 20 + 20 + 10 + 6 = 56, one over the limit.
        assertEquals("The four times together must not exceed 55", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.et_chemical_time4, "");
        confirm(dialog);
        assertEquals("Chemical time input must not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Nothing was queued and register 109 kept its starting 0, so neither refusal reached the
        // controller.
        assertTrue(command.isEmpty());
        assertEquals(0, controller.hold[109]);
    }

    @Test
    public void factoryRestoreWritesDefaultsAndReturnsToLogin() {
        // Set to non-default values, so the restore is seen to overwrite them.
        controller.hold[63] = 500;
        controller.coil[10] = 1;
        MyApplication.getSharePreferenceUtil().putObject("sp_pump_name",
                new ArrayList<>(Arrays.asList("A", "B", "C", "D")));
        WorkActivity work = loginToWork();
        confirm(open(work, R.id.action_restore_system_setup));
        waitBatch();
        assertEquals(10000, controller.hold[63]);
        assertEquals(17096, controller.hold[17]);
        // 850 reads as 35.0 degrees under the tenths-plus-500 rule of the temperature tests.
        assertEquals(850, controller.hold[147]);
        assertEquals(0, controller.coil[10]);
        assertEquals(1, controller.coil[33]);
        assertEquals(Arrays.asList("Pump1", "Pump2", "Pump3", "Pump4"),
                MyApplication.getSharePreferenceUtil().getPumpNames());
        // The restore finishes the work screen, and LoginActivity is expected after it.
        assertTrue(work.isFinishing());
        next(work, LoginActivity.class);
    }

    @Test
    public void newPasswordIsWrittenAndLogsIn() {
        WorkActivity work = loginToWork();
        Dialog dialog = open(work, R.id.action_password_setup);
        // Every password field keeps at most the six bytes that registers 162 to 164 hold.
        type(dialog, R.id.et_password_old, "1234567");
        type(dialog, R.id.et_password_new, "seven77");
        type(dialog, R.id.et_password_confirm, "seven77");
        confirm(dialog);
        waitBatch();
        assertEquals("Communication succeeded", ShadowToast.getTextOfLatestToast());
        // Register 161 holds 6 after the seven typed characters are cut to six.
        assertEquals(6, controller.hold[161]);

        // A fresh login screen typed with all seven characters still logs in, because that field
        // is cut to the same six.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_password)).setText("seven77");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        next(login, WorkActivity.class);
    }

    @Test
    public void wrongOldOrUnmatchedNewPasswordIsRefused() {
        WorkActivity work = loginToWork();
        Dialog dialog = open(work, R.id.action_password_setup);
        // Two digits of the old password are swapped.
        type(dialog, R.id.et_password_old, "123465");
        type(dialog, R.id.et_password_new, "9876");
        type(dialog, R.id.et_password_confirm, "9876");
        confirm(dialog);
        assertEquals("The password is error!", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.et_password_old, "123456");
        // The new field still holds 9876 from before, so only the confirmation differs.
        type(dialog, R.id.et_password_confirm, "9875");
        confirm(dialog);
        assertEquals("The new is error!", ShadowToast.getTextOfLatestToast());
        assertTrue(command.isEmpty());
        // Register 161 keeps its 6 and nothing was queued, so neither refusal wrote a password.
        assertEquals(6, controller.hold[161]);
    }
}
