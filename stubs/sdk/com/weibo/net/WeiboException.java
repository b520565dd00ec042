// Stand-in for the Weibo SDK API error (com.weibo.net.WeiboException): reported by the stand-in Weibo
// when a call needs a token and none is set.
package com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
