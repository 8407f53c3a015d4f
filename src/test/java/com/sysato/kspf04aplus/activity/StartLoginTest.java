package com.sysato.kspf04aplus.activity;

import com.sysato.kspf04aplus.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class StartLoginTest extends AppTestBase {

    @Test
    public void startShowsSplashThenGuideThenLogin() {
        waitConnected();
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        waitUntil(welcome::isFinishing);
        GuideActivity guide = next(welcome, GuideActivity.class);
        waitUntil(guide::isFinishing);
        next(guide, LoginActivity.class);
    }

    @Test
    public void loginReadsAllDataAndOpensMainScreen() {
        controller.input[30] = 40713;
        loginToWork();
        org.junit.Assert.assertEquals("240713", com.sysato.kspf04aplus.comman.MyApplication.getSharePreferenceUtil().getString("sp_frmware_version", ""));
    }
}
