/*
 * Runs the splash screen. With no saved login, it opens the login screen after about three
 * seconds. With a saved phone and password, it logs in while the splash is showing and then opens
 * main. splashDone is a private static, so it is reset by reflection before each test.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class LaunchTest extends AppTestCase {

    @Before
    public void splashNotShownYet() throws Exception {
        // Forcing splashDone to false gives every test the same starting state, whatever order the
        // tests run in.
        java.lang.reflect.Field done = StartActivity.class.getDeclaredField("splashDone");
        done.setAccessible(true);
        done.set(null, false);
    }

    @Test
    public void withoutSavedLoginTheSplashLeadsToLogin() {
        assertTrue(app() instanceof TCApp);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // At 2900 ms the splash is still open, and by 3100 ms it has started login and is
        // finishing, which bounds the delay between those times.
        pass(Duration.ofMillis(2900));
        assertFalse(start.get().isFinishing());
        pass(Duration.ofMillis(200));
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void savedLoginLogsInDuringTheSplashAndOpensMain() {
        AppUtils.putPreference(app(), "teacherPhone", PHONE);
        AppUtils.putPreference(app(), "loginPassword", saved(PASSWORD));
        StartActivity start = start(StartActivity.class);
        // Login finishes while the splash is still up, and the screen keeps waiting out its delay
        // before moving to main.
        await(() -> SessionManager.getInstance().getSchoolInfo() != null);
        assertFalse(start.isFinishing());
        pass(Duration.ofSeconds(3));
        next(start, MainActivity.class);
        assertEquals("1001", SessionManager.getInstance().getSchoolInfo().teacher.teacherId);
    }
}
