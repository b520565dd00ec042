// Stand-in for the Facebook SDK Graph response (com.facebook.Response): what the stand-in Request
// answered, the user or null.
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {

	private final GraphUser user;

	Response(GraphUser user) {
		this.user = user;
	}

	public GraphUser getGraphUser() {
		return user;
	}
}
