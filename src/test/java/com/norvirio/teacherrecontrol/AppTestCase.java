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
import com.norvirio.teacherrecontrol.util.ImageLoader;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
        // Image requests that an earlier test left waiting for the storage permission are dropped,
        // as a new process starts without them.
        for (String waiting : new String[] {"pendingDecodes", "pendingDownloads"}) {
            try {
                Field queue = ImageLoader.class.getDeclaredField(waiting);
                queue.setAccessible(true);
                ((List<?>) queue.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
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
        pointedAt("https://127.0.0.1:1/nanny/", steps);
    }

    private static void pointedAt(String url, Runnable steps) {
        String base = System.getProperty("nanny.baseUrl");
        System.setProperty("nanny.baseUrl", url);
        try {
            steps.run();
        } finally {
            System.setProperty("nanny.baseUrl", base);
        }
    }

    /**
     * Runs steps with each of the app's calls answered by body, as a server may answer that the
     * stand-in never does (a reply without desc); the answering server uses the stand-in's key.
     */
    protected static void answered(String body, Runnable steps) {
        HttpsServer server;
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore") + ".key.p12"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        try {
            pointedAt("https://127.0.0.1:" + server.getAddress().getPort() + "/nanny/", steps);
        } finally {
            server.stop(0);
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

    /** The password as the app sends it to the server and keeps it after a login. */
    protected static String saved(String password) {
        return AppUtils.md5(password + "YOUR_PASSWORD_SALT");
    }

    /** Logs in as the seed teacher as LoginActivity does: saved credentials and the session. */
    protected static SchoolInfoResponse logIn() {
        AppUtils.putPreference(app(), "teacherPhone", PHONE);
        AppUtils.putPreference(app(), "loginPassword", saved(PASSWORD));
        final String[] reply = new String[1];
        new ApiService().loginTeacher(PHONE, saved(PASSWORD), new RequestThread.RequestListener() {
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
