// Stand-in for the Facebook SDK session state (com.facebook.SessionState): the states the stand-in
// Session goes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED
}
