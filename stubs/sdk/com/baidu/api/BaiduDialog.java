// Stand-in for the Baidu OAuth SDK login dialog (com.baidu.api.BaiduDialog). Instead of the web login page
// it shows a small AlertDialog where the user types a name; OK signs that name in, Cancel reports onCancel.
package com.baidu.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

public class BaiduDialog {

	public interface BaiduDialogListener {
		void onComplete(Bundle values);

		void onBaiduException(BaiduException e);

		void onError(BaiduDialogError e);

		void onCancel();
	}

	static void show(Activity activity, final Baidu baidu, final BaiduDialogListener listener) {
		final EditText name = new EditText(activity);
		name.setHint("user name");
		new AlertDialog.Builder(activity).setTitle("Baidu").setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String userName = name.getText().toString().trim();
						if (userName.length() == 0) {
							listener.onError(new BaiduDialogError("empty user name"));
						} else {
							listener.onComplete(baidu.signIn(userName));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				}).show();
	}
}
