package com.norvirio.teacherrecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app on Robolectric, the Android host here: the backend stand-in, then the launcher
 * StartActivity with TCApp from the manifest. It waits out the splash and prints the screen reached
 * and its texts. -Dphone=... -Dpassword=... save a login first, as a past login would have.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		BackendServer.start();
		String phone = System.getProperty("phone");
		String password = System.getProperty("password");
		if (phone != null && password != null) {
			AppUtils.putPreference(RuntimeEnvironment.getApplication(), "teacherPhone", phone);
			AppUtils.putPreference(RuntimeEnvironment.getApplication(), "loginPassword", AppUtils.md5(password + "YOUR_PASSWORD_SALT"));
		}
		Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		run(Duration.ofSeconds(4));
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			run(Duration.ofSeconds(3));
		}
		System.out.println("\n==== screen: " + screen.getClass().getSimpleName() + " ====");
		printTexts(screen.getWindow().getDecorView());
		System.out.println("====");
	}

	/** Lets real time pass for the network while the main looper runs the app's clock alike. */
	private static void run(Duration time) throws InterruptedException {
		for (long ms = 0; ms < time.toMillis(); ms += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println("  " + shown.replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
