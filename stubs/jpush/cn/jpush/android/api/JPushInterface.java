// Stand-in for the JPush push SDK (not served by any package registry): only the members this app
// calls. No push server is reached; tags are kept in memory and confirmed at once.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static Set<String> tags = new LinkedHashSet<String>();

	public static void init(Context context) {
	}

	/** Keeps the tags and answers success (0) on the main thread, as the SDK does. */
	public static void setTags(Context context, final Set<String> newTags, final TagAliasCallback callback) {
		tags = new LinkedHashSet<String>(newTags);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.gotResult(0, null, tags);
				}
			}
		});
	}
}
