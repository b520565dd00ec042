package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.CommodityActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchCheckOutEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetBranchCartEvent;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The cart of a branch shop at the branch of its screen (the screen's cps_id extra): what the
 * signed-in user (or, with login switched off, nobody in particular) has put in it, with the specs,
 * counts and total, under the cart message; its check-out turns the cart into an order. Opening it
 * reloads it; while no Baidu user is signed in outside Taiwan it signs one in itself and then tells
 * the screen through its IRefreshWeiboCallback.
 */
public class BranchCertSlidingDrawer extends SlidingDrawer {
	private static final String BAIDU_USER_URL = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";

	/** The user whose cart was last loaded: a Facebook or Baidu id, or null. */
	public String fb_id;
	private Context mContext;
	private String moid, apid, cid, cps_id;
	private CommodityActivity.IRefreshWeiboCallback mRefreshCallback;
	private TextView mMessage;
	private TextView mTotal;
	private ArrayAdapter<String> mAdapter;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what != 10001) {
				return;
			}
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))).getDocumentElement();
				if (getClassName(msg).equals(GetBranchCartEvent.class.getName())) {
					NodeList items = root.getElementsByTagName("list");
					mAdapter.clear();
					for (int i = 0; i < items.getLength(); i++) {
						Element item = (Element) items.item(i);
						String spec = text(item, "spec");
						String name = text(item, "sg_name") + (spec.length() > 0 ? " (" + spec + ")" : "");
						mAdapter.add(mContext.getString(R.string.cert_item, name, text(item, "sg_count")));
					}
					mTotal.setText(mContext.getString(R.string.branch_cert_total, text(root, "total")));
				} else if (getClassName(msg).equals(BranchCheckOutEvent.class.getName())) {
					Toast.makeText(mContext, text(root, "message"), Toast.LENGTH_SHORT).show();
					loadCert(fb_id);
				}
			} catch (Exception e) {
				YoliBLog.e("branch cart: " + e);
			}
		}
	};

	public BranchCertSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				if (!Utility.getLoginSwitch()) {
					updateCert();
				} else if (Utility.isTaiwan()) {
					updateView((Activity) mContext);
				} else if (new Baidu(Utility.getBaiduAPIKey(), mContext).isSessionValid()) {
					syncBaidu();
				} else {
					loginBaidu();
				}
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMessage = (TextView) findViewById(R.id.cert_message);
		mTotal = (TextView) findViewById(R.id.cert_total);
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.cert_list)).setAdapter(mAdapter);
		findViewById(R.id.cert_checkout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
	public void setCID(String moid, String apid, String cid) {
		this.moid = moid;
		this.apid = apid;
		this.cid = cid;
		cps_id = ((Activity) mContext).getIntent().getStringExtra("cps_id");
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
		if (session == null || !session.isOpened()) {
			clearCert();
			return;
		}
		Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (session == Session.getActiveSession() && user != null) {
					loadCert(user.getId());
				}
			}
		}));
	}

	/** Reloads the cart of the Baidu user, or empties it while no one is signed in. */
	public void syncBaidu() {
		Baidu baidu = new Baidu(Utility.getBaiduAPIKey(), mContext);
		if (!baidu.isSessionValid()) {
			clearCert();
			return;
		}
		new AsyncBaiduRunner(baidu).request(BAIDU_USER_URL, null, "POST", new AsyncBaiduRunner.RequestListener() {
			@Override
			public void onComplete(String response) {
				try {
					loadCert(new JSONObject(response).getString("userid"));
				} catch (JSONException e) {
					YoliBLog.e("branch cart user: " + e);
				}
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

	private void loginBaidu() {
		new Baidu(Utility.getBaiduAPIKey(), mContext).authorize((Activity) mContext, false, true,
				new BaiduDialog.BaiduDialogListener() {
					@Override
					public void onComplete(Bundle values) {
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

	private void loadCert(String user) {
		fb_id = user;
		GetBranchCartEvent event = new GetBranchCartEvent(mContext, Utility.getAID(), user, moid, apid, cid, cps_id);
		event.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(event);
	}

	private void clearCert() {
		fb_id = null;
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.clear();
				mTotal.setText("");
			}
		});
	}

	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}
}
