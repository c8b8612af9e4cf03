package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.util.AppPaths;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app on Robolectric against the backend stand-in, which is started once and put back to
 * its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String PHONE = "13800000000";
    protected static final String PASSWORD = "123456";

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Before
    public void resetApp() {
        BackendServer.reset();
        SessionManager.getInstance().setSchoolInfo(null);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper while real time passes, until done holds; fails after 10 s. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets app time pass on the main looper (delayed posts, countdowns). */
    protected static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs steps with the app pointed at a closed port, so that its network calls fail. */
    protected static void offline(Runnable steps) {
        String base = System.getProperty("nanny.baseUrl");
        System.setProperty("nanny.baseUrl", "https://127.0.0.1:1/nanny/");
        try {
            steps.run();
        } finally {
            System.setProperty("nanny.baseUrl", base);
        }
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** Asserts that from started the given screen next and opens it with that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** What util/FileLogger has written so far. */
    protected static String logFile() {
        try {
            return new String(Files.readAllBytes(Paths.get(AppPaths.teacherDir, "norvirio.txt")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Logs in as the seed teacher as LoginActivity does: saved credentials and the session. */
    protected static SchoolInfoResponse logIn() {
        AppUtils.putPreference(app(), "teacherPhone", PHONE);
        AppUtils.putPreference(app(), "loginPassword", PASSWORD);
        final String[] reply = new String[1];
        new ApiService().loginTeacher(PHONE, AppUtils.md5(PASSWORD + "YOUR_PASSWORD_SALT"), new RequestThread.RequestListener() {
            public void onStart(String methodName) {
            }

            public void onSuccess(String methodName, String responseObj) {
                reply[0] = responseObj;
            }

            public void onFailure(String methodName, String responseObj) {
                reply[0] = "failed";
            }
        });
        await(() -> reply[0] != null);
        SchoolInfoResponse info = new Gson().fromJson(reply[0], SchoolInfoResponse.class);
        SessionManager.getInstance().setSchoolInfo(info);
        return info;
    }
}
