/*
 * The text itself is the button: its label follows the active Facebook session, and a click either
 * starts the host's login or logs out. After a logout it asks the drawer to update, and with no
 * open session that empties the cart.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.ixdator.com.c88.AppMakerFacebookActivity;
import cn.ixdator.com.c88.R;

import com.facebook.Session;

/**
 * The Facebook login toggle of the shop screens: while no session is open it starts the host
 * screen's Facebook login; while one is, it closes it and empties the cart drawer given by setDrawer.
 */
public class FacebookShopLoginView extends TextView implements View.OnClickListener {
	/**
	 * Optional; without it, a logout leaves the cart list as it was.
	 */
	private BranchCertSlidingDrawer mDrawer;

	public FacebookShopLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		updateView();
	}

	public void setDrawer(BranchCertSlidingDrawer drawer) {
		mDrawer = drawer;
	}

	/** Shows the state of the active Facebook session. */
	public void updateView() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? R.string.shop2_more_logout : R.string.shop2_more_login);
	}

	@Override
	public void onClick(View v) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			updateView();
			if (mDrawer != null) {
				// getContext() must be an Activity for this cast.
				mDrawer.updateView((Activity) getContext());
			}
		} else if (getContext() instanceof AppMakerFacebookActivity) {
			((AppMakerFacebookActivity) getContext()).onClickLogin();
		}
	}
}
