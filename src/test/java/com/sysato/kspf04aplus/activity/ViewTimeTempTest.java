/*
 * Drives the work screen's clock and temperature controls and checks them against the controller
 * registers that AppTestBase exposes. Clicks and typed fields write to controller.hold and
 * controller.coil, while read buttons, spinner changes and chart taps fill the fields from
 * controller.hold and controller.input. Every test calls loginToWork first. Temperatures are
 * stored as tenths of a degree Celsius plus 500, whatever unit is shown.
 */
package com.sysato.kspf04aplus.activity;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sysato.kspf04aplus.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewTimeTempTest extends AppTestBase {
    private WorkActivity work;

    private String text(int id) {
        return ((TextView) work.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((TextView) work.findViewById(id)).setText(value);
    }

    /**
     * Every click is followed by waitBatch, so the asserts after it see the registers after the
     * click's communication.
     */
    private void click(int id) {
        work.findViewById(id).performClick();
        waitBatch();
    }

    @Test
    public void saveTimeWritesTheShownClockToTheController() {
        work = loginToWork();
        String first = text(R.id.save_time_setup);
        // Waits for the label to change once, so the text read next is a refreshed clock and not
        // the first one shown.
        waitUntil(() -> !text(R.id.save_time_setup).equals(first));
        String shown = text(R.id.save_time_setup);
        click(R.id.save_time_setup);
        // The label reads year-month-day hour:minute:second. Splitting on dash, space and colon
        // gives six numbers, which match holding registers 152 to 157 in that order.
        String[] f = shown.split("[- :]");
        for (int i = 0; i < 6; i++) {
            assertEquals(shown, Integer.parseInt(f[i]), controller.hold[152 + i]);
        }
        LocalDate day = LocalDate.of(controller.hold[152], controller.hold[153], controller.hold[154]);
        // Register 158 counts the weekday with Sunday as 0. DayOfWeek numbers Monday 1 to Sunday
        // 7, so 7 % 7 gives 0 while Wednesday's 3 stays 3.
        assertEquals(day.getDayOfWeek().getValue() % 7, controller.hold[158]);
        assertEquals("Communication succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void temperatureSettingsAreSavedAndReadBack() {
        work = loginToWork();
        type(R.id.et_low_temp, "18.5");
        type(R.id.et_high_temp, "30.0");
        type(R.id.et_cali_temp, "1.5");
        ((CheckBox) work.findViewById(R.id.cb_temp_alarm)).setChecked(true);
        click(R.id.btn_temp_setup_save);
        // 18.5 becomes 185 + 500 = 685, 30.0 becomes 800 and the 1.5 calibration becomes 515.
        assertEquals(685, controller.hold[146]);
        assertEquals(800, controller.hold[147]);
        assertEquals(515, controller.hold[131]);
        assertEquals(1, controller.coil[46]);
        // Coil 34 is set by a save that went through; the refused saves in the next test leave it
        // 0.
        assertEquals(1, controller.coil[34]);

        // These decode the same way: 600 is 10.0, 850 is 35.0 and 480 is (480 - 500) / 10 = -2.0.
        controller.hold[146] = 600;
        controller.hold[147] = 850;
        controller.hold[131] = 480;
        controller.coil[46] = 0;
        // a decimal comma locale: the fields still take a point, as they are parsed back
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            click(R.id.btn_temp_setup_read);
        } finally {
            // Restored in finally, so later tests do not run under the German locale even if the
            // read fails.
            Locale.setDefault(locale);
        }
        assertEquals("10.0", text(R.id.et_low_temp));
        assertEquals("35.0", text(R.id.et_high_temp));
        assertEquals("-2.0", text(R.id.et_cali_temp));
        // Clearing coil 46 unchecks the alarm box on read.
        assertTrue(!((CheckBox) work.findViewById(R.id.cb_temp_alarm)).isChecked());
    }

    @Test
    public void emptyOrBadFieldIsRefusedAndBadCalibrationTextIsCut() {
        work = loginToWork();
        type(R.id.et_low_temp, "");
        click(R.id.btn_temp_setup_save);
        assertEquals("Temperature input must not be empty", ShadowToast.getTextOfLatestToast());
        type(R.id.et_low_temp, "-");
        click(R.id.btn_temp_setup_save);
        assertEquals("Temperature input is not valid", ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the controller.
        assertEquals(0, controller.coil[34]);

        type(R.id.et_low_temp, "20.0");
        type(R.id.et_cali_temp, "1.5");
        type(R.id.et_cali_temp, "-x");
        // The letter is cut, leaving only the minus sign.
        assertEquals("-", text(R.id.et_cali_temp));
        click(R.id.btn_temp_setup_save);
        // The save still writes 515, the value of the 1.5 typed before the cut text.
        assertEquals(515, controller.hold[131]);
    }

    @Test
    public void fahrenheitSwitchConvertsShownValuesAndSavesCelsius() {
        // Preset before login, so the first screen already shows 20.0, 30.0 and 1.0, and input 0
        // of 750 shows as 25.0.
        controller.hold[146] = 700;
        controller.hold[147] = 800;
        controller.hold[131] = 510;
        controller.input[0] = 750;
        work = loginToWork();
        assertEquals("20.0", text(R.id.et_low_temp));
        Spinner mode = (Spinner) work.findViewById(R.id.sp_temp_mode);

        mode.setSelection(1);
        // The spinner's listener runs after the selection, so the test polls. Item 1 is
        // Fahrenheit: 20.0 × 1.8 + 32 = 68.0.
        waitUntil(() -> text(R.id.et_low_temp).equals("68.0"));
        assertEquals("86.0", text(R.id.et_high_temp));
        // Calibration converts like a temperature, not a difference: 1.0 × 1.8 + 32 = 33.8.
        assertEquals("33.8", text(R.id.et_cali_temp));
        assertEquals("77.0", text(R.id.tv_temp_active));

        type(R.id.et_low_temp, "50.0");
        click(R.id.btn_temp_setup_save);
        // 50.0 °F is (50 - 32) / 1.8 = 10.0 °C, stored as 600. The untouched fields convert back
        // to their old registers.
        assertEquals(600, controller.hold[146]);
        assertEquals(800, controller.hold[147]);
        assertEquals(510, controller.hold[131]);

        mode.setSelection(0);
        waitUntil(() -> text(R.id.et_low_temp).equals("10.0"));
        assertEquals("30.0", text(R.id.et_high_temp));
        assertEquals("1.0", text(R.id.et_cali_temp));
        assertEquals("25.0", text(R.id.tv_temp_active));
    }

    @Test
    public void tappingTheChartShowsCurrentMinAndMax() {
        work = loginToWork();
        assertEquals("--", text(R.id.tv_temp_active));
        controller.input[0] = 752;
        controller.input[4] = 700;
        controller.input[5] = 812;
        controller.input[7] = 655;
        ((LinearLayout) work.findViewById(R.id.ll_temp_chart)).getChildAt(0).performClick();
        waitBatch();
        // Inputs 0, 7 and 5 give the current, minimum and maximum readings: 752 is 25.2, 655 is
        // 15.5 and 812 is 31.2.
        assertEquals("25.2", text(R.id.tv_temp_active));
        assertEquals("15.5", text(R.id.tv_temp_mini));
        assertEquals("31.2", text(R.id.tv_temp_max));
    }
}
