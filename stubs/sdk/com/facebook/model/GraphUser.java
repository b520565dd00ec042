// Stand-in for the Facebook SDK user object (com.facebook.model.GraphUser): the id and name of the user
// signed in on the stand-in Session.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();
}
