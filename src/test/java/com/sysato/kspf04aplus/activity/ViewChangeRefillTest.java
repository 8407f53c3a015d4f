/*
 * Tests the change & refill page, which is opened from the work screen's toolbar menu. Auto water
 * change and refill settings are checked, written to registers and coils, and followed by setting
 * coil 34. The refill button starts and stops a refill, and its label resets when the refill time
 * runs out. An empty input is refused with a toast before anything is written.
 */
package com.sysato.kspf04aplus.activity;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.kspf04aplus.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ViewChangeRefillTest extends AppTestBase {

    /** Logs in and opens the change & refill page from the main menu. */
    private WorkActivity openChangeRefill() {
        WorkActivity work = loginToWork();
        // Runs the main-thread tasks left pending after login before the toolbar's menu item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) work.findViewById(R.id.title_work);
        // Opens the page through onOptionsItemSelected with the menu's own item, the same handler
        // a tap on it reaches.
        work.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_change_refill));
        // The page's fields appear only after the selection, so the test waits for one of them.
        waitUntil(() -> work.findViewById(R.id.et_refill_time) != null);
        return work;
    }

    private static String text(WorkActivity work, int id) {
        return ((TextView) work.findViewById(id)).getText().toString();
    }

    @Test
    public void autoWaterChangeSettingsAreWritten() {
        WorkActivity work = openChangeRefill();
        assertEquals("Change & refill", ((Toolbar) work.findViewById(R.id.title_work)).getTitle().toString());
        ((CheckBox) work.findViewById(R.id.cb_awc_enable)).setChecked(true);
        ((EditText) work.findViewById(R.id.et_aquarius_capacity)).setText("200");
        ((EditText) work.findViewById(R.id.et_weekly_change)).setText("");
        work.findViewById(R.id.btn_change_save).performClick();
        waitBatch();
        assertEquals("input is not valid", ShadowToast.getTextOfLatestToast());
        // Each successful save in these tests sets coil 34, so 0 here shows the refused save wrote
        // nothing.
        assertEquals(0, controller.coil[34]);
        ((EditText) work.findViewById(R.id.et_weekly_change)).setText("20");
        work.findViewById(R.id.btn_change_save).performClick();
        waitBatch();
        // thousandths, high word first: 200000 = 0x30D40
        assertEquals(3, controller.hold[142]);
        assertEquals(0x0D40, controller.hold[143]);
        // 20 becomes 20000 thousandths, which fits in the low word, so its high word in hold 144
        // is 0.
        assertEquals(0, controller.hold[144]);
        assertEquals(20000, controller.hold[145]);
        // Coil 35 takes the enable box.
        assertEquals(1, controller.coil[35]);
        assertEquals(1, controller.coil[34]);
        // All three figures come from 200 and 20: 20 / 200 is 10 %, 20000 / 7 is 2857, and 2857 /
        // 24 is 119. Each is cut to a whole number and shown with a leading space.
        assertEquals(" 10", text(work, R.id.tv_weekly_change_percent));
        assertEquals(" 2857", text(work, R.id.tv_change_daily_dose));
        assertEquals(" 119", text(work, R.id.tv_change_per_dose));
        assertEquals("Communication succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refillSettingsAreWrittenAndRefillStartsAndStops() {
        WorkActivity work = openChangeRefill();
        ((CheckBox) work.findViewById(R.id.cb_refill_enable)).setChecked(true);
        ((CheckBox) work.findViewById(R.id.cb_shortbeep_after_refill)).setChecked(true);
        ((EditText) work.findViewById(R.id.et_refill_time)).setText("");
        work.findViewById(R.id.btn_refill_save).performClick();
        waitBatch();
        assertEquals("input is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals(0, controller.coil[34]);
        ((EditText) work.findViewById(R.id.et_refill_time)).setText("30");
        work.findViewById(R.id.btn_refill_save).performClick();
        waitBatch();
        // Refill enable goes to coil 36 and short beep to coil 37, coils 38 and 40 stay 0, and the
        // 30-second refill time goes to hold 134.
        assertEquals(1, controller.coil[36]);
        assertEquals(1, controller.coil[37]);
        assertEquals(0, controller.coil[38]);
        assertEquals(0, controller.coil[40]);
        assertEquals(30, controller.hold[134]);
        assertEquals(1, controller.coil[34]);

        Button start = (Button) work.findViewById(R.id.btn_refill_start);
        start.performClick();
        waitBatch();
        // Coil 10 is the refill run, and the button label follows it.
        assertEquals(1, controller.coil[10]);
        assertEquals("Stop refill", start.getText().toString());
        start.performClick();
        waitBatch();
        assertEquals(0, controller.coil[10]);
        assertEquals("Start refill", start.getText().toString());

        // a refill that ends by itself after the 30 s lets the next press start again
        start.performClick();
        waitBatch();
        // Advancing 30 seconds lets the refill time run out. The label must then read Start again,
        // so the next press starts a refill instead of stopping one.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Start refill", start.getText().toString());
        start.performClick();
        waitBatch();
        assertEquals(1, controller.coil[10]);
    }
}
