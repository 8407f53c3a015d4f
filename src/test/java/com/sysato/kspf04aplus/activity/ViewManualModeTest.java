/*
 * Tests the manual page of the work screen. Each pump row doses a typed volume and stops by itself
 * after a time worked from the pump's calibration. The calibration panel runs a pump for a set
 * time, saves the measured volume as a calibration value and checks it with a run by volume.
 * Calibration values sit at hold 114 + 3 × pump index + gear, each pump's gear comes from hold 80
 * onward, and runs set the pump's coil from coil 11 onward with the volume in hold 59. A run lasts
 * the calibration value times the volume over 10 milliseconds.
 */
package com.sysato.kspf04aplus.activity;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.comman.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class ViewManualModeTest extends AppTestBase {

    /** Logs in and opens the manual page with its bottom button. */
    private WorkActivity openManual() {
        WorkActivity work = loginToWork();
        work.findViewById(R.id.itn_manual_mode).performClick();
        // The page's list is added only after the click, so the test waits for it.
        waitUntil(() -> work.findViewById(R.id.lv_list_view) != null);
        return work;
    }

    /** The row of the given pump as the manual list shows it. */
    private static ViewManualManualItem row(WorkActivity work, int pump) {
        ListView list = (ListView) work.findViewById(R.id.lv_list_view);
        return (ViewManualManualItem) list.getAdapter().getView(pump, null, list);
    }

    @Test
    public void manualStartRunsForComputedTimeAndStops() {
        controller.hold[81] = 2;               // pump 2 in gear 2
        controller.hold[114 + 3 + 2] = 5000;   // 500 ms per ml, as calibration stores it
        WorkActivity work = openManual();
        ViewManualManualItem item = row(work, 1);
        Button start = item.findViewById(R.id.btn_manual_start);
        ((EditText) item.findViewById(R.id.et_manual_volume)).setText("2");
        start.performClick();
        waitBatch();
        // The volume goes to hold 59, and coil 12 is pump 2's run.
        assertEquals(2, controller.hold[59]);
        assertEquals(1, controller.coil[12]);
        assertEquals("Stop", start.getText().toString());
        start.performClick();
        waitBatch();
        assertEquals(0, controller.coil[12]);
        assertEquals("Start", start.getText().toString());

        // a stopped run's reset must not cut short the next one
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        start.performClick();
        waitBatch();
        assertEquals(1, controller.coil[12]);
        // 5000 * 2 / 10 = 1000 ms
        ShadowLooper.idleMainLooper(950, TimeUnit.MILLISECONDS);
        // The run is still going at 950 ms and has stopped by 1010 ms, which pins its length
        // between the two.
        assertEquals("Stop", start.getText().toString());
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void manualStartWithoutVolumeIsRefused() {
        WorkActivity work = openManual();
        ViewManualManualItem item = row(work, 0);
        ((EditText) item.findViewById(R.id.et_manual_volume)).setText("");
        item.findViewById(R.id.btn_manual_start).performClick();
        waitBatch();
        assertEquals("input must not be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, controller.coil[11]);
        assertEquals("Start", ((Button) item.findViewById(R.id.btn_manual_start)).getText().toString());
    }

    @Test
    public void calibrationRunSaveAndCheck() {
        controller.hold[81] = 2;
        WorkActivity work = openManual();
        ((Spinner) work.findViewById(R.id.sp_pump_name)).setSelection(1);
        ((EditText) work.findViewById(R.id.et_calibrate_time)).setText("2");
        // Spinner index 1 selects pump 2, whose gear 2 picks the register that Save writes.
        Button cali = (Button) work.findViewById(R.id.btn_cali_start);
        cali.performClick();
        waitBatch();
        assertEquals(1, controller.coil[12]);
        assertEquals("Stop", cali.getText().toString());
        // the run stops itself after the 2 s
        waitUntil(() -> cali.getText().toString().equals("Start"));
        assertEquals(0, controller.coil[12]);
        // The run's length is kept and shown as 2, and Save divides by this value.
        assertEquals("2", ((TextView) work.findViewById(R.id.tv_calibrate_time)).getText().toString());

        ((EditText) work.findViewById(R.id.et_get_cali_volume)).setText(".");
        // A lone "." is refused before anything is written.
        work.findViewById(R.id.btn_cali_save).performClick();
        assertEquals("Calibration volume input is not valid", ShadowToast.getTextOfLatestToast());
        ((EditText) work.findViewById(R.id.et_get_cali_volume)).setText("4");
        work.findViewById(R.id.btn_cali_save).performClick();
        waitBatch();
        // 2 s for 4 ml: 2 * 10000 / 4 = 5000 in pump 2's gear-2 register; 60 * 4 / 2 ml a minute
        assertEquals(5000, controller.hold[114 + 3 + 2]);
        assertEquals(1, controller.coil[34]);
        assertEquals("120.0", ((TextView) work.findViewById(R.id.tv_everage_flow)).getText().toString());
        assertEquals("Communication succeeded", ShadowToast.getTextOfLatestToast());

        ((EditText) work.findViewById(R.id.et_calibrate_volume)).setText("3");
        Button check = (Button) work.findViewById(R.id.btn_check_start);
        // Check runs a volume through the calibration just saved.
        check.performClick();
        waitBatch();
        assertEquals(3, controller.hold[59]);
        assertEquals(1, controller.coil[12]);
        assertEquals("Stop check", check.getText().toString());
        // 3 ml * 5000 / 10 = 1500 ms
        ShadowLooper.idleMainLooper(1450, TimeUnit.MILLISECONDS);
        // As with the manual run, the two idles bracket the 1500 ms run.
        assertEquals("Stop check", check.getText().toString());
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertEquals("Check", check.getText().toString());
    }

    @Test
    public void tabChangeTakesNewPumpNamesAndGear() {
        // Pump 1's gear-0 and gear-2 registers both start at 7, so the test can tell which one the
        // save changes.
        controller.hold[114] = 7;
        controller.hold[116] = 7;
        WorkActivity work = openManual();
        // The names change after the page opened, so the page must read them again when the tab
        // changes.
        MyApplication.getSharePreferenceUtil().putObject("sp_pump_name",
                new ArrayList<>(Arrays.asList("A", "B", "C", "D")));
        command.valueHold[80] = 2;   // pump 1's gear, as a Read on the auto page leaves it
        ((ViewPager) work.findViewById(R.id.main_manual_mode)).setCurrentItem(1);
        // After the tab change, both the row and the pump spinner show the new name.
        assertEquals("B", ((TextView) row(work, 1).findViewById(R.id.tv_pump_name)).getText().toString());
        assertEquals("B", ((Spinner) work.findViewById(R.id.sp_pump_name)).getAdapter().getItem(1).toString());

        ((EditText) work.findViewById(R.id.et_calibrate_time)).setText("1");
        Button cali = (Button) work.findViewById(R.id.btn_cali_start);
        cali.performClick();
        waitBatch();
        waitUntil(() -> cali.getText().toString().equals("Start"));
        ((EditText) work.findViewById(R.id.et_get_cali_volume)).setText("4");
        work.findViewById(R.id.btn_cali_save).performClick();
        waitBatch();
        // 1 s for 4 ml: 1 * 10000 / 4
        assertEquals(2500, controller.hold[116]);
        // Gear 0's register is left alone, so the save used the gear taken from valueHold 80.
        assertEquals(7, controller.hold[114]);
    }

    @Test
    public void calibrationEmptyFieldsAndSaveBeforeARunAreRefused() {
        WorkActivity work = openManual();
        // Each pair holds an input and the button that reads it, in the same order as the names
        // used in the toasts.
        int[][] fields = {{R.id.et_calibrate_time, R.id.btn_cali_start},
                {R.id.et_get_cali_volume, R.id.btn_cali_save},
                {R.id.et_calibrate_volume, R.id.btn_check_start}};
        String[] names = {"Calibration time", "Calibration volume", "Check volume"};
        for (int i = 0; i < 3; i++) {
            ((EditText) work.findViewById(fields[i][0])).setText("");
            work.findViewById(fields[i][1]).performClick();
            waitBatch();
            assertEquals(names[i] + " input must not be empty", ShadowToast.getTextOfLatestToast());
        }
        // no run yet, so no time to save
        ((EditText) work.findViewById(R.id.et_get_cali_volume)).setText("4");
        // Save needs a measured time as well as a volume, and without a run it reports the time as
        // empty.
        work.findViewById(R.id.btn_cali_save).performClick();
        waitBatch();
        assertEquals("Calibration time input must not be empty", ShadowToast.getTextOfLatestToast());
        // Coil 11, pump 1's run, and coil 34, the save, both stay 0, so no refused action reached
        // the controller.
        assertEquals(0, controller.coil[11]);
        assertEquals(0, controller.coil[34]);
    }
}
