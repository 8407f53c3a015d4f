/*
 * Exercises three screens through the running app and the controller stub from AppTestBase. The
 * first test opens each usage guide from the login screen and checks the PDF page drawn. The
 * second test logs in, sets the firmware registers first and checks the About texts and link. The
 * third test checks that only two back presses less than two seconds apart finish the main screen
 * and close the socket.
 */
package com.sysato.kspf04aplus.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sysato.kspf04aplus.AppTestBase;
import com.sysato.kspf04aplus.communication.Communication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppScreensTest extends AppTestBase {

    @Test
    public void useGuidanceOpensEachGuideInPdfView() {
        // The login screen is built only after the connection is up.
        waitConnected();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_use_guidace).performClick();
        UseGuidanceClassificationActivity guides = next(login, UseGuidanceClassificationActivity.class);
        // Buttons and expected titles are paired by index.
        int[] buttons = {R.id.btn_x4_android, R.id.btn_x4_pc, R.id.btn_x4_attention};
        String[] titles = {"Android Use Guidance", "PC Use Guidance", "Use Mattters Needing Attention"};
        for (int i = 0; i < 3; i++) {
            guides.findViewById(buttons[i]).performClick();
            PdfActivity pdf = next(guides, PdfActivity.class);
            assertEquals(titles[i], ((Toolbar) pdf.findViewById(R.id.title_work)).getTitle().toString());
            StringBuilder shown = new StringBuilder();
            // This Canvas records drawText calls instead of painting, so the test can read the
            // text the PDF view drew.
            pdf.findViewById(R.id.pdfview).draw(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    shown.append(text);
                }
            });
            // Each guide is expected to have exactly one page.
            assertEquals("page 1 / 1", shown.toString());
        }
    }

    @Test
    public void aboutShowsVersionsAndCompanyLink() {
        // The input registers are set before login, so the About screen reads them; 0x1203 is
        // expected to show as 1.2.3 and 40800 as 240800.
        controller.input[29] = 0x1203;
        controller.input[30] = 40800;
        WorkActivity work = loginToWork();
        shadowOf(work).clickMenuItem(R.id.action_about);
        AboutActivity about = next(work, AboutActivity.class);
        assertEquals("About", ((Toolbar) about.findViewById(R.id.title_work)).getTitle().toString());
        assertEquals("App version: 1.1.6", text(about, R.id.tv_softwarvertion));
        assertEquals("Firmware app version: 1.2.3", text(about, R.id.tv_firmware_app_version));
        assertEquals("Firmware version: 240800", text(about, R.id.tv_firmware_version));
        TextView link = (TextView) about.findViewById(R.id.tv_company_address);
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, link.getCurrentTextColor());
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        // Clicking the first link starts an activity whose data string is the link's URL.
        spans[0].onClick(link);
        assertEquals("http://www.pv.example", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void twoBackPressesWithinTwoSecondsExit() throws Exception {
        WorkActivity work = loginToWork();
        // Communication's socket field is private, so reflection reads it to see whether the exit
        // closes it.
        Field field = Communication.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(comm);

        back(work);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2.1 seconds is past the two-second window, so the next press counts as a new first press
        // and does not exit.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        back(work);
        assertFalse(work.isFinishing());
        assertFalse(socket.isClosed());

        // 1.5 seconds after that press, the third press falls inside the window and exits.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        back(work);
        assertTrue(work.isFinishing());
        assertTrue(socket.isClosed());
    }

    private static void back(WorkActivity work) {
        work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
