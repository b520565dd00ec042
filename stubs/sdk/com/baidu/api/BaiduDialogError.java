// Stand-in for the Baidu OAuth SDK dialog error (com.baidu.api.BaiduDialogError): reported by the
// stand-in login dialog when no user name was typed.
package com.baidu.api;

public class BaiduDialogError extends Throwable {

	public BaiduDialogError(String message) {
		super(message);
	}
}
