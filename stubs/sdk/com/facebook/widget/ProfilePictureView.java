// Stand-in for the Facebook SDK avatar widget (com.facebook.widget.ProfilePictureView). No network: a
// plain empty FrameLayout placeholder that keeps the profile id it is given.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	private String profileId;

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		setContentDescription(profileId);
	}

	public String getProfileId() {
		return profileId;
	}
}
