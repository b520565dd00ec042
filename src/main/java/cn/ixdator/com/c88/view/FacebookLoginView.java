/*
 * Builds its picture, name and button in code and mirrors the active Facebook session in them. It
 * does not watch the session itself: the host must call updateView after a login completes, while
 * a logout through its own button refreshes it at once. The user's id and name come from an
 * asynchronous me request, so they appear some time after updateView.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.AppMakerFacebookActivity;
import cn.ixdator.com.c88.R;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

/**
 * The Facebook login widget: while a session is open, the user's picture and name with a logout
 * button; while none is, a login button that starts the host screen's Facebook login (unless
 * setLoginView(false): the host signs in through another widget).
 */
public class FacebookLoginView extends LinearLayout implements View.OnClickListener {
	private ProfilePictureView mPicture;
	private TextView mName;
	private Button mButton;
	/**
	 * False hides the button while signed out, which leaves nothing to press.
	 */
	private boolean mLoginView = true;

	public FacebookLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		// 40 dp converted to pixels and truncated: 60 at density 1.5.
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		mPicture = new ProfilePictureView(context);
		mName = new TextView(context);
		mButton = new Button(context);
		addView(mPicture, new LayoutParams(size, size));
		// Zero width with weight 1 lets the name take all the space the picture and the button
		// leave.
		addView(mName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mButton.setOnClickListener(this);
		updateView();
	}

	public void setLoginView(boolean loginView) {
		mLoginView = loginView;
		updateView();
	}

	/** Shows the state of the active Facebook session. */
	public void updateView() {
		final Session session = Session.getActiveSession();
		boolean open = session != null && session.isOpened();
		mPicture.setVisibility(open ? VISIBLE : GONE);
		mName.setVisibility(open ? VISIBLE : GONE);
		mButton.setText(open ? R.string.facebook_logout : R.string.facebook_login);
		// The button is hidden only when no session is open and setLoginView(false) has been
		// called.
		mButton.setVisibility(open || mLoginView ? VISIBLE : GONE);
		if (open) {
			Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// An answer for a session that has since closed or been replaced is dropped;
					// until an answer arrives, the previous name and picture stay.
					if (session == Session.getActiveSession() && user != null) {
						mPicture.setProfileId(user.getId());
						mName.setText(user.getName());
					}
				}
			}));
		}
	}

	@Override
	public void onClick(View v) {
		// With any host other than AppMakerFacebookActivity, a click while signed out does
		// nothing.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Also erases the cached token instead of only closing the session.
			session.closeAndClearTokenInformation();
			updateView();
		} else if (getContext() instanceof AppMakerFacebookActivity) {
			((AppMakerFacebookActivity) getContext()).onClickLogin();
		}
	}
}
