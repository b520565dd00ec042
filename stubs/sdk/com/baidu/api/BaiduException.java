// Stand-in for the Baidu OAuth SDK API error (com.baidu.api.BaiduException): reported by the stand-in
// AsyncBaiduRunner when there is no session or the URL is not one it answers.
package com.baidu.api;

public class BaiduException extends Exception {

	public BaiduException(String message) {
		super(message);
	}
}
