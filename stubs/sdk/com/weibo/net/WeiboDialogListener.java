// Stand-in for the Weibo SDK login listener (com.weibo.net.WeiboDialogListener), called by the stand-in
// Weibo.authorize login dialog.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(DialogError e);

	void onCancel();
}
