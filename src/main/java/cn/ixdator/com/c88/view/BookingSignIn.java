/*
 * Switches the booking form between its two states by toggling the same six views in opposite
 * directions and moving the mask: under the title bar when signed in, and at a computed offset
 * when signed out. Both methods look the views up by id in the given layout, so that layout must
 * contain all of them.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.pic.PicImageView;

/**
 * The signed-in and signed-out looks of the booking form, as Type1BaiduBookingView sets them, for
 * its Weibo and Facebook subclasses.
 */
class BookingSignIn {

	/** Uncovers the form and shows the user; icon may be null (no picture). */
	static void showSignedIn(RelativeLayout view, String name, String icon) {
		view.findViewById(R.id.sina_logout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.sina_name).setVisibility(View.VISIBLE);
		view.findViewById(R.id.sina_login).setVisibility(View.GONE);
		view.findViewById(R.id.unlogin_mask).setVisibility(View.GONE);
		view.findViewById(R.id.booking_data_tab_layout).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.sina_name)).setText(name);
		// With a null icon the picture view keeps its current visibility and image.
		if (icon != null) {
			PicImageView pic = (PicImageView) view.findViewById(R.id.sina_pic);
			pic.setVisibility(View.VISIBLE);
			pic.setPic(icon);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The mask wraps its content under title_layout, which uncovers the rest of the form.
		params.addRule(RelativeLayout.BELOW, R.id.title_layout);
		view.findViewById(R.id.mask).setLayoutParams(params);
	}

	/** Covers the form again with the sign-in button. */
	static void showSignedOut(RelativeLayout view) {
		view.findViewById(R.id.sina_logout).setVisibility(View.GONE);
		view.findViewById(R.id.sina_pic).setVisibility(View.GONE);
		view.findViewById(R.id.sina_name).setVisibility(View.GONE);
		view.findViewById(R.id.sina_login).setVisibility(View.VISIBLE);
		view.findViewById(R.id.unlogin_mask).setVisibility(View.VISIBLE);
		view.findViewById(R.id.booking_data_tab_layout).setVisibility(View.GONE);
		// The view's context must be an Activity for the cast that reads the screen size.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The arithmetic is integer: on a 720-pixel-wide screen with density 2, 720 / 32 = 22,
		// times 15 is 330, and 53 × 2 + 0.5 truncates to 106, so the top margin is 436 pixels.
		params.topMargin = dm.widthPixels / 32 * 15 + (int) (53 * dm.density + 0.5f);
		view.findViewById(R.id.mask).setLayoutParams(params);
	}
}
