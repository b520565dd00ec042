/*
 * A single button that follows the active Facebook session: signed out, it starts the host's
 * login; signed in, it sends message 0 to the add-question handler. Like FacebookLoginView it does
 * not watch the session, so updateView must be called after login, and every call with an open
 * session sends the profile to the server again.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ixdator.com.c88.AppMakerFacebookActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.tool.Utility;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * The Facebook login of the Q&A screens. Its button starts the host screen's Facebook login while no
 * session is open; once one is, it asks for the add-question dialog through the handler given by
 * setAddQuestionHandler, and the user's profile goes to the server, which signs the user's questions
 * with it.
 */
public class FacebookQALoginView extends LinearLayout implements View.OnClickListener {
	private Button mButton;
	/**
	 * Optional; while it is null, clicks made while signed in do nothing.
	 */
	private Handler mAddQuestionHandler;

	public FacebookQALoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mButton = new Button(context);
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mButton.setOnClickListener(this);
		updateView();
	}

	public void setAddQuestionHandler(Handler handler) {
		mAddQuestionHandler = handler;
	}

	/** Shows the state of the active Facebook session and hands its user's profile to the server. */
	public void updateView() {
		final Session session = Session.getActiveSession();
		boolean open = session != null && session.isOpened();
		mButton.setText(open ? R.string.add_question : R.string.shop2_more_login);
		if (open) {
			Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// Skipped when the session has closed or changed since the request, so a
					// profile from an old session is never sent.
					if (session == Session.getActiveSession() && user != null) {
						// Sends the Facebook id and name, "0" and null for two further fields, and
						// a Graph picture address built from the id; no handler is attached here,
						// so nothing in this view receives the answer.
						ConnectionService.getInstance().addAction(new UpdateFBInfoEvent(getContext(), Utility.getAID(),
								Utility.getWMID(), user.getId(), user.getName(), "0", null,
								"http://graph.facebook.com/" + user.getId() + "/picture"));
					}
				}
			}));
		}
	}

	@Override
	public void onClick(View v) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			if (mAddQuestionHandler != null) {
				// Only what 0 is sent, and the message carries no data.
				mAddQuestionHandler.sendEmptyMessage(0);
			}
		} else if (getContext() instanceof AppMakerFacebookActivity) {
			((AppMakerFacebookActivity) getContext()).onClickLogin();
		}
	}
}
