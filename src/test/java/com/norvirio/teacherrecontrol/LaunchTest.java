package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class LaunchTest extends AppTestCase {

    @Test
    public void withoutSavedLoginTheSplashLeadsToLogin() {
        assertTrue(app() instanceof TCApp);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        pass(Duration.ofMillis(2900));
        assertFalse(start.get().isFinishing());
        pass(Duration.ofMillis(200));
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());
    }
}
