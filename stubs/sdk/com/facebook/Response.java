// Stand-in for the Facebook SDK Graph response (com.facebook.Response): the app reads the user from the
// callback's own argument, so it holds nothing.
package com.facebook;

public class Response {

	Response() {
	}
}
