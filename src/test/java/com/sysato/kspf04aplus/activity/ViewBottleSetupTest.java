/*
 * Checks the bottle page of the work screen. Each list row shows a pump's capacity, remaining
 * volume, level state and days left, taken from controller registers. Tapping a row opens a dialog
 * that writes a new bottle volume. Volumes are kept in tenths, with capacities from hold 64 and
 * remaining volumes from hold 70 onward, one per pump. Days left is worked from the remaining
 * volume and that pump's dosing schedule and is shown in whole days.
 */
package com.sysato.kspf04aplus.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.kspf04aplus.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewBottleSetupTest extends AppTestBase {

    /** Logs in and opens the bottle page with its bottom button. */
    private ListView openBottles() {
        WorkActivity work = loginToWork();
        work.findViewById(R.id.itn_bottle_setup).performClick();
        // The page's view only appears after the click, so the test waits for the list instead of
        // looking it up at once.
        waitUntil(() -> work.findViewById(R.id.bottole_listview) != null);
        return (ListView) work.findViewById(R.id.bottole_listview);
    }

    /** The text a row of the bottle list shows in the given field. */
    private static String shown(ListView list, int pump, int field) {
        View row = list.getAdapter().getView(pump, null, list);
        return ((TextView) row.findViewById(field)).getText().toString();
    }

    /** Taps a row and returns the bottle dialog it opens. */
    private static Dialog tapRow(ListView list, int pump) {
        // Passes the row view, with its position and id both equal to the index, the way a tap on
        // that row would.
        list.performItemClick(list.getAdapter().getView(pump, null, list), pump, pump);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void readShowsBottlesAndSetVolumeIsWritten() {
        // custom mode: pump 2 doses its plans of 15 + 5 ml once a day
        controller.hold[149] = 0x0201;
        // Hold 247 and 248 are pump 2's first two plan volumes, the same slot where the auto-mode
        // test finds its written plan volume.
        controller.hold[199 + 48] = 15;
        controller.hold[200 + 48] = 5;
        controller.hold[3] = 1;
        ListView list = openBottles();
        // These values are set after the page opened, so only the Read button can bring them in.
        // 1255 tenths shows as 125.5, 800 as 80.0, and disc 2 set marks pump 3's level as Alert.
        controller.hold[64] = 1255;
        controller.hold[70] = 800;
        controller.disc[2] = 1;
        ((View) list.getParent()).findViewById(R.id.btn_bottle_read).performClick();
        waitBatch();
        assertEquals("125.5", shown(list, 0, R.id.tv_bottle_capacity));
        assertEquals("80.0", shown(list, 0, R.id.tv_bottle_remain));
        assertEquals("Normal", shown(list, 0, R.id.tv_bottle_level_status));
        assertEquals("Alert", shown(list, 2, R.id.tv_bottle_level_status));

        Dialog dialog = tapRow(list, 1);
        ((EditText) dialog.findViewById(R.id.et_dialog_bottle_volume)).setText("50");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        waitBatch();
        // 50 is stored as 500 tenths in both pump 2's capacity (hold 65) and its remaining volume
        // (hold 71), and then coil 34 is set.
        assertEquals(500, controller.hold[65]);
        assertEquals(500, controller.hold[71]);
        assertEquals(1, controller.coil[34]);
        assertEquals("50.0", shown(list, 1, R.id.tv_bottle_capacity));
        assertEquals("50.0", shown(list, 1, R.id.tv_bottle_remain));
        // 50 / 20 * 1
        assertEquals("2", shown(list, 1, R.id.tv_bottle_days_left));
        assertEquals("Communication succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrBadBottleVolumeIsRefused() {
        ListView list = openBottles();
        Dialog dialog = tapRow(list, 0);
        // Confirming with the field still empty is refused.
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        waitBatch();
        assertEquals("input must not be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_dialog_bottle_volume)).setText(".");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        waitBatch();
        assertEquals("input is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Coil 34 is still 0, so neither refused volume was saved.
        assertEquals(0, controller.coil[34]);
    }

    @Test
    public void daysLeftIsRemainOverDailyDose() {
        // every 2 days 20.0 ml, 100.0 ml left: 100 / 20 * 2 = 10 days
        controller.hold[2] = 2;
        // The upper 16 bits of the float 20.0 go into pump 1's dose-volume word, the same form
        // hold 21 takes for pump 2.
        controller.hold[19] = Float.floatToIntBits(20f) >>> 16;
        controller.hold[70] = 1000;
        // no dose at all: shown as the largest int
        controller.hold[3] = 2;
        controller.hold[71] = 500;
        // 3 weekdays (0x15) of 5.0 ml, 90.0 ml left: 90 / 3 / 5 * 7 = 42 days
        controller.hold[4] = 4;
        controller.hold[12] = 0x15;
        controller.hold[23] = Float.floatToIntBits(5f) >>> 16;
        controller.hold[72] = 900;
        // no dose and an empty bottle: 0 days
        controller.hold[5] = 1;
        ListView list = openBottles();
        assertEquals("10", shown(list, 0, R.id.tv_bottle_days_left));
        // Pump 2 has no dose but 50.0 left and shows Integer.MAX_VALUE. Pump 4 has nothing left
        // and shows 0.
        assertEquals(String.valueOf(Integer.MAX_VALUE), shown(list, 1, R.id.tv_bottle_days_left));
        assertEquals("42", shown(list, 2, R.id.tv_bottle_days_left));
        assertEquals("0", shown(list, 3, R.id.tv_bottle_days_left));
    }
}
