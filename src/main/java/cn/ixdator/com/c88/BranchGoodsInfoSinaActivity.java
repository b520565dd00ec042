/*
 * Shows one shop item's detail screen and lets the user pick its specs, mark it as a favourite,
 * ask a question about it or add it to the cart, with login through the Baidu SDK. onCreate queues
 * the cart-message and item-info requests on ConnectionService, and mHttpHandler parses each XML
 * reply, choosing its branch by the event class that produced it. syncWithBaidu authorizes, reads
 * the user profile, reports it, loads favourite state, refreshes the cart drawer and finishes a
 * purchase deferred by isBuyClick. Spec choices go through mSpecHandler's dialog and
 * GoodsSpecAdapter into mSelectSpecList, which the buy paths turn into a JSON array for
 * BranchAddCartEvent.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchAddCartEvent;
import cn.ixdator.com.c88.connection.event.BranchGoodsAddFavorEvent;
import cn.ixdator.com.c88.connection.event.BranchGoodsDelFavorEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetBranchGoodsInfoEvent;
import cn.ixdator.com.c88.connection.event.GetMyFavorGoodsEvent;
import cn.ixdator.com.c88.connection.event.GetNewShopcartMsgEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BranchGoodsObject;
import cn.ixdator.com.c88.object.BranchGoodsSpecObject;
import cn.ixdator.com.c88.object.MyFavorGoodsObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.BranchCertSlidingDrawer;

import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BranchGoodsInfoSinaActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The activity itself, used as a Context and cast back to Activity so network callbacks can
	 * reach runOnUiThread.
	 */
	private Context mContext;

	private WebView mGoodsIntro;
	private TextView mGoodsName, mGoodsPrice, mGoodsSalePrice, mGoodsCount;
	private ImageView mAddFavor;
	private EditText mGoodsOrderCount;
	private RelativeLayout mQuestion;
	private RelativeLayout mBack;
	private RelativeLayout mPriceLayout;
	private PicImageView mGoodPic;

	/**
	 * Intent extras naming the item; they are passed unchanged into every request event built here
	 * and may be null if the caller left one out.
	 */
	private String apid;
	private String aid;
	private String moid;
	private String cid;
	private String cps_id;
	private String sg_id;

	/**
	 * One shared loading dialog: each request replaces it with the result of the static
	 * ProgressDialog.show, and handler branches dismiss it only when it is still showing.
	 */
	private ProgressDialog proDialog;
	private RelativeLayout mSpecLayout;
	private Button mBuyBtn;
	private LinearLayout mSpecListLayout;
	private Dialog mSpecDialog;
	private GoodsSpecAdapter mGoodsSpecAdapter;
	public int mSelectLevel = 0;
	private BranchCertSlidingDrawer mShoppingCert;

	public TextView mSinaLogin;
	private Button mLogout;

	/**
	 * Set when Buy is pressed without a valid session; the next syncWithBaidu completion reads it,
	 * clears it, and then runs the add-to-cart checks and request.
	 */
	private boolean isBuyClick = false;
	/**
	 * Read from Utility.getBaiduAPIKey in onCreate; every Baidu instance created in this class is
	 * built with it.
	 */
	private String clientId = "";
	private Baidu baidu = null;
	/**
	 * Both flags are passed straight to baidu.authorize in syncWithBaidu and never change here.
	 */
	private boolean isForceLogin = false;
	private boolean isConfirmLogin = true;
	/**
	 * Profile endpoint POSTed after authorization; its JSON reply is read for userid, username,
	 * portrait and sex.
	 */
	private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	/**
	 * Session-ending endpoint; a successful POST to it is followed by clearing the stored access
	 * token.
	 */
	private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";

	private RelativeLayout mSinaLayout;
	private PicImageView mUserIcon;
	private TextView mUserName;

	RelativeLayout mDialogBack;
	TextView mDialogTitle;

	/**
	 * Userid of the logged-in Baidu user, set from profile replies and reset to empty on logout;
	 * it is null until the first login and is forwarded to the question screen.
	 */
	String fb_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.activity_branch_goods_info_sina);

		// Optional window background. The file path is cut after the last "/files" minus its
		// leading slash, so "a/b/files/x.png" becomes "files/x.png"; with no "/files", lastIndexOf
		// gives -1 and substring(0) keeps the whole URL.
		if (Utility.getAPPLayoutData().inside != null) {

			String imageUrl = Utility.getAPPLayoutData().inside;

			int index = imageUrl.lastIndexOf("/files");

			ImageLoader.getPicBitmap(this, imageUrl.substring(index + 1),
					new LoadCallback() {

						@Override
						public void result(int id, String requestUrl,
								Object object) {

							// The theme background stays unless the load succeeds and hands back a
							// Bitmap.
							if (id == LoadCallback.LOAD_SUCCESS) {
								Drawable drawable = new BitmapDrawable(
										getResources(), (Bitmap) object);
								getWindow().setBackgroundDrawable(drawable);
							}
						}
					});
		}
		proDialog = new ProgressDialog(mContext);

		// Cancelable loading dialog; it is dismissed by the GetBranchGoodsInfoEvent branch of
		// mHttpHandler when the item reply arrives.
		proDialog = proDialog.show(mContext, "", mContext.getResources()
				.getString(R.string.shop2_loading), true, true);

		// One dialog is reused for every spec group; mSpecHandler swaps its content each time it
		// opens.
		mSpecDialog = new Dialog(this, R.style.CustomDialogTheme);
		mGoodsSpecAdapter = new GoodsSpecAdapter(this);

		aid = getIntent().getStringExtra("aid");
		moid = getIntent().getStringExtra("moid");
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		cps_id = getIntent().getStringExtra("cps_id");
		sg_id = getIntent().getStringExtra("sg_id");

		mGoodsIntro = (WebView) findViewById(R.id.commodity_module_webview);
		mGoodsName = (TextView) findViewById(R.id.goods_name);
		mGoodsSalePrice = (TextView) findViewById(R.id.goods_sale_price);
		mGoodsPrice = (TextView) findViewById(R.id.goods_price);
		mGoodsCount = (TextView) findViewById(R.id.goods_count);
		mGoodsOrderCount = (EditText) findViewById(R.id.goods_order_count);
		mGoodPic = (PicImageView) findViewById(R.id.commodity_module_pic);
		mAddFavor = (ImageView) findViewById(R.id.add_favor);
		mBack = (RelativeLayout) findViewById(R.id.btn_back);
		mBuyBtn = (Button) findViewById(R.id.goods_buy);
		mQuestion = (RelativeLayout) findViewById(R.id.question_layout);
		mPriceLayout = (RelativeLayout) findViewById(R.id.goods_price_layout);
		mSpecLayout = (RelativeLayout) findViewById(R.id.goods_spec_layout);
		mSpecListLayout = (LinearLayout) findViewById(R.id.add_spec_layout);

		mShoppingCert = (BranchCertSlidingDrawer) findViewById(R.id.slidingDrawer1);
		mSinaLogin = (TextView) findViewById(R.id.btn_login);

		mSinaLayout = (RelativeLayout) findViewById(R.id.sina_layout);
		mLogout = (Button) findViewById(R.id.sina_logout);

		mUserIcon = (PicImageView) findViewById(R.id.sina_pic);
		mUserName = (TextView) findViewById(R.id.sina_name);
		mSinaLayout.setVisibility(View.GONE);

		mLogout.setOnClickListener(this);
		mSinaLogin.setOnClickListener(this);

		// Both requests are queued on the shared ConnectionService and report to mHttpHandler,
		// which tells their replies apart by event class.
		GetNewShopcartMsgEvent mGetCartMsgEvent = new GetNewShopcartMsgEvent(
				BranchGoodsInfoSinaActivity.this, aid, apid, moid, cid);
		mGetCartMsgEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetCartMsgEvent);

		GetBranchGoodsInfoEvent infoEvent = new GetBranchGoodsInfoEvent(
				BranchGoodsInfoSinaActivity.this, aid, moid, apid, cid, cps_id,
				sg_id);
		infoEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(infoEvent);

		mBuyBtn.setOnClickListener(this);
		mAddFavor.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mQuestion.setOnClickListener(this);
		// Gives the cart drawer the same ids so it can load and refresh its own cart contents.
		mShoppingCert.setCID(moid, apid, cid);

		clientId = Utility.getBaiduAPIKey();
		baidu = new Baidu(clientId,
				BranchGoodsInfoSinaActivity.this);
		// A session saved from an earlier login is synced straight away, without waiting for a
		// click.
		if (baidu.isSessionValid()) {
			syncWithBaidu();

		}

		// The drawer calls this after its own refresh; the button text switches to logout and the
		// profile, favourite and cart state are synced again.
		mShoppingCert
				.setRefeshCallback(new CommodityActivity.IRefreshWeiboCallback() {

					public void onRefreshView() {

						mSinaLogin
								.setText(getString(R.string.shop2_more_logout));
						syncWithBaidu();
					}
				});

		// With the login switch on, the session is checked on a fresh Baidu instance so the button
		// can read "logout"; with it off, the login button and the user panel are hidden.
		if (Utility.getLoginSwitch()) {

			baidu = new Baidu(clientId, mContext);
			if (baidu.isSessionValid()) {
				mSinaLogin.setText(getString(R.string.shop2_more_logout));
				syncWithBaidu();
			}
		} else {
			mSinaLogin.setVisibility(View.GONE);
			mSinaLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs Baidu authorization and, on success, POSTs to the profile endpoint on
	 * AsyncBaiduRunner's thread. The reply fills the user panel on the UI thread, sets fb_id,
	 * queues UpdateFBInfoEvent and GetMyFavorGoodsEvent, refreshes the drawer and finishes a
	 * deferred buy. Dialog errors, cancels and request failures all do nothing.
	 */
	void syncWithBaidu() {
		baidu.authorize(
				(Activity) mContext,
				isForceLogin,
				isConfirmLogin,
				new BaiduDialog.BaiduDialogListener() {
					public void onComplete(Bundle values) {

						AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
						runner.request(url, null, "POST",
								new AsyncBaiduRunner.RequestListener() {
									public void onBaiduException(
											BaiduException e) {
									}

									@Override
									public void onComplete(String response) {

										// response为{"userid":"xxx",
										// "username":"xxx"}格式
										try {
											JSONObject obj = new JSONObject(response);
											String userID = obj.getString("userid"); // userid
											final String userName = obj.getString("username"); // username
											String portrait = obj.getString("portrait"); // portrait
											String usersSex = obj.getString("sex");

											// Avatar URL is the base from Utility plus the
											// portrait value plus ".jpg", so portrait "abc" gives
											// base + "abc.jpg".
											final String userIcon = Utility.getBaiduIconUrl()
													+ portrait + ".jpg";
											fb_id = userID;

											((Activity) mContext)
													.runOnUiThread(new Runnable() {
														public void run() {

															mSinaLayout
																	.setVisibility(View.VISIBLE);
															mSinaLogin
																	.setText(getString(R.string.shop2_more_logout));
															mUserIcon
																	.setPic(userIcon);
															mUserName
																	.setText(userName);
														}
													});

											// No handler is set on this event, so its reply never
											// reaches mHttpHandler.
											UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
													BranchGoodsInfoSinaActivity.this,
													Utility.getAID(),
													Utility.getWMID(), userID,
													userName, usersSex, null,
													userIcon);
											ConnectionService.getInstance()
													.addAction(fbEvent);

											// The favourite lookup reply sets mAddFavor's selected
											// state, keyed by this user's id.
											GetMyFavorGoodsEvent mGetFavorGoodsEvent = new GetMyFavorGoodsEvent(
													BranchGoodsInfoSinaActivity.this,
													aid, cid, cps_id, sg_id,
													null, userID);
											mGetFavorGoodsEvent
													.setHandler(mHttpHandler);
											ConnectionService.getInstance()
													.addAction(
															mGetFavorGoodsEvent);

											mShoppingCert.syncBaidu();

											// finish the purchase that was waiting for login
											if (isBuyClick) {

												// Cleared before the checks, so a failed check does
												// not retry on the next sync.
												isBuyClick = false;

												// Same three checks as the Buy button, each ending
												// in a toast: count "0" or blank; count above the
												// stock text in mGoodsCount (order "5" with stock
												// "3" fails); spec groups exist but none chosen.
												// Toasts are posted to the UI thread because this
												// runs on the request thread.
												if (mGoodsOrderCount.getText()
														.toString().equals("0")
														|| mGoodsOrderCount
																.getText()
																.toString()
																.trim()
																.equals("")) {

													((Activity) mContext)
															.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			BranchGoodsInfoSinaActivity.this,
																			getResources()
																					.getString(
																							R.string.goods_count_err),
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});

												} else if (Integer
														.parseInt(mGoodsOrderCount
																.getText()
																.toString()) > Integer
														.parseInt(mGoodsCount
																.getText()
																.toString())) {

													((Activity) mContext)
															.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			BranchGoodsInfoSinaActivity.this,
																			getResources()
																					.getString(
																							R.string.goods_over_count),
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});

												} else if (mSelectSpecList
														.size() == 0
														&& mSpecList.size() != 0) {

													((Activity) mContext)
															.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(
																			BranchGoodsInfoSinaActivity.this,
																			getResources()
																					.getString(
																							R.string.select_goods_spec),
																			Toast.LENGTH_SHORT)
																			.show();
																}
															});

												} else {

													String number = mGoodsOrderCount
															.getText()
															.toString();

													String spec = null;

													// One JSON object per chosen group with cpgs_id,
													// cpgs_name, ccst_id and ccst_name; with two groups
													// chosen the array has two objects, and with none
													// spec stays null.
													if (mSelectSpecList.size() > 0) {

														JSONArray array = new JSONArray();

														try {
															for (int i = 0; i < mSelectSpecList
																	.size(); i++) {

																JSONObject body = new JSONObject();
																body.put("cpgs_id",
																		mSelectSpecList
																				.get(i).cpgs_id);
																body.put("cpgs_name",
																		mSelectSpecList
																				.get(i).cpgs_name);
																body.put("ccst_id",
																		mSelectSpecList
																				.get(i).ccst_id);
																body.put("ccst_name",
																		mSelectSpecList
																				.get(i).ccst_name);
																array.put(body);
															}

															spec = array.toString();
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													// The cart entry is tied to the userid just read
													// from the profile reply.
													BranchAddCartEvent addCartEvent = new BranchAddCartEvent(
															BranchGoodsInfoSinaActivity.this,
															aid, apid, moid,
															cid, cps_id, sg_id,
															number, userID,
															spec);
													addCartEvent
															.setHandler(mHttpHandler);
													ConnectionService
															.getInstance()
															.addAction(
																	addCartEvent);

												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									public void onIOException(IOException e) {
									}
								});
					}

					public void onError(BaiduDialogError e) {
					}

					public void onBaiduException(BaiduException e) {
					}

					public void onCancel() {
					}
				});
	}

	/**
	 * Returning to this screen re-reads the saved session, so a login made elsewhere shows up
	 * here.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		baidu = new Baidu(clientId, BranchGoodsInfoSinaActivity.this);
		if (baidu.isSessionValid()) {

			syncWithBaidu();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches clicks for the buttons this activity registered as listener.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// Works as a toggle: with a valid session it POSTs the logout request, and on completion
		// clears the token, empties fb_id, hides the user panel, refreshes the drawer and resets
		// the text to login. Without a session it starts syncWithBaidu to log in.
		case R.id.btn_login:
			baidu = new Baidu(clientId, mContext);
			if (baidu.isSessionValid()) {
				proDialog = proDialog.show(
						mContext,
						"",
						mContext.getResources().getString(
								R.string.shop2_loading), true, true);
				AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
				runner.request(logoutUrl, null, "POST", new AsyncBaiduRunner.RequestListener() {

					// Failures only close the loading dialog; the session and the UI are left as
					// they were.
					public void onBaiduException(BaiduException e) {

						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {

								if (proDialog.isShowing()) {
									proDialog.dismiss();
								}
							}
						});
					}

					public void onComplete(String result) {

						baidu.clearAccessToken();

						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {

								if (proDialog.isShowing()) {
									proDialog.dismiss();
								}
								fb_id = "";

								mSinaLayout.setVisibility(View.GONE);
								mShoppingCert.syncBaidu();
								mSinaLogin
										.setText(getString(R.string.shop2_more_login));

							}
						});
					}

					public void onIOException(IOException e) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {

								if (proDialog.isShowing()) {
									proDialog.dismiss();
								}

							}
						});
					}
				});

			} else {

				syncWithBaidu();
			}
			break;
		// Logs out with the current baidu instance without checking the session; the completion
		// path matches the btn_login logout.
		case R.id.sina_logout: {

			proDialog = proDialog.show(
					mContext,
					"",
					mContext.getResources().getString(R.string.shop2_loading),
					true, true);
			AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
			runner.request(logoutUrl, null, "POST", new AsyncBaiduRunner.RequestListener() {

				public void onBaiduException(BaiduException e) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {

							if (proDialog.isShowing()) {
								proDialog.dismiss();
							}
						}
					});
				}

				public void onComplete(String result) {

					baidu.clearAccessToken();

					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {

							if (proDialog.isShowing()) {
								proDialog.dismiss();
							}
							fb_id = "";

							mSinaLayout.setVisibility(View.GONE);
							mShoppingCert.syncBaidu();
							mSinaLogin
									.setText(getString(R.string.shop2_more_login));

						}
					});
				}

				public void onIOException(IOException e) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {

							if (proDialog.isShowing()) {
								proDialog.dismiss();
							}

						}
					});
				}
			});
			break;
		}
		case R.id.goods_buy:

			// Validation runs before the loading dialog is shown, so a rejected count or missing
			// spec only produces a toast.
			if (mGoodsOrderCount.getText().toString().equals("0")
					|| mGoodsOrderCount.getText().toString().trim().equals("")) {

				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(
								BranchGoodsInfoSinaActivity.this,
								getResources().getString(
										R.string.goods_count_err),
								Toast.LENGTH_SHORT).show();
					}
				});

				return;
			} else if (Integer.parseInt(mGoodsOrderCount.getText().toString()) > Integer
					.parseInt(mGoodsCount.getText().toString())) {

				Toast.makeText(
						BranchGoodsInfoSinaActivity.this,
						getResources().getString(R.string.goods_over_count),
						Toast.LENGTH_SHORT).show();

				return;
			} else if (mSelectSpecList.size() == 0 && mSpecList.size() != 0) {

				Toast.makeText(
						BranchGoodsInfoSinaActivity.this,
						getResources()
								.getString(R.string.select_goods_spec), Toast.LENGTH_SHORT)
						.show();

				return;
			}

			proDialog = proDialog.show(
					mContext,
					"",
					mContext.getResources().getString(R.string.shop2_loading),
					true, true);
			// Switch on and session valid: read the userid, then add to cart. No session: mark
			// isBuyClick and authorize so syncWithBaidu finishes the purchase. Switch off: add
			// with no user.
			if (Utility.getLoginSwitch()) {
				baidu = new Baidu(clientId, mContext);
				if (baidu.isSessionValid()) {

					AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
					runner.request(url, null, "POST", new AsyncBaiduRunner.RequestListener() {
						public void onBaiduException(BaiduException e) {
							// Dialog.dismiss() may be called from this request thread
							proDialog.dismiss();
						}

						@Override
						public void onComplete(String response) {

							String userID = "";
							// response为{"userid":"xxx", "username":"xxx"}格式
							JSONObject obj;
							String userName = "";
							String portrait = "";
							String usersSex = "";
							String userIcon = "";
							try {
								obj = new JSONObject(response);
								userID = obj.getString("userid"); // userid
								userName = obj.getString("username"); // username
								portrait = obj.getString("portrait"); // portrait
								usersSex = obj.getString("sex");

								userIcon = Utility.getBaiduIconUrl() + portrait
										+ ".jpg";
								fb_id = userID;

								// Raw text of the order count, already checked above to be
								// non-blank, not "0" and not above stock.
								String number = mGoodsOrderCount.getText()
										.toString();

								String spec = null;

								if (mSelectSpecList.size() > 0) {

									JSONArray array = new JSONArray();

									try {
										for (int i = 0; i < mSelectSpecList.size(); i++) {

											JSONObject body = new JSONObject();
											body.put("cpgs_id",
													mSelectSpecList.get(i).cpgs_id);
											body.put("cpgs_name",
													mSelectSpecList.get(i).cpgs_name);
											body.put("ccst_id",
													mSelectSpecList.get(i).ccst_id);
											body.put("ccst_name",
													mSelectSpecList.get(i).ccst_name);
											array.put(body);
										}

										spec = array.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								BranchAddCartEvent addCartEvent = new BranchAddCartEvent(
										BranchGoodsInfoSinaActivity.this, aid,
										apid, moid, cid, cps_id, sg_id,
										number, userID, spec);
								addCartEvent.setHandler(mHttpHandler);
								ConnectionService.getInstance().addAction(
										addCartEvent);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						public void onIOException(IOException e) {
							proDialog.dismiss();
						}
					});

				} else {

					if (proDialog.isShowing()) {

						proDialog.dismiss();
					}

					isBuyClick = true;
					// The authorization dialog takes over; after login the purchase runs inside
					// syncWithBaidu's profile callback.
					syncWithBaidu();
				}
			} else {
				// with the login switch off the goods go into the cart with no user
				String spec = null;
				if (mSelectSpecList.size() > 0) {
					JSONArray array = new JSONArray();
					try {
						// Builds the same four-key spec array as the logged-in paths, using
						// chained put calls.
						for (SelectObj obj : mSelectSpecList) {
							array.put(new JSONObject().put("cpgs_id", obj.cpgs_id).put("cpgs_name", obj.cpgs_name)
									.put("ccst_id", obj.ccst_id).put("ccst_name", obj.ccst_name));
						}
						spec = array.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A null user id is passed, so the cart entry is made without a logged-in user.
				BranchAddCartEvent addCartEvent = new BranchAddCartEvent(
						BranchGoodsInfoSinaActivity.this, aid, apid, moid, cid,
						cps_id, sg_id, mGoodsOrderCount.getText().toString(), null, spec);
				addCartEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(addCartEvent);
			}

			break;
		case R.id.question_layout:

			Intent mIntent1 = new Intent(BranchGoodsInfoSinaActivity.this,
					BranchQuestionActivity.class);
			// Uses the aid from Utility rather than the intent extra, and passes fb_id, which may
			// still be null or empty; mode is fixed at 1.
			mIntent1.putExtra("aid", Utility.getAID());
			mIntent1.putExtra("moid", moid);
			mIntent1.putExtra("apid", apid);
			mIntent1.putExtra("cid", cid);
			mIntent1.putExtra("cps_id", cps_id);
			mIntent1.putExtra("sg_id", sg_id);
			mIntent1.putExtra("fb_id", fb_id);
			mIntent1.putExtra("mode", 1);
			startActivity(mIntent1);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.add_favor:
			// The dialog is shown before the login switch is checked and is dismissed by the
			// favourite reply branches or the failure callbacks.
			proDialog = proDialog.show(
					mContext,
					"",
					mContext.getResources().getString(R.string.shop2_loading),
					true, true);

			if (Utility.getLoginSwitch()) {

				baidu = new Baidu(clientId, mContext);
				if (baidu.isSessionValid()) {

					AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
					runner.request(url, null, "POST", new AsyncBaiduRunner.RequestListener() {
						public void onBaiduException(BaiduException e) {
							// Dialog.dismiss() may be called from this request thread
							proDialog.dismiss();
						}

						@Override
						public void onComplete(String response) {

							String userID = "";
							// response为{"userid":"xxx", "username":"xxx"}格式
							JSONObject obj;
							String userName = "";
							String portrait = "";
							String usersSex = "";
							String userIcon = "";
							try {
								obj = new JSONObject(response);
								userID = obj.getString("userid"); // userid
								userName = obj.getString("username"); // username
								portrait = obj.getString("portrait"); // portrait
								usersSex = obj.getString("sex");

								userIcon = Utility.getBaiduIconUrl() + portrait
										+ ".jpg";
								fb_id = userID;

								// mAddFavor's selected state decides add or delete; the reply
								// branches flip it, so repeated taps alternate.
								if (!mAddFavor.isSelected()) {

									BranchGoodsAddFavorEvent addEvent = new BranchGoodsAddFavorEvent(
											BranchGoodsInfoSinaActivity.this,
											aid, cid, cps_id, sg_id, userID);
									addEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(
											addEvent);
								} else {
									BranchGoodsDelFavorEvent delEvent = new BranchGoodsDelFavorEvent(
											BranchGoodsInfoSinaActivity.this,
											aid, cid, cps_id, sg_id, userID);
									delEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(
											delEvent);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						public void onIOException(IOException e) {
							proDialog.dismiss();
						}
					});

				} else {

					// Without a session the user only sees a toast asking for Baidu login; no
					// authorization is started.
					if (proDialog.isShowing()) {

						proDialog.dismiss();
					}

					Toast.makeText(
							BranchGoodsInfoSinaActivity.this,
							mContext.getResources().getString(
									R.string.login_baidu), Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case R.id.goods_spec:

			// Clears every choice and opens the dialog for the first spec group (index 0).
			mSelectSpecList.clear();
			mSelectLevel = 0;
			mSpecHandler.sendEmptyMessage(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Chosen option per spec group, at most one entry per cpgs_id, written by GoodsSpecAdapter's
	 * click handler and read by the buy paths.
	 */
	private List<SelectObj> mSelectSpecList = new ArrayList<SelectObj>();
	/**
	 * Spec groups parsed from the item-info reply, in document order; indexes here match the rows
	 * in mSpecListLayout.
	 */
	private List<BranchGoodsSpecObject> mSpecList = new ArrayList<BranchGoodsSpecObject>();

	/**
	 * Receives every request reply; msg.obj holds the XML body as a String and each branch ends
	 * with return after handling its own event class.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {

			if (getClassName(msg).equals(GetBranchGoodsInfoEvent.class.getName())) {

				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}

				// Only a msg.what of 10001 leads to parsing; any other value just leaves the
				// dialog dismissed.
				if (msg.what == 10001) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();

					try {

						DocumentBuilder db = dbf.newDocumentBuilder();

						Document doc = db.parse(new InputSource(
								new ByteArrayInputStream(((String) (msg.obj))
										.getBytes("utf-8"))));

						Element ele = doc.getDocumentElement();

						NodeList goodsNode = ele
								.getElementsByTagName("get_module_content");

						// The first get_module_content element holds the item fields;
						// BranchGoodsObject reads them from its child nodes.
						Element goods = (Element) goodsNode.item(0);

						BranchGoodsObject goodsObj = new BranchGoodsObject();

						goodsObj.setGoodsData(goods.getChildNodes());

						// Each cpgs element is one spec group; when there are none the spec area
						// stays hidden.
						NodeList specs = ele.getElementsByTagName("cpgs");

						if (specs.getLength() > 0) {

							for (int i = 0; i < specs.getLength(); i++) {
								Element spec = (Element) specs.item(i);

								BranchGoodsSpecObject specOb = new BranchGoodsSpecObject();

								specOb.setGoodsSpec(spec);

								mSpecList.add(specOb);
							}

							mSpecLayout.setVisibility(View.VISIBLE);

							final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							// One row per group is appended to mSpecListLayout in mSpecList order,
							// which lets the adapter find row i with getChildAt(i).
							for (int i = 0; i < mSpecList.size(); i++) {

								final int pos = i;

								View specItem = inflater.inflate(
										R.layout.view_good_spec_item, null);
								TextView title = (TextView) specItem
										.findViewById(R.id.spec_title);
								TextView spec = (TextView) specItem
										.findViewById(R.id.spec_name);
								Button spin = (Button) specItem
										.findViewById(R.id.goods_spec);

								spec.setText(getString(R.string.select_goods_spec));
								// The row title is the group name followed by a full-width colon.
								title.setText(mSpecList.get(i).cpgs_name + "：");

								LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParam.weight = 1.0f;
								layoutParam.topMargin = 20;

								specItem.setLayoutParams(layoutParam);

								mSpecListLayout.addView(specItem);

								spin.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// The row's group index travels as msg.what, which
										// mSpecHandler uses to pick the group to show.
										mSpecHandler.sendEmptyMessage(pos);
									}
								});
							}

						} else {

							mSpecLayout.setVisibility(View.GONE);
						}

						mGoodsName.setText(goodsObj.title);
						mGoodsPrice.setText(goodsObj.old_price);
						mGoodsSalePrice.setText(goodsObj.price);
						mGoodPic.setPic(goodsObj.icon);

						// An original price of exactly "0" hides the whole original-price row.
						if (goodsObj.old_price.equals("0")) {

							mPriceLayout.setVisibility(View.GONE);
						}

						mGoodsCount.setText(goodsObj.count);

						// The intro HTML is wrapped in a minimal document and loaded with the API
						// URL as base, so relative links and images resolve against it.
						mGoodsIntro.loadDataWithBaseURL(
								Utility.getAPIURL(),
								"<html><head><meta http-quiv=\"Content-Type\" content=\"text/html charset=utf-8\" /></head><body>"
										+ goodsObj.intro + "</body></html>",
								"text/html", "utf-8", null);

						// Only status "1" shows the Buy button; any other value hides it.
						if (goodsObj.status.equals("1")) {

							mBuyBtn.setVisibility(View.VISIBLE);
						} else {
							mBuyBtn.setVisibility(View.GONE);
						}
					} catch (SAXException sae) {

						sae.printStackTrace();

					} catch (IOException ioe) {

						ioe.printStackTrace();

					} catch (ParserConfigurationException pce) {

						pce.printStackTrace();
					}
				}
				return;
			} else if (getClassName(msg).equals(
					GetNewShopcartMsgEvent.class.getName())) {

				// The first message element's text becomes the drawer's cart message; the loading
				// dialog is not touched here.
				if (msg.what == 10001) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					Element ele = null;
					Document doc = null;
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();

						doc = db.parse(new InputSource(
								new ByteArrayInputStream(((String) (msg.obj))
										.getBytes("utf-8"))));
						ele = doc.getDocumentElement();
						NodeList messages = ele
								.getElementsByTagName("message");

						YoliBLog.e("in: ");
						if (messages.getLength() > 0) {
							Element message = (Element) messages.item(0);

							YoliBLog.e("message: "
									+ message.getFirstChild().getNodeValue());
							String msgs = message.getFirstChild()
									.getNodeValue();

							mShoppingCert.setCertMessage(msgs);

						}

					} catch (SAXException sae) {
						sae.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (ParserConfigurationException pce) {
						pce.printStackTrace();
					}
				}
				return;
			} else if (getClassName(msg).equals(
					BranchGoodsAddFavorEvent.class.getName())) {

				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}

				if (msg.what == 10001) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					Element ele = null;
					Document doc = null;
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();

						doc = db.parse(new InputSource(
								new ByteArrayInputStream(((String) (msg.obj))
										.getBytes("utf-8"))));
						ele = doc.getDocumentElement();
						NodeList messages = ele
								.getElementsByTagName("message");
						YoliBLog.e("in: ");
						if (messages.getLength() > 0) {

							Element message = (Element) messages.item(0);
							String msgs = message.getFirstChild()
									.getNodeValue();

							Toast.makeText(BranchGoodsInfoSinaActivity.this,
									msgs, Toast.LENGTH_SHORT).show();

							// Marks the item as a favourite, so the next tap on mAddFavor sends a
							// delete.
							mAddFavor.setSelected(true);

							MyFavorGoodsObject mFavorGoodsObject = new MyFavorGoodsObject();
							mFavorGoodsObject.cid = cid;
							mFavorGoodsObject.cps_id = cps_id;
							mFavorGoodsObject.sg_id = sg_id;
							mFavorGoodsObject.sg_name = mGoodsName.getText()
									.toString();
							mFavorGoodsObject.sg_price = mGoodsPrice.getText()
									.toString();

						}

					} catch (SAXException sae) {
						sae.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (ParserConfigurationException pce) {
						pce.printStackTrace();
					}
				}
				return;
			} else if (getClassName(msg).equals(
					BranchGoodsDelFavorEvent.class.getName())) {

				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}

				if (msg.what == 10001) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					Element ele = null;
					Document doc = null;
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();

						doc = db.parse(new InputSource(
								new ByteArrayInputStream(((String) (msg.obj))
										.getBytes("utf-8"))));
						ele = doc.getDocumentElement();
						NodeList messages = ele
								.getElementsByTagName("message");

						YoliBLog.e("in: ");
						if (messages.getLength() > 0) {

							Element message = (Element) messages.item(0);
							String msgs = message.getFirstChild()
									.getNodeValue();

							Toast.makeText(BranchGoodsInfoSinaActivity.this,
									msgs, Toast.LENGTH_SHORT).show();

							// Clears the favourite mark, so the next tap sends an add again.
							mAddFavor.setSelected(false);

						}

					} catch (SAXException sae) {
						sae.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (ParserConfigurationException pce) {
						pce.printStackTrace();
					}
				}
				return;
			}

			else if (getClassName(msg).equals(BranchAddCartEvent.class.getName())) {

				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}

				if (msg.what == 10001) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db;

					try {
						db = dbf.newDocumentBuilder();
						Document doc = db.parse(new InputSource(
								new ByteArrayInputStream(((String) (msg.obj))
										.getBytes("utf-8"))));

						Element ele = doc.getDocumentElement();
						NodeList messages = ele
								.getElementsByTagName("message");

						if (messages.getLength() > 0) {
							Element message = (Element) messages.item(0);

							Toast.makeText(
									BranchGoodsInfoSinaActivity.this,
									message.getFirstChild().getNodeValue(),
									Toast.LENGTH_SHORT).show();
							YoliBLog.e("messages: "
									+ message.getFirstChild().getNodeValue());
						}

						// The drawer refresh follows the login switch: syncBaidu when login is on,
						// updateCert when it is off.
						if (Utility.getLoginSwitch()) {

							mShoppingCert.syncBaidu();
						} else {

							mShoppingCert.updateCert();
						}

					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return;

			} else if (getClassName(msg).equals(
					GetMyFavorGoodsEvent.class.getName())) {

				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}

				if (msg.what == 10001) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db;

					try {
						db = dbf.newDocumentBuilder();
						Document doc = db.parse(new InputSource(
								new ByteArrayInputStream(((String) (msg.obj))
										.getBytes("utf-8"))));

						Element ele = doc.getDocumentElement();

						// A missing count element counts as 0; otherwise its text is parsed, so
						// "1" marks the item as a favourite and any other value, such as "0" or
						// "2", clears the mark.
						int mCount = ((Element) ele.getElementsByTagName("count")
								.item(0)) == null ? 0 : Integer
								.valueOf(((Element) ele
										.getElementsByTagName("count").item(0))
										.getFirstChild().getNodeValue());

						if (mCount == 1) {

							mAddFavor.setSelected(true);
						} else {
							mAddFavor.setSelected(false);
						}

					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return;
			}
		}
	};

	/**
	 * Opens the shared spec dialog for the group whose index arrives as msg.what, which must be a
	 * valid index into mSpecList. A fresh layout is inflated each time and the shared adapter is
	 * pointed at that group's options and index before it is attached.
	 */
	Handler mSpecHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout manageSubLayout = new LinearLayout(
					BranchGoodsInfoSinaActivity.this);

			inflater.inflate(R.layout.view_goods_subspec_dialog,
					manageSubLayout, true);

			ListView mSubType = (ListView) manageSubLayout
					.findViewById(R.id.dialog_type_list);

			mGoodsSpecAdapter.setSubData(mSpecList.get(msg.what).subList);
			mGoodsSpecAdapter.setIndex(msg.what);
			mSubType.setAdapter(mGoodsSpecAdapter);

			mSpecDialog.setContentView(manageSubLayout,
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT));
			mSpecDialog.show();
		}
	};

	/**
	 * Caches the option label so recycled rows skip findViewById.
	 */
	class ViewHolderGoodsType {

		TextView content;
	}

	/**
	 * One chosen option: the group's id and name plus the picked option's id and name, matching
	 * the keys written into the spec JSON.
	 */
	class SelectObj {

		public String cpgs_id;
		public String cpgs_name;
		public String ccst_id;
		public String ccst_name;
	}

	/**
	 * Lists the options of one spec group at a time; setSubData and setIndex must be called before
	 * it is attached, since getCount reads subList and clicks use index into mSpecList and
	 * mSpecListLayout.
	 */
	class GoodsSpecAdapter extends BaseAdapter {

		List<BranchGoodsSpecObject.SubSpec> subList;

		Context mContext;
		LayoutInflater mInflater;
		int index;

		public void setSubData(List<BranchGoodsSpecObject.SubSpec> subList) {

			this.subList = subList;
		}

		public void setIndex(int index) {

			this.index = index;
		}

		public GoodsSpecAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return subList.size();
		}

		@Override
		public Object getItem(int position) {

			// Rows carry no item objects or ids; clicks go through each row's own listener
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final int pos = position;

			ViewHolderGoodsType type;
			// Only recycled views from this adapter's layout are reused through their tag; a null
			// or TextView convertView is inflated afresh.
			if (convertView == null || convertView instanceof TextView) {
				convertView = mInflater.inflate(R.layout.view_goods_type_item,
						null);
				type = new ViewHolderGoodsType();

				type.content = (TextView) convertView
						.findViewById(R.id.item_type_name);
				convertView.setTag(type);
			} else {
				type = (ViewHolderGoodsType) convertView.getTag();
			}

			type.content.setText(subList.get(position).ccst_name);

			// Records the tapped option for the current group, updates that group's row label and
			// closes the dialog.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// replace the choice for this spec group, or add it if none was made yet
					if (mSelectSpecList.size() > 0) {

						// Looks for an entry of this group, comparing cpgs_id with ==, which
						// matches when the entry holds the same String taken from mSpecList. If
						// found, its option is overwritten; if the last entry is reached without a
						// match, a new entry is appended, the loop then reaches that new entry,
						// which matches, and ends.
						for (int i = 0; i < mSelectSpecList.size(); i++) {

							if (mSelectSpecList.get(i).cpgs_id == mSpecList
									.get(index).cpgs_id) {

								mSelectSpecList.get(i).ccst_id = subList
										.get(pos).ccst_id;
								mSelectSpecList.get(i).ccst_name = subList
										.get(pos).ccst_name;

								break;
							} else {

								if (i == mSelectSpecList.size() - 1) {

									SelectObj obj = new SelectObj();

									obj.cpgs_id = mSpecList.get(index).cpgs_id;
									obj.cpgs_name = mSpecList.get(index).cpgs_name;
									obj.ccst_id = subList.get(pos).ccst_id;
									obj.ccst_name = subList.get(pos).ccst_name;

									mSelectSpecList.add(obj);
								}
								continue;
							}
						}
					} else {

						// First choice of any group: the list is empty, so the entry is simply
						// added.
						SelectObj obj = new SelectObj();

						obj.cpgs_id = mSpecList.get(index).cpgs_id;
						obj.cpgs_name = mSpecList.get(index).cpgs_name;
						obj.ccst_id = subList.get(pos).ccst_id;
						obj.ccst_name = subList.get(pos).ccst_name;

						mSelectSpecList.add(obj);
					}

					// Row index equals the group index because the rows were added in mSpecList
					// order.
					TextView content = (TextView) mSpecListLayout
							.getChildAt(index).findViewById(R.id.spec_name);

					content.setText(subList.get(pos).ccst_name);
					mSpecDialog.dismiss();
				}
			});
			return convertView;
		}
	}
}
