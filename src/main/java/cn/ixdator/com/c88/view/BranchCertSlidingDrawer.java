/*
 * Extends the product cart with a branch id and a total. loadCert remembers the user and asks the
 * server for that user's cart at this branch, and the handler here, not the product cart's, fills
 * the list and the total from the answer. Check-out sends the remembered user's cart as an order;
 * on the answer it shows the server's message and reloads. setCID must run before loading so the
 * branch id is known.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchCheckOutEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetBranchCartEvent;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import com.baidu.api.Baidu;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The cart of a branch shop at the branch of its screen (the screen's cps_id extra): what the
 * signed-in user (or, with login switched off, nobody in particular) has put in it, with the specs,
 * counts and total, under the cart message; its check-out turns the cart into an order. Opening it
 * reloads it; while no Baidu user is signed in outside Taiwan it signs one in itself and then tells
 * the screen through its IRefreshWeiboCallback. The sign-in steps are the product cart's.
 */
public class BranchCertSlidingDrawer extends ShoppingCertSlidingDrawer {

	/** The user whose cart was last loaded: a Facebook or Baidu id, or null. */
	public String fb_id;
	/**
	 * Read from the starting Intent in setCID; it is null before that call or when the extra is
	 * absent.
	 */
	private String cps_id;
	private TextView mTotal;

	/**
	 * Handles this class's requests in place of the product cart's private handler; unlike that
	 * one, it does not check whether a user is still signed in.
	 */
	private EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Messages with any other what value are ignored.
			if (msg.what != 10001) {
				return;
			}
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))).getDocumentElement();
				if (getClassName(msg).equals(GetBranchCartEvent.class.getName())) {
					NodeList items = root.getElementsByTagName("list");
					// The list is rebuilt from scratch on every cart answer, so an answer with no
					// list elements leaves it empty.
					mAdapter.clear();
					for (int i = 0; i < items.getLength(); i++) {
						Element item = (Element) items.item(i);
						String spec = text(item, "spec");
						// sg_name "Tea" with spec "large" gives "Tea (large)"; with an empty or
						// missing spec it is just "Tea".
						String name = text(item, "sg_name") + (spec.length() > 0 ? " (" + spec + ")" : "");
						mAdapter.add(mContext.getString(R.string.cert_item, name, text(item, "sg_count")));
					}
					mTotal.setText(mContext.getString(R.string.branch_cert_total, text(root, "total")));
				} else if (getClassName(msg).equals(BranchCheckOutEvent.class.getName())) {
					Toast.makeText(mContext, text(root, "message"), Toast.LENGTH_SHORT).show();
					// Reloads for the same user so the list shows the cart as the server holds it
					// after check-out.
					loadCert(fb_id);
				}
			} catch (Exception e) {
				// Any failure, bad XML included, leaves the list and total as they were.
				YoliBLog.e("branch cart: " + e);
			}
		}
	};

	public BranchCertSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Outside Taiwan the branch shop signs in with Baidu alone. */
	@Override
	void reload() {
		// With login off or in Taiwan the product cart's steps apply unchanged; otherwise Baidu is
		// used whatever getSNSLoginType returns.
		if (!Utility.getLoginSwitch() || Utility.isTaiwan()) {
			super.reload();
		} else if (new Baidu(Utility.getBaiduAPIKey(), mContext).isSessionValid()) {
			syncBaidu();
		} else {
			loginBaidu();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTotal = (TextView) findViewById(R.id.cert_total);
		findViewById(R.id.cert_checkout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty cart sends nothing; fb_id can still be null here, for example with
				// login switched off.
				if (mAdapter.getCount() > 0) {
					BranchCheckOutEvent event = new BranchCheckOutEvent(mContext, Utility.getAID(), Utility.getWMID(),
							fb_id, moid, apid, cid, cps_id);
					event.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(event);
				}
			}
		});
	}

	/** The module of the cart; its branch is the cps_id the screen was started with. */
	@Override
	public void setCID(String moid, String apid, String cid) {
		super.setCID(moid, apid, cid);
		// mContext must be the Activity that was started with the cps_id extra.
		cps_id = ((Activity) mContext).getIntent().getStringExtra("cps_id");
	}

	@Override
	void loadCert(String user) {
		// Stored before the request so that a later check-out, and the reload after it, use this
		// same user.
		fb_id = user;
		GetBranchCartEvent event = new GetBranchCartEvent(mContext, Utility.getAID(), user, moid, apid, cid, cps_id);
		event.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(event);
	}

	@Override
	void clearCert() {
		// fb_id is cleared at once, while the list and total are emptied on the main thread,
		// because this is also called from sign-in service callbacks.
		fb_id = null;
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.clear();
				mTotal.setText("");
			}
		});
	}
}
