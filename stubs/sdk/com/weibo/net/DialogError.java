// Stand-in for the Weibo SDK dialog error (com.weibo.net.DialogError): reported by the stand-in login
// dialog when no user name was typed.
package com.weibo.net;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
