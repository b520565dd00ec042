/*
 * Shows one commodity's detail page and lets the user order it, with the quantity chosen from a
 * spinner. onCreate reads the identifiers from the launching intent and queues a commodity fetch
 * and a cart-message fetch on ConnectionService. Every XML reply comes back through mHttpHandler,
 * which fills the views or refreshes the sliding cart drawer. How a purchase is sent depends on
 * Utility's switches: with login off, no user id is sent; in the Taiwan branch the Facebook
 * session supplies the id; otherwise a Weibo (type 0) or Baidu (type 1) profile lookup supplies
 * it. isBuyClick carries a pending purchase across a login, so the order is sent once a login
 * callback sees the flag set.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.AddCardOrderEvent;
import cn.ixdator.com.c88.connection.event.AddOrderEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetCashShoppingCartInfoEvent;
import cn.ixdator.com.c88.connection.event.GetCommodtityEvent;
import cn.ixdator.com.c88.connection.event.GetShoppingCartInfoEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.CommodityObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.FacebookLoginView;
import cn.ixdator.com.c88.view.ShoppingCertSlidingDrawer;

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
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommodityActivity extends AppMakerFacebookActivity implements View.OnClickListener {

	/**
	 * Holds this activity; it is set first in onCreate and cast back to Activity for runOnUiThread
	 * calls and login dialogs.
	 */
	Context mContext;

	/**
	 * Set when buy is tapped without a usable session. The profile callbacks, syncWithBaidu and
	 * updateView each check it and clear it before sending the order, so one tap leads to at most
	 * one deferred order per callback path.
	 */
	boolean isBuyClick;
	
	/**
	 * Identifiers copied from the launching intent in onCreate and passed unchanged into every
	 * fetch and order event; each is null if the intent lacks that extra.
	 */
	private String aid, moid, apid, cid, cst_id, sg_id;

    /**
     * Baidu API key, filled in only by onCreate when the login type is 1, and reused when
     * syncWithBaidu builds a fresh Baidu client.
     */
    private String clientId =  "";
	/**
	 * Built only in onCreate's type 1 branch and rebuilt by syncWithBaidu; the code that reads it
	 * runs under the same login type.
	 */
	private Baidu baidu = null;	
	/**
	 * Passed to Baidu authorize together with isConfirmLogin; neither flag is changed anywhere in
	 * this class.
	 */
	private boolean isForceLogin = false;
	private boolean isConfirmLogin = true;
	
    /**
     * Profile endpoint, POSTed through AsyncBaiduRunner; the reply's userid, username, portrait
     * and sex fields feed the views and the profile upload.
     */
    private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
    /**
     * POSTed on logout; the local Baidu token is cleared only when this request completes.
     */
    private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";

	private Button mBack;
	private Button mMessage;
	
	/**
	 * Text of the first message element in the cart-info reply. It stays empty until that reply
	 * arrives, so the share dialog opened before then shows no text.
	 */
	private String mCart_Message = "";

	PicImageView view_pic;

	TextView view_title;

	TextView view_price;

	TextView view_sals_price;

	WebView view_web;

	Button view_buy;

	Spinner view_spinner;

	FacebookLoginView view_login;

	RelativeLayout mSinaLayout;
	PicImageView mUserIcon;
	TextView mUserName;
	Button mSinaLogin;
	Button mLogout;

	String start_count = "0";

	/**
	 * Quantity sent as a decimal string with every order. The spinner keeps it at position + 1,
	 * and it falls back to 1 when nothing is selected.
	 */
	int buy_count = 1;

	private TextView mTitle;

	/**
	 * Sliding cart drawer. It receives the login refresh callback and is refreshed or resynced
	 * after each order reply.
	 */
	ShoppingCertSlidingDrawer mShoppingCert;

	private String title;

	/**
	 * Given to the cart drawer by onCreate. The drawer calls onRefreshView, which fetches the
	 * logged-in profile for the active provider, shows it, and places any pending purchase.
	 */
	public static interface IRefreshWeiboCallback {
		void onRefreshView();
	}
	
	/**
	 * Receives the replies of every event this activity queues. getClassName(msg) names the event
	 * class that produced msg, and msg.obj holds the XML body as a String. Each branch parses that
	 * body with a new DOM builder. SAX, IO and parser-configuration errors are only printed, and
	 * the views keep their previous content.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Commodity details reply: the first get_module_content element is handed to
			// CommodityObject, whose fields then fill the spinner, prices, picture, title and HTML
			// intro.
			if (this.getClassName(msg).equals(GetCommodtityEvent.class.getName())) {
				DocumentBuilderFactory factory;
				factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				try {
					builder = factory.newDocumentBuilder();					
					// The string is turned back into UTF-8 bytes so the parser reads exactly the
					// text the reply held.
					Document document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element root = document.getDocumentElement();
					NodeList get_module_content = root.getElementsByTagName("get_module_content");
					Element get_module_content_info = (Element)get_module_content.item(0);
					CommodityObject contentObject = new CommodityObject();
					contentObject.setModuleContentData(get_module_content_info.getChildNodes());
					
					// count is the number of selectable quantities. For example, count "3" gives
					// the spinner entries "1", "2", "3", which line up with buy_count = position +
					// 1.
					int count = Integer.valueOf(contentObject.count);
					final String[] counts = new String[count];
					
					for (int i = 0; i < count; i++) {
						counts[i] = String.valueOf(i + 1);
					}							
					
					@SuppressWarnings({ "unchecked", "rawtypes"})
					ArrayAdapter<String> adapter = new ArrayAdapter(
									CommodityActivity.this,
									android.R.layout.simple_spinner_item,
									counts);
					// The adapter is created fresh for each reply, so a repeated fetch replaces
					// the quantity list and does not append to it.
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					view_spinner.setAdapter(adapter);
					
					// old_price goes to view_price and price goes to view_sals_price, so the two
					// price fields show the old price and the sale price.
					view_price.setText(contentObject.old_price);
					view_pic.setPic(contentObject.icon);
					view_title.setText(contentObject.title);
					view_sals_price.setText(contentObject.price);
					// The intro fragment is wrapped in a minimal HTML page and loaded with the API
					// URL as base, so relative links and images in it resolve against that URL.
					view_web.loadDataWithBaseURL(Utility.getAPIURL(), "<html><head><meta http-quiv=\"Content-Type\" content=\"text/html charset=utf-8\" /></head><body>" + contentObject.intro + "</body></html>", "text/html", "utf-8", null);
					mTitle.setText(contentObject.title);
				} catch (SAXException e) {					
					e.printStackTrace();
				} catch (IOException e) {					
					e.printStackTrace();
				} catch (ParserConfigurationException e) {					
					e.printStackTrace();
				}
				} else if (this.getClassName(msg).equals(AddOrderEvent.class.getName())) {
					DocumentBuilderFactory factory;
					factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						Document document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						Element root = document.getDocumentElement();
						NodeList messages = root.getElementsByTagName("message");
						
						if (messages.getLength() > 0) {
							Element get_module_content_info = (Element)messages.item(0);
							Toast.makeText(CommodityActivity.this, get_module_content_info.getFirstChild().getNodeValue(), Toast.LENGTH_SHORT).show();
							YoliBLog.e("messages: " + get_module_content_info.getFirstChild().getNodeValue());
						}
						
						// With login on, the Taiwan branch refreshes through updateView and the
						// other branch resyncs the drawer by provider; a login type other than 0
						// or 1 refreshes nothing. With login off, the drawer simply reloads its
						// contents.
						if (Utility.getLoginSwitch()) {
							if (Utility.isTaiwan()) {
								updateView();
							} else {
								switch (Utility.getSNSLoginType()) {
								case 0:
									mShoppingCert.syncWeibo();
									break;
								case 1:
									mShoppingCert.syncBaidu();
									break;
								}
							}							
						} else {
							mShoppingCert.updateCert();
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				} else if (this.getClassName(msg).equals(AddCardOrderEvent.class.getName())) {
					DocumentBuilderFactory factory;
					factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						Document document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						Element root = document.getDocumentElement();

						NodeList messages = root.getElementsByTagName("message");
						
						if (messages.getLength() > 0) {
							Element get_module_content_info = (Element)messages.item(0);
							Toast.makeText(CommodityActivity.this, get_module_content_info.getFirstChild().getNodeValue(), Toast.LENGTH_SHORT).show();
							YoliBLog.e("messages: " + get_module_content_info.getFirstChild().getNodeValue());
						}
						
						if (Utility.getLoginSwitch()) {
							if (Utility.isTaiwan()) {
								updateView();
							} else {
								switch (Utility.getSNSLoginType()) {
								case 0:
									mShoppingCert.syncWeibo();
									break;
								case 1:
									mShoppingCert.syncBaidu();
									break;
								}
							}
						} else {
							mShoppingCert.updateCert();
						}
					} catch (SAXException e) {						
						e.printStackTrace();
					} catch (IOException e) {						
						e.printStackTrace();
					} catch (ParserConfigurationException e) {						
						e.printStackTrace();
					}
				} else if (this.getClassName(msg).equals(GetShoppingCartInfoEvent.class.getName())) {
					DocumentBuilderFactory factory;
					factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						Document document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						Element root = document.getDocumentElement();
						NodeList message = root.getElementsByTagName("message");
						
						YoliBLog.e("in: ");
						
						if (message.getLength() > 0) {
							Element get_module_content_info = (Element)message.item(0);
							YoliBLog.e("message: " + get_module_content_info.getFirstChild().getNodeValue());
							
							mCart_Message = get_module_content_info.getFirstChild().getNodeValue();
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					
				} else if (this.getClassName(msg).equals(GetCashShoppingCartInfoEvent.class.getName())) {
					DocumentBuilderFactory factory;
					factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						Document document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						Element root = document.getDocumentElement();
						NodeList message = root.getElementsByTagName("message");
						
						YoliBLog.e("in: ");
						
						if (message.getLength() > 0) {
							Element get_module_content_info = (Element)message.item(0);
							YoliBLog.e("message: " + get_module_content_info.getFirstChild().getNodeValue());
							
							mCart_Message = get_module_content_info.getFirstChild().getNodeValue();
							mShoppingCert.setCertMessage(mCart_Message);
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				}
			}		
		};

	/**
	 * Wires the views and listeners, installs the provider-specific refresh callback, loads the
	 * window background, and queues the cart-message and commodity requests. super.onCreate runs
	 * only after the layout, views and listeners are in place, and the network requests are queued
	 * after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		mContext = this;
		setContentView(R.layout.activity_commodity);

		aid = this.getIntent().getStringExtra("aid");
		moid = this.getIntent().getStringExtra("moid");
		apid = this.getIntent().getStringExtra("apid");
		cid = this.getIntent().getStringExtra("cid");
		cst_id = this.getIntent().getStringExtra("cst_id");
		sg_id = this.getIntent().getStringExtra("sg_id");
		title = this.getIntent().getStringExtra("title");

		mTitle = (TextView)findViewById(R.id.album_title_name);
		mShoppingCert = (ShoppingCertSlidingDrawer)findViewById(R.id.slidingDrawer1);
		// The drawer receives the identifiers before any sync or login call that could make it
		// load.
		mShoppingCert.setCID(moid, apid, cid);
		
		// Only login types 0 (Weibo) and 1 (Baidu) install a refresh callback; any other value
		// leaves the drawer without one.
		switch (Utility.getSNSLoginType()) {
		case 0:
			mShoppingCert.setRefeshCallback(new IRefreshWeiboCallback() {
				@Override
				public void onRefreshView() {
					mSinaLayout.setVisibility(View.VISIBLE);
					// The profile request runs on a new thread, and every view change made from
					// its callback goes back through runOnUiThread.
					new Thread() {
						@Override
						public void run() {
							Weibo.getInstance().GetMyself(CommodityActivity.this, new AsyncWeiboRunner.RequestListenerWeibo() {
								
								@Override
								public void onIOException(IOException arg0) {

								}
								
								@Override
								public void onError(WeiboException arg0) {

								}
								
								@Override
								public void onComplete(String response) {
									try {
										final JSONObject json = new JSONObject(response);
										String gender = null;
										// The Weibo gender is mapped to a numeric code: "f" gives
										// "2", "m" gives "1", and anything else gives "0". The
										// Baidu paths pass their sex field through unchanged.
										if (json.getString("gender").equals("f"))
											gender = "2";
										else if (json.getString("gender").equals("m"))
											gender = "1";
										else
											gender = "0";
										
										final String userName = json.getString("name");
										final String userID = json.getString("id");
										final String userIcon = json.getString("profile_image_url");
										
										// The profile is uploaded through UpdateFBInfoEvent for
										// every provider. No handler is attached, so its reply
										// never reaches mHttpHandler.
										UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(mContext, Utility.getAID(), 
												Utility.getWMID(), userID, userName, gender, null, userIcon);
										ConnectionService.getInstance().addAction(fbEvent);
										
										// Switches the header to the logged-in look: icon, name
										// and logout button are shown, and the login button is
										// hidden.
										CommodityActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mUserIcon.setPic(userIcon);
												mUserName.setText(userName);
												mUserIcon.setVisibility(View.VISIBLE);
												mUserName.setVisibility(View.VISIBLE);
												mLogout.setVisibility(View.VISIBLE);
												mSinaLogin.setVisibility(View.GONE);
											}
										});
										
										// The flag is cleared before the order is queued, so a
										// later profile callback does not send the same purchase
										// again.
										if (isBuyClick) {
											isBuyClick = false;
											// isCashFlow chooses between AddCardOrderEvent and
											// AddOrderEvent. Both take the same arguments, and
											// their replies are routed to mHttpHandler.
											if (Utility.isCashFlow()) {
												AddCardOrderEvent mAddCardOrderEvent;
												mAddCardOrderEvent = new AddCardOrderEvent(
														mContext, aid, Utility.getWMID(), userID,
														apid, moid, cid, cst_id, sg_id,
														String.valueOf(buy_count));
												mAddCardOrderEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mAddCardOrderEvent);
											} else {
												AddOrderEvent mAddOrderEvent;
												mAddOrderEvent = new AddOrderEvent(
														mContext, aid, Utility.getWMID(), userID,
														apid, moid, cid, cst_id, sg_id,
														String.valueOf(buy_count));
												mAddOrderEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mAddOrderEvent);	
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}									
								}
							});
						}
					}.start();
				}
			});

			break;
		case 1:
			// The Baidu client exists only after this point, and only under login type 1.
			clientId = Utility.getBaiduAPIKey();
			baidu = new Baidu(clientId, mContext);
			
			mShoppingCert.setRefeshCallback(new IRefreshWeiboCallback() {
				@Override
				public void onRefreshView() {
					mSinaLayout.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
							
							runner.request(url, null, 
							          "POST", new AsyncBaiduRunner.RequestListener() {
							        @Override
							        public void onBaiduException(BaiduException e) {
							        	
							        }

							        @Override
							        public void onComplete(final String response) {
							        	try {
							        		JSONObject obj = new JSONObject(response);
							        		final String userID = obj.getString("userid");
							        		final String userName = obj.getString("username");
							        		// The icon URL is the configured base followed by the
							        		// portrait id and ".jpg"; for example, portrait "abc"
							        		// gives base + "abc.jpg".
							        		final String userIcon = Utility.getBaiduIconUrl() + obj.getString("portrait") + ".jpg";
							        		final String usersSex = obj.getString("sex");
							        		
							        		UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(mContext, Utility.getAID(), 
							        				Utility.getWMID(), userID, userName, usersSex, null, userIcon);
							        		ConnectionService.getInstance().addAction(fbEvent);
							        		
											((Activity)mContext).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mUserName.setText(userName);
													mUserIcon.setPic(userIcon);
													
													mUserIcon.setVisibility(View.VISIBLE);
													mUserName.setVisibility(View.VISIBLE);
													mLogout.setVisibility(View.VISIBLE);
													mSinaLogin.setVisibility(View.GONE);
												}
											});
											
											if (isBuyClick) {
												isBuyClick = false;
												if (Utility.isCashFlow()) {
													AddCardOrderEvent mAddCardOrderEvent;
													mAddCardOrderEvent = new AddCardOrderEvent(
															mContext, aid, Utility.getWMID(), userID,
															apid, moid, cid, cst_id, sg_id,
															String.valueOf(buy_count));
													mAddCardOrderEvent.setHandler(mHttpHandler);
													ConnectionService.getInstance().addAction(mAddCardOrderEvent);
												} else {
													AddOrderEvent mAddOrderEvent;
													mAddOrderEvent = new AddOrderEvent(mContext, aid,
															Utility.getWMID(), userID, apid, moid, cid,
															cst_id, sg_id, String.valueOf(buy_count));
													mAddOrderEvent.setHandler(mHttpHandler);
													ConnectionService.getInstance().addAction(mAddOrderEvent);	
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
							        }

									@Override
									public void onIOException(IOException e) {
										
									}

							      });
						}
					}.start();
				}
			});

			break;
		}
		
		// The background path is cut from its last "/files" onward, without the leading slash. For
		// example, ".../x/files/bg.png" becomes "files/bg.png". When "/files" is absent,
		// lastIndexOf returns -1, so the whole string is passed.
		if (Utility.getAPPLayoutData().inside != null) {
			String bg = Utility.getAPPLayoutData().inside;
			int index = bg.lastIndexOf("/files");
			ImageLoader.getPicBitmap(this, bg.substring(index + 1), new LoadCallback(){
				@Override
				public void result(int err, String resulturl, Object img) {
					// Only a successful load replaces the window background; on failure the
					// default background stays.
					if (err == LOAD_SUCCESS) {
						Drawable drawable = new BitmapDrawable(getResources(),
								(Bitmap)img);
						getWindow().setBackgroundDrawable(drawable);
					}
				}
			});
		}

		view_pic = (PicImageView) findViewById(R.id.commodity_module_pic);
		view_title = (TextView) findViewById(R.id.commodity_module_name);
		view_price = (TextView) findViewById(R.id.commodity_module_price);
		view_sals_price = (TextView) findViewById(R.id.commodity_module_sale_price);
		view_web = (WebView) findViewById(R.id.commodity_module_webview);
		view_buy = (Button) findViewById(R.id.commodity_module_buy);
		view_spinner = (Spinner) findViewById(R.id.commodity_module_count_spinner);
		view_login = (FacebookLoginView) findViewById(R.id.facebook);
			
		mBack = (Button)findViewById(R.id.btn_back);
		mMessage = (Button)findViewById(R.id.btn_share);
		mSinaLayout = (RelativeLayout)findViewById(R.id.sina_layout);
		mLogout = (Button)findViewById(R.id.sina_logout);
		mUserIcon = (PicImageView)findViewById(R.id.sina_pic);
		mUserName = (TextView)findViewById(R.id.sina_name);
		mSinaLogin = (Button)findViewById(R.id.sina_login);
	
		mLogout.setOnClickListener(this);
		mSinaLogin.setOnClickListener(this);		
		mMessage.setOnClickListener(this);
		mBack.setOnClickListener(this);
		view_buy.setOnClickListener(this);
		
		view_spinner
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override	
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {

				// The position is zero-based, so picking the third entry (position 2) sets
				// buy_count to 3.
				buy_count = position + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				buy_count = 1;
			}
		});

		super.onCreate(savedInstanceState);
		
		// The cart message request type follows the cash-flow switch, matching the two cart-info
		// branches in mHttpHandler.
		if (Utility.isCashFlow()) {
			GetCashShoppingCartInfoEvent mCartMessageEvent = new GetCashShoppingCartInfoEvent(
					mContext, Utility.getAID(), cid, moid, apid);
			mCartMessageEvent.setHandler(mHttpHandler);
			ConnectionService.getInstance().addAction(mCartMessageEvent);
		} else {
			GetShoppingCartInfoEvent mCartMessageEvent = new GetShoppingCartInfoEvent(mContext, Utility.getAID(), cid, moid, apid);
			mCartMessageEvent.setHandler(mHttpHandler);
			ConnectionService.getInstance().addAction(mCartMessageEvent);
		}		
		
		// Commodity fetch. The detail views stay empty until its reply fills them through
		// mHttpHandler.
		GetCommodtityEvent mGetCommodtityEvent = new GetCommodtityEvent(this, aid, moid,
				apid, cid, cst_id, sg_id);
		mGetCommodtityEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetCommodtityEvent);
		
		// Visibility setup. The Taiwan branch shows the Facebook login view. Otherwise the SNS
		// header starts in the logged-out state and logs in at once if the provider already holds
		// a valid session. With login off, both login areas are hidden.
		if (Utility.getLoginSwitch()) {
			if (Utility.isTaiwan()) {
				view_login.setVisibility(View.VISIBLE);
				mSinaLayout.setVisibility(View.GONE);
			} else {
				view_login.setVisibility(View.GONE);
				mSinaLayout.setVisibility(View.VISIBLE);
				mLogout.setVisibility(View.GONE);
				mUserName.setVisibility(View.GONE);
				mUserIcon.setVisibility(View.GONE);
				mSinaLogin.setVisibility(View.VISIBLE);
				
				switch (Utility.getSNSLoginType()) {
				case 0:
					mSinaLogin.setBackgroundResource(R.drawable.login_long);
					if (Weibo.getInstance().isSessionValid()) {
						// An existing Weibo session lets the drawer log in at once, which later
						// triggers the refresh callback.
						mShoppingCert.loginWeibo();
					}
					break;
				case 1:
					mSinaLogin.setBackgroundResource(R.drawable.login_long);
					// An existing Baidu session still goes through syncWithBaidu, which
					// reauthorizes and then loads the profile.
					if (baidu.isSessionValid()) {
						syncWithBaidu();
					}	
					break;
				}
			}
		} else {
			view_login.setVisibility(View.GONE);
			mSinaLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Replaces the Baidu client and opens authorization. On success it POSTs the profile request,
	 * shows the user in the header, resyncs the drawer and places any pending purchase. Errors and
	 * cancel are ignored, so isBuyClick stays set until a later login succeeds.
	 */
	void syncWithBaidu() {
		baidu = new Baidu(clientId, mContext);		
		baidu.authorize((Activity)mContext, isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
			
			@Override
			public void onError(BaiduDialogError arg0) {
				
			}
			
			@Override
			public void onComplete(Bundle arg0) {
				AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
				
				runner.request(url, null, 
				          "POST", new AsyncBaiduRunner.RequestListener() {
				        @Override
				        public void onBaiduException(BaiduException e) {
				        	
				        }

				        @Override
				        public void onComplete(final String response) {
				        	try {			
				        		JSONObject obj = new JSONObject(response);
				        		final String userID = obj.getString("userid");
				        		final String userName = obj.getString("username");
				        		final String userIcon = Utility.getBaiduIconUrl() + obj.getString("portrait") + ".jpg";
				        		final String usersSex = obj.getString("sex");
				        		
				        		UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(mContext, Utility.getAID(), 
				        				Utility.getWMID(), userID, userName, usersSex, null, userIcon);
				        		ConnectionService.getInstance().addAction(fbEvent);
				        		
				        		((Activity)mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mSinaLogin.setVisibility(View.GONE);
										mUserIcon.setVisibility(View.VISIBLE);
										mUserName.setVisibility(View.VISIBLE);
										mLogout.setVisibility(View.VISIBLE);
										
										mUserName.setText(userName);
										mUserIcon.setPic(userIcon);
									}
								});
				        		
				        		// The drawer is resynced after the profile upload is queued and
				        		// before any pending order is sent.
				        		mShoppingCert.syncBaidu();
								
								if (isBuyClick) {
									isBuyClick = false;
									if (Utility.isCashFlow()) {
										AddCardOrderEvent mAddCardOrderEvent;
										mAddCardOrderEvent = new AddCardOrderEvent(
												mContext, aid, Utility.getWMID(), userID,
												apid, moid, cid, cst_id, sg_id,
												String.valueOf(buy_count));
										mAddCardOrderEvent.setHandler(mHttpHandler);
										ConnectionService.getInstance().addAction(mAddCardOrderEvent);
									} else {
										AddOrderEvent mAddOrderEvent;
										mAddOrderEvent = new AddOrderEvent(mContext, aid,
												Utility.getWMID(), userID, apid, moid, cid,
												cst_id, sg_id, String.valueOf(buy_count));
										mAddOrderEvent.setHandler(mHttpHandler);
										ConnectionService.getInstance().addAction(mAddOrderEvent);	
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
				        }

						@Override
						public void onIOException(IOException e) {
							
						}

				      });
			}
			
			@Override
			public void onCancel() {
				
			}
			
			@Override
			public void onBaiduException(BaiduException arg0) {
				
			}
		});
	}

	/**
	 * Dispatches taps from share, back, logout, login and buy, all registered in onCreate.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_share:
			// The share button only opens the cart explanation dialog through mShowHandler.
			mShowHandler.sendEmptyMessage(0);
			break;
		case R.id.btn_back:
			finish();
			// Uses the same slide-out transition as onBackPressed.
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.sina_logout:
			// Logout runs on a new thread. On success it clears the provider's token (and Weibo
			// cookies), then returns the header to the logged-out look and resyncs the drawer on
			// the UI thread.
			new Thread() {
				@Override
				public void run() {
					switch (Utility.getSNSLoginType()) {
					case 0:
						Weibo.getInstance().Logout((Activity)mContext, new AsyncWeiboRunner.RequestListenerWeibo() {
							
							@Override
							public void onIOException(IOException arg0) {

							}
							
							@Override
							public void onError(WeiboException arg0) {

							}
							
							@Override
							public void onComplete(String response) {
								com.weibo.net.Utility.clearCookies(mContext);
								Weibo.getInstance().setAccessToken(null);
								
								((Activity)mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mUserIcon.setVisibility(View.GONE);
										mUserName.setVisibility(View.GONE);
										mLogout.setVisibility(View.GONE);
										mSinaLogin.setVisibility(View.VISIBLE);
										
										mShoppingCert.syncWeibo();
									}
								});
							}
						});
						break;
					case 1:
						AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
						
						runner.request(logoutUrl, null, 
						          "POST", new AsyncBaiduRunner.RequestListener() {
						        @Override
						        public void onBaiduException(BaiduException e) {
						        	
						        }

						        @Override
						        public void onComplete(final String response) {
						        	// The local token is cleared only after the server call
						        	// completes; on a failure callback the user stays logged in
						        	// locally.
						        	baidu.clearAccessToken();
					        		
					        		((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mUserIcon.setVisibility(View.GONE);
											mUserName.setVisibility(View.GONE);
											mLogout.setVisibility(View.GONE);
											mSinaLogin.setVisibility(View.VISIBLE);
											
											mShoppingCert.syncBaidu();
										}
									});
						        }

								@Override
								public void onIOException(IOException e) {
									
								}

						      });
						break;
					}
				}
			}.start();
			break;
		// The login button starts the provider's login; for Weibo, the drawer's refresh callback
		// later fills in the profile.
		case R.id.sina_login:
			switch (Utility.getSNSLoginType()) {
			case 0:
				mShoppingCert.loginWeibo();
				break;
			case 1:
				syncWithBaidu();				
				break;
			}
			break;
		// Buy flow. The user id for the order comes from whichever login is active; without a
		// session the purchase is deferred through isBuyClick.
		case R.id.commodity_module_buy:
			if (Utility.getLoginSwitch()) {
				if (Utility.isTaiwan()) {
					// Facebook path: an open session triggers a Graph "me" request whose id goes
					// into the order. Otherwise the flag is set and the inherited onClickLogin
					// runs, after which updateView sends the order.
					Session session = Session.getActiveSession();
					
					if (session != null && session.isOpened()) {
						Request request = Request.newMeRequest(session,
								new Request.GraphUserCallback() {
									@Override
									public void onCompleted(GraphUser user,
											Response response) {
										// The reply is ignored if the active session changed while
										// the request ran, and a null user sends no order.
										if (session == Session.getActiveSession()) {
											if (user != null) {
												if (Utility.isCashFlow()) {
													AddCardOrderEvent mAddCardOrderEvent;
													mAddCardOrderEvent = new AddCardOrderEvent(
															mContext, aid, Utility.getWMID(), user.getId(),
															apid, moid, cid, cst_id, sg_id, String.valueOf(buy_count));
													mAddCardOrderEvent.setHandler(mHttpHandler);
													ConnectionService.getInstance().addAction(mAddCardOrderEvent);
												} else {
													AddOrderEvent mAddOrderEvent;
													mAddOrderEvent = new AddOrderEvent(
															mContext, aid, Utility.getWMID(), user.getId(),
															apid, moid, cid, cst_id, sg_id, String.valueOf(buy_count));
													mAddOrderEvent.setHandler(mHttpHandler);
													ConnectionService.getInstance().addAction(mAddOrderEvent);
												}
											}
										} 
									}
								});
						Request.executeBatchAsync(request);
					} else {
						isBuyClick = true;
						onClickLogin();
					}
				} else {
					switch (Utility.getSNSLoginType()) {
					case 0:
						// A valid Weibo session fetches the profile and orders at once, without
						// updating the header. Otherwise only the flag is set, and the order waits
						// for the drawer's refresh callback after the user logs in.
						if (Weibo.getInstance().isSessionValid()) {
							new Thread() {
								@Override
								public void run() {
									Weibo.getInstance().GetMyself(CommodityActivity.this, new AsyncWeiboRunner.RequestListenerWeibo() {
										
										@Override
										public void onIOException(IOException arg0) {

										}
										
										@Override
										public void onError(WeiboException arg0) {

										}
										
										@Override
										public void onComplete(String response) {
											try {
												final JSONObject json = new JSONObject(response);
												
												String gender = null;
												if (json.getString("gender").equals("f"))
													gender = "2";
												else if (json.getString("gender").equals("m"))
													gender = "1";
												else
													gender = "0";
												
												final String userName = json.getString("name");
												final String userID = json.getString("id");
												final String userIcon = json.getString("profile_image_url");
												
												UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(mContext, Utility.getAID(), 
														Utility.getWMID(), userID, userName, gender, null, userIcon);
												ConnectionService.getInstance().addAction(fbEvent);
												
												if (Utility.isCashFlow()) {
													AddCardOrderEvent mAddCardOrderEvent;
													mAddCardOrderEvent = new AddCardOrderEvent(
															mContext, aid, Utility.getWMID(), userID,
															apid, moid, cid, cst_id, sg_id,
															String.valueOf(buy_count));
													mAddCardOrderEvent.setHandler(mHttpHandler);
													ConnectionService.getInstance().addAction(mAddCardOrderEvent);	
												} else {
													AddOrderEvent mAddOrderEvent;
													mAddOrderEvent = new AddOrderEvent(mContext, aid,
															Utility.getWMID(), userID, apid, moid, cid,
															cst_id, sg_id, String.valueOf(buy_count));
													mAddOrderEvent.setHandler(mHttpHandler);
													ConnectionService.getInstance().addAction(mAddOrderEvent);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
										}
									});
								}
							}.start();
						} else {
							isBuyClick = true;
						}
						break;
					case 1:
						// A valid Baidu session orders right after the profile lookup. Otherwise
						// the flag is set and authorization starts, and syncWithBaidu places the
						// order.
						if (baidu.isSessionValid()) {
							new Thread() {
								@Override
								public void run() {
									AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
									
									runner.request(url, null, 
									          "POST", new AsyncBaiduRunner.RequestListener() {
									        @Override
									        public void onBaiduException(BaiduException e) {
									        	
									        }

									        @Override
									        public void onComplete(final String response) {
							        			final JSONObject obj;
											
												try {			
													obj = new JSONObject(response);
									        		final String userID = obj.getString("userid");
									        		final String userName = obj.getString("username");
									        		final String userIcon = Utility.getBaiduIconUrl() + obj.getString("portrait") + ".jpg";
									        		final String usersSex = obj.getString("sex");
									        		
									        		UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(mContext, Utility.getAID(), 
									        				Utility.getWMID(), userID, userName, usersSex, null, userIcon);
									        		ConnectionService.getInstance().addAction(fbEvent);
									        		
													if (Utility.isCashFlow()) {
														AddCardOrderEvent mAddCardOrderEvent;
														mAddCardOrderEvent = new AddCardOrderEvent(
																mContext, aid, Utility.getWMID(), userID,
																apid, moid, cid, cst_id, sg_id,
																String.valueOf(buy_count));
														mAddCardOrderEvent.setHandler(mHttpHandler);
														ConnectionService.getInstance().addAction(mAddCardOrderEvent);	
													} else {
														AddOrderEvent mAddOrderEvent;
														mAddOrderEvent = new AddOrderEvent(mContext, aid,
																Utility.getWMID(), userID, apid, moid, cid,
																cst_id, sg_id, String.valueOf(buy_count));
														mAddOrderEvent.setHandler(mHttpHandler);
														ConnectionService.getInstance().addAction(mAddOrderEvent);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
													
									        }

											@Override
											public void onIOException(IOException e) {
												
											}

									      });
								}
							}.start();
						} else {
							isBuyClick = true;
							syncWithBaidu();
						}	
						break;
					}
				}
			} else {
				
				// With login off, the user id is null. A card order is sent only when both cash
				// flow and the Taiwan branch apply; every other case sends a plain order.
				if (Utility.isCashFlow() && Utility.isTaiwan()) {
					AddCardOrderEvent mAddCardOrderEvent;
					mAddCardOrderEvent = new AddCardOrderEvent(
							mContext, aid, Utility.getWMID(), null,
							apid, moid, cid, cst_id, sg_id,
							String.valueOf(buy_count));
					mAddCardOrderEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(mAddCardOrderEvent);	
				} else {
					AddOrderEvent mAddOrderEvent;
					mAddOrderEvent = new AddOrderEvent(mContext, aid,
							Utility.getWMID(), null, apid, moid, cid,
							cst_id, sg_id, String.valueOf(buy_count));
					mAddOrderEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(mAddOrderEvent);
				}
			}

			break;
		}
	}

	/**
	 * Acts only in the Taiwan branch with login on. It refreshes the Facebook view and the drawer.
	 * If a purchase is pending, it orders through a Graph "me" request when the session is open,
	 * or toasts a login prompt when it is not.
	 */
	@Override
	protected void updateView() {
		if (Utility.isTaiwan() && Utility.getLoginSwitch()) {
			view_login.updateView();
			mShoppingCert.updateView((Activity)mContext);
			
			Session session = Session.getActiveSession();
			
			if (isBuyClick) {
				if (session != null && session.isOpened()) {
					Request request = Request.newMeRequest(session,
							new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									if (session == Session.getActiveSession()) {
										if (user != null) {
											if (Utility.isCashFlow()) {
												AddCardOrderEvent mAddCardOrderEvent;
												mAddCardOrderEvent = new AddCardOrderEvent(
														mContext, aid, Utility.getWMID(), user.getId(),
														apid, moid, cid, cst_id, sg_id, String.valueOf(buy_count));
												mAddCardOrderEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mAddCardOrderEvent);
											} else {
												AddOrderEvent mAddOrderEvent;
												mAddOrderEvent = new AddOrderEvent(
														mContext, aid, Utility.getWMID(), user.getId(),
														apid, moid, cid, cst_id, sg_id, String.valueOf(buy_count));
												mAddOrderEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mAddOrderEvent);
											}
										}
									} 
								}
							});
					Request.executeBatchAsync(request);
				} else
					Toast.makeText(this, getResources().getString(R.string.login_fb), Toast.LENGTH_SHORT).show();
				// The flag is cleared right away in both cases, before the asynchronous request
				// completes, so a failed lookup drops the pending purchase.
				isBuyClick = false;
			}
			
			// The inherited updateView runs only when the condition above holds.
			super.updateView();
		}
	}
	
	@Override
	protected void onResume() {
		// Points ConnectionService's error messages at this activity each time it comes to the
		// front.
		ConnectionService.getInstance().setErrorMsg((Activity)mContext);
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the same slide transition used by the back button.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	// Shows the shopping cart explanation in a dialog
Handler mShowHandler = new Handler(){
		
		// Any message builds a new dialog, so each share tap opens a separate dialog.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			

			RelativeLayout rl = new RelativeLayout(CommodityActivity.this);
			LayoutInflater inflaterDl = (LayoutInflater) CommodityActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			// The explanation layout is inflated straight into a new RelativeLayout, which then
			// becomes the dialog's full-screen content.
			inflaterDl.inflate(R.layout.view_booking_explain, rl, true);
			
			final TextView explain = (TextView) rl.findViewById(R.id.booking_explain);
			final ImageView close = (ImageView) rl.findViewById(R.id.close);
			
			final Dialog dialog = new Dialog(CommodityActivity.this, R.style.CustomDialogTheme);
			dialog.setContentView(rl, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
			dialog.show();
			
			// The dialog shows mCart_Message as it stands at this moment; a cart reply that
			// arrives later does not update an open dialog.
			explain.setText(mCart_Message);
			
			close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Close only dismisses the dialog; nothing else in the activity changes.
					dialog.dismiss();
				}
			});
		};
	};	

}
