/*
 * Each time it opens, it chooses a sign-in route from the settings: no user with login off,
 * Facebook in Taiwan, otherwise Weibo or Baidu according to getSNSLoginType. Each route finds the
 * signed-in user's id, signing the user in first if needed, and passes it to loadCert, which
 * queues a cart request whose answer the private handler turns into list rows. Missing sessions
 * and service errors empty the list through clearCert, which posts to the main thread because
 * service callbacks may come from other threads. The context must be an Activity, and setCID must
 * run before the first load.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import cn.ixdator.com.c88.CommodityActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetShoppingCartListEvent;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The cart of a product module: what the signed-in user (or, with login switched off, nobody in
 * particular) has ordered there, as the server holds it, under the cart message. Opening it
 * reloads it; while no Weibo or Baidu user is signed in it signs one in itself and then tells the
 * screen through its IRefreshWeiboCallback. BranchCertSlidingDrawer shares its sign-in steps.
 */
public class ShoppingCertSlidingDrawer extends SlidingDrawer {
	/**
	 * The Baidu user-info endpoint that syncBaidu queries.
	 */
	private static final String BAIDU_USER_URL = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";

	/**
	 * The view's context; the sign-in and update methods cast it to Activity.
	 */
	Context mContext;
	/**
	 * Module ids sent with every cart request, null until setCID; they are package-private so that
	 * BranchCertSlidingDrawer sends them too.
	 */
	String moid, apid, cid;
	private CommodityActivity.IRefreshWeiboCallback mRefreshCallback;
	private TextView mMessage;
	/**
	 * Created in onFinishInflate and holds one formatted string per cart item.
	 */
	ArrayAdapter<String> mAdapter;
	/**
	 * Lets callbacks from worker threads change the list on the main thread.
	 */
	final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// a cart that arrives after the user signed out is not shown
			if (msg.what == 10001 && getClassName(msg).equals(GetShoppingCartListEvent.class.getName()) && signedIn()) {
				try {
					NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))
							.getDocumentElement().getElementsByTagName("list");
					// The list is rebuilt from scratch on each answer, so an answer with no list
					// elements empties it.
					mAdapter.clear();
					for (int i = 0; i < items.getLength(); i++) {
						Element item = (Element) items.item(i);
						// Each row is cert_item filled with the item's title and count.
						mAdapter.add(mContext.getString(R.string.cert_item, text(item, "title"), text(item, "count")));
					}
				} catch (Exception e) {
					// An answer that cannot be parsed leaves the list as it was.
					YoliBLog.e("cart: " + e);
				}
			}
		}
	};

	public ShoppingCertSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Every opening of the drawer triggers a reload; nothing loads while it stays closed.
		setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				reload();
			}
		});
	}

	/** Reloads the cart, signing a user in first when login is on and no one is. */
	void reload() {
		// Route order: login off requests the cart with no user; Taiwan uses Facebook; login type
		// 0 uses Weibo and 1 uses Baidu; any other type does nothing.
		if (!Utility.getLoginSwitch()) {
			updateCert();
		} else if (Utility.isTaiwan()) {
			updateView((Activity) mContext);
		} else if (Utility.getSNSLoginType() == 0) {
			// A valid session skips the dialog; otherwise loginWeibo signs the user in and then
			// syncs.
			if (Weibo.getInstance().isSessionValid()) syncWeibo(); else loginWeibo();
		} else if (Utility.getSNSLoginType() == 1) {
			if (new Baidu(Utility.getBaiduAPIKey(), mContext).isSessionValid()) syncBaidu(); else loginBaidu();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMessage = (TextView) findViewById(R.id.cert_message);
		// The adapter exists only after inflation, and both reload and clearCert use it.
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.cert_list)).setAdapter(mAdapter);
	}

	/**
	 * Must be called before the first load, because the values are read each time a request is
	 * built.
	 */
	public void setCID(String moid, String apid, String cid) {
		this.moid = moid;
		this.apid = apid;
		this.cid = cid;
	}

	public void setCertMessage(String message) {
		mMessage.setText(message);
	}

	public void setRefeshCallback(CommodityActivity.IRefreshWeiboCallback callback) {
		mRefreshCallback = callback;
	}

	/** Reloads the cart with no user: login is switched off. */
	public void updateCert() {
		loadCert(null);
	}

	/** Reloads the cart of the Facebook user, or empties it while no one is signed in. */
	public void updateView(Activity activity) {
		final Session session = Session.getActiveSession();
		// Without an open session the list is emptied and no request goes out.
		if (session == null || !session.isOpened()) {
			clearCert();
			return;
		}
		Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// An answer for a session that has since closed or changed is dropped.
				if (session == Session.getActiveSession() && user != null) {
					loadCert(user.getId());
				}
			}
		}));
	}

	/** Reloads the cart of the Weibo user, or empties it while no one is signed in. */
	public void syncWeibo() {
		if (!Weibo.getInstance().isSessionValid()) {
			clearCert();
			return;
		}
		// GetMyself is started on a new thread, so its callbacks may come from outside the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				Weibo.getInstance().GetMyself((Activity) mContext, new AsyncWeiboRunner.RequestListenerWeibo() {
					@Override
					public void onComplete(String response) {
						// The Weibo answer carries the user id under "id".
						loadUser(response, "id");
					}

					@Override
					public void onIOException(IOException e) {
					}

					@Override
					public void onError(WeiboException e) {
						// A service error empties the list so that no cart from before is left
						// showing.
						clearCert();
					}
				});
			}
		}.start();
	}

	/** Reloads the cart of the Baidu user, or empties it while no one is signed in. */
	public void syncBaidu() {
		Baidu baidu = new Baidu(Utility.getBaiduAPIKey(), mContext);
		if (!baidu.isSessionValid()) {
			clearCert();
			return;
		}
		// A POST with no parameters; the Baidu answer carries the user id under "userid".
		new AsyncBaiduRunner(baidu).request(BAIDU_USER_URL, null, "POST", new AsyncBaiduRunner.RequestListener() {
			@Override
			public void onComplete(String response) {
				loadUser(response, "userid");
			}

			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onBaiduException(BaiduException e) {
				clearCert();
			}
		});
	}

	/** Signs a Weibo user in (at once while a session is valid), then reloads the cart and tells the screen. */
	public void loginWeibo() {
		Weibo.getInstance().authorize((Activity) mContext, new WeiboDialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// After a successful sign-in the cart reloads and then the screen's callback runs,
				// if one is set; failed or cancelled dialogs change nothing.
				syncWeibo();
				if (mRefreshCallback != null) mRefreshCallback.onRefreshView();
			}

			@Override
			public void onWeiboException(WeiboException e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	void loginBaidu() {
		new Baidu(Utility.getBaiduAPIKey(), mContext).authorize((Activity) mContext, false, true,
				new BaiduDialog.BaiduDialogListener() {
					@Override
					public void onComplete(Bundle values) {
						// Same as loginWeibo: a completed dialog syncs and notifies the screen,
						// and errors and cancels are ignored.
						syncBaidu();
						if (mRefreshCallback != null) mRefreshCallback.onRefreshView();
					}

					@Override
					public void onBaiduException(BaiduException e) {
					}

					@Override
					public void onError(BaiduDialogError e) {
					}

					@Override
					public void onCancel() {
					}
				});
	}

	private void loadUser(String json, String idKey) {
		try {
			// A missing key or malformed JSON is logged, and no cart request is sent.
			loadCert(new JSONObject(json).getString(idKey));
		} catch (JSONException e) {
			YoliBLog.e("cart user: " + e);
		}
	}

	/**
	 * fb_id holds whichever id the route produced (Facebook, Weibo or Baidu), or null with login
	 * off.
	 */
	void loadCert(String fb_id) {
		GetShoppingCartListEvent event = new GetShoppingCartListEvent(mContext, Utility.getAID(),
				Utility.getWMID(), fb_id, moid, apid, cid);
		event.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(event);
	}

	private boolean signedIn() {
		// Follows reload's choice of route, except that any login type other than 0 is checked as
		// Baidu.
		if (!Utility.getLoginSwitch()) {
			return true;
		} else if (Utility.isTaiwan()) {
			Session session = Session.getActiveSession();
			return session != null && session.isOpened();
		} else if (Utility.getSNSLoginType() == 0) {
			return Weibo.getInstance().isSessionValid();
		}
		return new Baidu(Utility.getBaiduAPIKey(), mContext).isSessionValid();
	}

	void clearCert() {
		// Posted because callers include Weibo and Baidu callbacks; only the list is emptied, and
		// the cart message stays.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.clear();
			}
		});
	}

	static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		// getElementsByTagName searches all descendants, so the first matching element at any
		// depth is used; when none exists the result is "".
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}
}
