// Stand-in for the Weibo SDK helper class (com.weibo.net.Utility): only clearCookies, which empties
// Android's CookieManager.
package com.weibo.net;

import android.content.Context;
import android.webkit.CookieManager;

public class Utility {

	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
