/*
 * Exercises pump 2's page in auto mode inside the work screen. The tests read its schedule from
 * the controller registers, edit it through spinners, time dialogs and weekday boxes, write it
 * back, switch between Auto and Custom mode and edit the custom plan list. openPumpTwo logs in,
 * moves the pager to the second tab and keeps that page. The small helpers then look up views in
 * that page and run the main-thread work that each action posts. Refused inputs are checked by
 * their toast and by controller registers that stay unchanged.
 */
package com.sysato.kspf04aplus.activity;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sysato.kspf04aplus.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ViewAutoModeTest extends AppTestBase {
    /**
     * Both fields are set by openPumpTwo, and the helpers below dereference them, so each test
     * calls openPumpTwo before using any helper.
     */
    private WorkActivity work;
    private View page;

    /** Opens the auto mode page and shows the tab of pump 2. */
    private void openPumpTwo() {
        work = loginToWork();
        work.findViewById(R.id.itn_auto_mode).performClick();
        ViewPager pumps = (ViewPager) work.findViewById(R.id.main_auto_mode);
        // Passing false jumps to the tab without animation, and settle then lets the pager build
        // and lay out its pages.
        pumps.setCurrentItem(1, false);
        settle();
        // The pump pages follow the tab strip in the order the pager adds them: 1, 2, 3.
        List<View> pages = new ArrayList<>();
        // Only ViewAtuoChild children count as pump pages, so index 1 of the collected list is
        // pump 2.
        for (int i = 0; i < pumps.getChildCount(); i++) {
            if (pumps.getChildAt(i) instanceof ViewAtuoChild) {
                pages.add(pumps.getChildAt(i));
            }
        }
        page = pages.get(1);
    }

    private static void settle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, such as work the
        // page posts after a click, a dialog closing or a spinner selection.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return (Spinner) page.findViewById(id);
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        settle();
    }

    /** Picks a time in the start or stop dialog; the dialog pins the minute. */
    private void pickTime(int field, int hour) {
        click(field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.tp_dialog_time_setup);
        picker.setHour(hour);
        // Minute 30 is picked on purpose: the read-back times show :00 for a start and :59 for a
        // stop, which proves the dialog overrides the minute.
        picker.setMinute(30);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        settle();
    }

    /**
     * Fills and confirms the plan dialog. It returns the dialog so a caller can check that a
     * refused entry leaves it open.
     */
    private Dialog planDialog(String time, String volume) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_auto_dialog_start_time)).setText(time);
        ((TextView) dialog.findViewById(R.id.et_auto_dialog_volume)).setText(volume);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        settle();
        return dialog;
    }

    private MenuItem modeItem() {
        return ((Toolbar) work.findViewById(R.id.title_work)).getMenu().findItem(R.id.action_auto_custom_mode);
    }

    @Test
    public void pumpTwoScheduleIsReadChangedAndSaved() {
        openPumpTwo();
        // 0x4120 is the upper 16 bits of the float 10.0, built the way the bottle test builds them
        // with floatToIntBits >>> 16. Hold 33 is the dose count, so 10.0 / 2 shows as 5.0 per
        // dose.
        controller.hold[21] = 0x4120;
        controller.hold[33] = 2;
        // Times hold the hour in the high byte and the minute in the low byte: 8 << 8 is 08:00 and
        // (11 << 8) | 59 is 11:59.
        controller.hold[167] = 8 << 8;
        controller.hold[168] = (11 << 8) | 59;
        click(R.id.btn_auto_read);
        waitBatch();
        assertEquals("10.0", text(R.id.te_dose_volume));
        assertEquals("08:00", text(R.id.et_start_time));
        assertEquals("11:59", text(R.id.et_stop_time));
        assertEquals("5.0", text(R.id.tv_per_dose));

        spinner(R.id.sp_channel_state).setSelection(1);
        // Run mode index 3 shows the weekday row, and the write below stores it as 4 in hold 3.
        spinner(R.id.sp_run_mode).setSelection(3);
        pickTime(R.id.et_start_time, 6);
        ((TextView) page.findViewById(R.id.te_dose_volume)).setText("12.5");
        // From 06:00 to 11:59 is a 6-hour window, so the offered counts are 1, 2, 3 and 6, and
        // index 2 picks 3. Then 12.5 / 3 = 4.166… shows as 4.2.
        spinner(R.id.sp_dose_times).setSelection(2);
        settle();
        // the typed volume over the times chosen after it
        assertEquals("4.2", text(R.id.tv_per_dose));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_auto_week_setup).getVisibility());
        click(R.id.cb_auto_monday);
        click(R.id.cb_auto_friday);
        click(R.id.btn_auto_write);
        waitBatch();
        assertEquals("Communication succeeded", ShadowToast.getTextOfLatestToast());
        // Coil 29 takes channel state index 1, hold 33 takes the dose count 3, and the float 12.5
        // is split into 0x4148 in hold 21 and 0 in hold 22.
        assertEquals(1, controller.coil[29]);
        assertEquals(4, controller.hold[3]);
        assertEquals(3, controller.hold[33]);
        assertEquals(0x4148, controller.hold[21]);
        assertEquals(0, controller.hold[22]);
        // The start is stored as hour 6 with minute 0 although 30 was picked. The stop word is
        // written back unchanged.
        assertEquals(6 << 8, controller.hold[167]);
        assertEquals((11 << 8) | 59, controller.hold[168]);
        // The weekday bits start at bit 0 for Monday, so Monday and Friday give 0b10001, and the
        // 0b100010 below means Tuesday and Saturday.
        assertEquals(0b10001, controller.hold[11]);

        // Tuesday and Saturday now: Read clears Monday and Friday
        controller.hold[11] = 0b100010;
        // A Read must also clear ticked boxes whose bits are now 0, not just tick the ones that
        // are set.
        click(R.id.btn_auto_read);
        waitBatch();
        assertFalse(((CheckBox) page.findViewById(R.id.cb_auto_monday)).isChecked());
        assertFalse(((CheckBox) page.findViewById(R.id.cb_auto_friday)).isChecked());
        assertTrue(((CheckBox) page.findViewById(R.id.cb_auto_saturday)).isChecked());

        // pump 2's own register 149 holds its Auto/Custom mode
        controller.hold[149] = 1;
        click(R.id.btn_auto_read);
        waitBatch();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_auto_custom_custom_setup).getVisibility());
    }

    @Test
    public void doseTimesOfferedAreTheDivisorsOfTheWindowHours() {
        // Set before the page opens, so the page starts with 4 as its dose count.
        controller.hold[33] = 4;
        openPumpTwo();
        // With the start at 00:00 and the stop at 23:59 the window is 24 hours, so the counts
        // offered are the divisors of 24, which still include the current 4.
        pickTime(R.id.et_stop_time, 23);
        assertEquals("23:59", text(R.id.et_stop_time));
        assertEquals("[1, 2, 3, 4, 6, 8, 12, 24]", doseTimesOffered());
        assertEquals("4", spinner(R.id.sp_dose_times).getSelectedItem().toString());

        // From 21:00 to 23:59 is 3 hours, whose divisors 1 and 3 no longer include 4, so the
        // selection falls back to the first item.
        pickTime(R.id.et_start_time, 21);
        assertEquals("21:00", text(R.id.et_start_time));
        assertEquals("[1, 3]", doseTimesOffered());
        assertEquals("1", spinner(R.id.sp_dose_times).getSelectedItem().toString());

        // a stop hour before the start hour leaves no choice
        pickTime(R.id.et_stop_time, 20);
        assertEquals("20:59", text(R.id.et_stop_time));
        assertEquals("[]", doseTimesOffered());
    }

    /**
     * Lists the spinner adapter's items in order and formats them with List.toString, so a test
     * can compare the whole offer in one assertion.
     */
    private String doseTimesOffered() {
        Adapter adapter = spinner(R.id.sp_dose_times).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items.toString();
    }

    @Test
    public void customModePlansAreAddedEditedRemovedAndSaved() {
        // The toolbar toggle changes only the low byte of this word: it becomes 0x0201 for Custom
        // and goes back to 0x0200 for Auto.
        controller.hold[148] = 0x0200;
        openPumpTwo();
        assertTrue(modeItem().isVisible());
        work.onOptionsItemSelected(modeItem());
        // The toggle updates command.valueHold at once, without waiting for a batch to the
        // controller.
        assertEquals(0x0201, command.valueHold[148]);
        assertEquals("Custom mode", modeItem().getTitle().toString());
        assertEquals(View.GONE, page.findViewById(R.id.ll_auto_custom_auto_setup).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_auto_custom_custom_setup).getVisibility());
        ListView list = (ListView) page.findViewById(R.id.lv_auto_plan_list);
        assertEquals("Weekdays", text(R.id.btn_auto_week_plan));
        click(R.id.btn_auto_week_plan);
        assertEquals("Plan list", text(R.id.btn_auto_week_plan));
        assertEquals(View.VISIBLE, list.getVisibility());

        click(R.id.btn_auto_custom_add_plan);
        planDialog("08:30", "5");
        click(R.id.btn_auto_custom_add_plan);
        planDialog("20:00", "7");
        // Tapping row 0 reopens the dialog to edit that plan, so 08:30/5 becomes 09:15/6. The long
        // press on row 1 then asks to delete 20:00/7, and the next line confirms it.
        list.performItemClick(null, 0, 0);
        planDialog("09:15", "6");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row from the adapter's data, so the check reads what the list holds.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("09:15", ((TextView) row.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("6", ((TextView) row.findViewById(R.id.tv_volume)).getText().toString());

        click(R.id.btn_auto_write);
        waitBatch();
        // The low byte stays 1 for Custom, and the high byte has gone from 2 to 1, matching the
        // one plan left.
        assertEquals(0x0101, controller.hold[149]);
        // The remaining plan goes into pump 2's first plan slots: its start as hour << 8 | minute
        // in hold 223 and its volume in hold 247.
        assertEquals((9 << 8) | 15, controller.hold[223]);
        assertEquals(6, controller.hold[247]);

        work.onOptionsItemSelected(modeItem());
        assertEquals(0x0200, command.valueHold[148]);
        assertEquals("Auto mode", modeItem().getTitle().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_auto_custom_auto_setup).getVisibility());
    }

    @Test
    public void emptyDoseVolumeAndBadPlanEntriesAreRefused() {
        openPumpTwo();
        ((TextView) page.findViewById(R.id.te_dose_volume)).setText("");
        // Neither refused volume reaches the controller, as coil 33 still being 0 after the batch
        // wait shows.
        click(R.id.btn_auto_write);
        assertEquals("Dose volume input must not be empty", ShadowToast.getTextOfLatestToast());
        ((TextView) page.findViewById(R.id.te_dose_volume)).setText(".");
        click(R.id.btn_auto_write);
        assertEquals("Dose volume input is not valid", ShadowToast.getTextOfLatestToast());
        waitBatch();
        assertEquals(0, controller.coil[33]);

        // Switching to Custom makes the add-plan button usable on this page.
        work.onOptionsItemSelected(modeItem());
        click(R.id.btn_auto_custom_add_plan);
        // Each refusal leaves the same dialog open, so the next planDialog call fills it again.
        planDialog("", "5");
        assertEquals("Start time input must not be empty", ShadowToast.getTextOfLatestToast());
        planDialog("08:30", "");
        assertEquals("Volume input must not be empty", ShadowToast.getTextOfLatestToast());
        // A missing hour and an hour of 25 are both refused as not valid.
        planDialog(":30", "5");
        assertEquals("Start time input is not valid", ShadowToast.getTextOfLatestToast());
        Dialog dialog = planDialog("25:00", "5");
        assertEquals("Start time input is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, ((ListView) page.findViewById(R.id.lv_auto_plan_list)).getAdapter().getCount());
    }
}
