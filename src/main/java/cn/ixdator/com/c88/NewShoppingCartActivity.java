/*
 * Loads a branch message for the shopping cart and then builds the screen from the reply. onCreate
 * queues a GetNewShopcartMsgEvent on ConnectionService with mHttpHandler as its handler. When a
 * matching reply with code 10001 arrives, the XML fields shopcar3_message, shopcar3_file and
 * shopcar3_sl_id are read and a NewCartBranchView is created and set as the content view, so the
 * activity shows no content until then. onCreate also offers to open location settings when
 * neither GPS nor network location is enabled.
 */
package cn.ixdator.com.c88;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetNewShopcartMsgEvent;
import cn.ixdator.com.c88.object.BranchObject;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.NewCartBranchView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NewShoppingCartActivity extends FragmentActivity {

	/**
	 * These defaults are overwritten in onCreate by getStringExtra, which returns null for missing
	 * extras.
	 */
	private String aid = "";
	private String moid = "";
	private String apid = "";
	private String cid = "";
	private String title = "";
	/**
	 * Filled by the reply parser and passed to NewCartBranchView; each keeps its earlier value
	 * when its tag is missing or empty.
	 */
	private String cartMsg = "";
	private String branchImg = "";
	/**
	 * Stays "1" unless the response contains a non-empty shopcar3_sl_id.
	 */
	private String slID = "1";

	private ArrayAdapter<String> mBranchAdapter;
	private List<String> mBranchNameList = new ArrayList<String>();
	private List<BranchObject> mBranchObjs = new ArrayList<BranchObject>();

	private NewCartBranchView mBranchView;

	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(NewShoppingCartActivity.this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		AppMakerApplication.activityStack.remove(NewShoppingCartActivity.this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the remove in onDestroy.
		AppMakerApplication.activityStack.add(NewShoppingCartActivity.this);
		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		title = this.getIntent().getStringExtra("title");

		// The event takes the ids in the order aid, apid, moid, cid, which differs from the
		// NewCartBranchView constructor below (aid, moid, apid, cid).
		GetNewShopcartMsgEvent mGetCartMsgEvent = new GetNewShopcartMsgEvent(
				NewShoppingCartActivity.this, aid, apid, moid, cid);
		// The handler is attached before the event is queued so that the reply reaches
		// dispatchMessage below.
		mGetCartMsgEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetCartMsgEvent);

		// 判斷GPS是否啟動
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnable = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The prompt only appears when both providers are off; the cart request is already queued
		// either way, and OK opens the system location settings.
		if (!gpsEnable && !networkEnable) {
			new AlertDialog.Builder(NewShoppingCartActivity.this)
					.setMessage(R.string.gps_error)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Open the location source settings
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));

								}
							})
					.setNegativeButton(
							getResources().getString(R.string.dialog_cancel),
							null).show();
		}

	}

	/**
	 * Initialized with the instance, so it already exists when onCreate passes it to the event.
	 */
	EventHandler mHttpHandler = new EventHandler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Replies are matched by event class name, so messages from any other event are
			// ignored.
			if (getClassName(msg).equals(
					GetNewShopcartMsgEvent.class.getName())) {
				// 10001: request succeeded
				if (msg.what == 10001) {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder dBuilder = dbFactory
								.newDocumentBuilder();
						// External entities are resolved to empty input
						dBuilder.setEntityResolver(new EntityResolver() {
							@Override
							public InputSource resolveEntity(String publicId,
									String systemId) {
								return new InputSource(new StringReader(""));
							}
						});

						// msg.obj is treated as the response XML string and encoded as UTF-8 bytes
						// for the parser.
						Document doc = dBuilder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj)
										.getBytes("utf-8"))));
						Element doc_ele = doc.getDocumentElement();

						NodeList nl = doc_ele
								.getElementsByTagName("shopcar3_message");
						// Each tag is optional; only its first occurrence is read, and a missing
						// or empty tag keeps the field's earlier value.
						if (nl.getLength() > 0
								&& nl.item(0).getFirstChild() != null) {
							Element messageElement = (Element) nl.item(0);
							YoliBLog.e("message: "
									+ messageElement.getFirstChild()
											.getNodeValue());
							// Only the first child's node value is kept, e.g.
							// <shopcar3_message>Hello</shopcar3_message> sets cartMsg to "Hello".
							cartMsg = messageElement.getFirstChild()
									.getNodeValue();
						}

						NodeList imgNode = doc_ele
								.getElementsByTagName("shopcar3_file");
						if (imgNode.getLength() > 0
								&& imgNode.item(0).getFirstChild() != null) {
							Element imgElement = (Element) imgNode.item(0);
							branchImg = imgElement.getFirstChild()
									.getNodeValue();
						}

						NodeList slIDNode = doc_ele
								.getElementsByTagName("shopcar3_sl_id");
						if (slIDNode.getLength() > 0
								&& slIDNode.item(0).getFirstChild() != null) {
							Element slIDElement = (Element) slIDNode.item(0);
							slID = slIDElement.getFirstChild()
									.getNodeValue();
						}

						// A fresh view is built and set on every successful reply; setTitle comes
						// before setContentView and the three setters after it, e.g. a reply
						// without shopcar3_sl_id calls setSlID("1").
						mBranchView = new NewCartBranchView(
								NewShoppingCartActivity.this, aid, moid, apid,
								cid);
						mBranchView.setTitle(title);
						setContentView(mBranchView);
						mBranchView.setBranchImg(branchImg);
						mBranchView.setBranchMsg(cartMsg);
						mBranchView.setSlID(slID);

					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				}
			}
		}

	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The right-push animation matches the one MapViewActivity uses when going back.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onStart() {
		super.onStart();
		Tracker easyTracker = EasyTracker.getInstance(this);

		// The screen name for this cart screen is "M022-1".
		easyTracker.set("&cd", "M022-1");
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
