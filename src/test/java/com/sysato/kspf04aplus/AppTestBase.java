package com.sysato.kspf04aplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.sysato.kspf04aplus.activity.LoginActivity;
import com.sysato.kspf04aplus.activity.WorkActivity;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import controller.ControllerStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (MyApplication, then screens from the launcher on), against a
 * fresh controller stand-in on 127.0.0.1 that sp_net_ip and sp_net_port point at before
 * MyApplication.onCreate runs (robolectric.properties names TestApplication for every test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ControllerStub controller;

    /** MyApplication as the manifest names it, with the preferences set first. */
    public static class TestApplication extends MyApplication {
        @Override
        public void onCreate() {
            try {
                controller = new ControllerStub(0);
                controller.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            getSharedPreferences("ksp_f04a_plus", MODE_PRIVATE).edit()
                    .putString("sp_net_ip", "127.0.0.1").putInt("sp_net_port", controller.getPort()).commit();
            super.onCreate();
        }
    }

    protected ModbusCommand command = ModbusCommand.getInstance();
    protected Communication comm = Communication.getInstance();

    @After
    public void tearDownController() {
        comm.stopConnect();
        command.clearCommand();
        command.clearCommFaiedTimes();
        command.canWrite = true;
        controller.stop();
    }

    /** Runs the main looper in 10 ms steps of its clock, as time passes, until done holds. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitConnected() {
        waitUntil(() -> comm.isConnect);
    }

    /** Waits until the queued orders have all been answered or given up. */
    protected void waitBatch() {
        waitUntil(() -> command.canWrite && command.isEmpty());
    }

    /** Logs in with the controller's password "123456" and returns the main screen. */
    protected WorkActivity loginToWork() {
        setPassword("123456");
        waitConnected();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        return next(login, WorkActivity.class);
    }

    /** Stores a password in the controller's registers 161 to 164, high byte first. */
    protected static void setPassword(String password) {
        byte[] b = java.util.Arrays.copyOf(password.getBytes(), 6);
        controller.hold[161] = password.length();
        for (int i = 0; i < 3; i++) {
            controller.hold[162 + i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
        }
    }

    /** The screen that the given one started last, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null
                && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
