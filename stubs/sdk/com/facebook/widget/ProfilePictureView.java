// Stand-in for the Facebook SDK avatar widget (com.facebook.widget.ProfilePictureView). No network: a
// FrameLayout placeholder, a solid purple square, labelled with the profile id it is given.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	private static final int PLACEHOLDER = 0xFF8C3CA0;

	public ProfilePictureView(Context context) {
		super(context);
		setBackgroundColor(PLACEHOLDER);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(PLACEHOLDER);
	}

	public void setProfileId(String profileId) {
		setContentDescription(profileId);
	}
}
