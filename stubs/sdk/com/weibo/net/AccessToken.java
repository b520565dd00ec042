// Stand-in for the Weibo SDK access token (com.weibo.net.AccessToken): a local token and the user name
// that the stand-in login dialog signed in.
package com.weibo.net;

public class AccessToken {

	private final String token;
	private final String userName;

	public AccessToken(String token, String userName) {
		this.token = token;
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}
}
