// Stand-in for ShareSDK (not served by any package registry): nothing to set up, since
// OnekeyShare hands its content to Android's own share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
