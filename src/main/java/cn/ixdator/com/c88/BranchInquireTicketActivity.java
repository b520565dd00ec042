/*
 * Shows the details of one purchased ticket order. The member identity comes either from a Baidu
 * login (when Utility.isTaiwan() is false, via onCreate and syncWithBaidu) or from the active
 * Facebook session (Taiwan, via updateView), and both paths queue a BreanchInquireTicketEvent on
 * ConnectionService with mHttpHandler attached. The handler parses the XML reply into a
 * BranchOrderInfoObject and the ticket field, then setOrderData fills the TextViews and QR image,
 * and the scroll view is sent back to the top. payDialog is shared by the login flow and the
 * handler, which closes it when the reply arrives.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BreanchInquireTicketEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BranchOrderInfoObject;
import cn.ixdator.com.c88.object.BranchOrderObject;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;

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
import java.util.Calendar;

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

public class BranchInquireTicketActivity extends AppMakerFacebookActivity implements View.OnClickListener {
	private Context mContext;

	/**
	 * Holds the Baidu userid after a successful profile request and is used as the member id of
	 * the Baidu query; the Facebook path passes the user id directly instead.
	 */
	private String fb_id;
	/**
	 * Sent as the start count of every query; syncWithBaidu sets it to "0" again before building
	 * its event.
	 */
	private String start_count = "0";
	private String aid;
	private String oid;
	private String apid;
	private String cid;
	private String oct_id;
	private ProgressDialog payDialog;

	private TextView mTickName;
	private TextView mTicketNum; // 兑奖号码
	private TextView mTicketStatus; // 兑奖状态
	private TextView mBuyDate; // 交易时间
	private TextView mTicketMoney;// 票卷金额
	private TextView mExpirationDate; // 有效期限
	private TextView mQRTicketNum; // QR CODE号码
	private TextView mPayMathod; // 付款方式
	private TextView mTicketName; // 收件人姓名
	private TextView mTicketPhone; // 收件人 联络电话
	private TextView mTicketMail; // 订购人E-mail
	private TextView mTicketAdd; // 收件人地址
	private TextView mTicketElse; // 备注
	private TextView mTicketUseTime;// 使用时间
	private TextView mMessage; // 販售者留言

	private TextView mUniform; // 统一编号
	private TextView mAddress; // 公司地址
	private TextView mTel; // 公司电话
	private TextView mBoss; // 公司负责人
	private TextView mPublisher; // 票券发行商

	private RelativeLayout mBack; // 退回
	private ScrollView mScrollView;// 捲軸
	private BranchOrderObject ticket;// 票券
	private PicImageView mQR; // QR CODE

	public final static int MODE_PUSH = 0;
	public final static int MODE_NORMAL = 1;
	private int mode;
	/**
	 * Bound to the looper of the thread that constructs the activity, the main thread, so posted
	 * runnables run there after the current message is handled.
	 */
	Handler mHandler = new Handler();
	/**
	 * 百度会员登录使用
	 */
	private String clientId = "";
	private Baidu baidu = null;
	private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
	/**
	 * Both flags are passed unchanged to Baidu.authorize in syncWithBaidu.
	 */
	private boolean isForceLogin = false;
	private boolean isConfirmLogin = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_branch_inquire_ticket);
		mContext = this;
		mBack = (RelativeLayout) findViewById(R.id.btn_back);
		mTickName = (TextView) findViewById(R.id.ticket_name);
		mTicketNum = (TextView) findViewById(R.id.ticket_num);
		mTicketStatus = (TextView) findViewById(R.id.ticket_status);
		mTicketUseTime = (TextView) findViewById(R.id.ticket_use_time);
		mTicketMoney = (TextView) findViewById(R.id.ticket_money);
		mBuyDate = (TextView) findViewById(R.id.order_deliver_time);
		mExpirationDate = (TextView) findViewById(R.id.order_use_date);
		mQRTicketNum = (TextView) findViewById(R.id.ticket_qr_num);
		mMessage = (TextView) findViewById(R.id.sale_msg);
		mPayMathod = (TextView) findViewById(R.id.order_pay_mathod);
		mTicketName = (TextView) findViewById(R.id.order_buyer_name);
		mTicketPhone = (TextView) findViewById(R.id.order_buyer_phone);
		mTicketMail = (TextView) findViewById(R.id.order_buyer_mail);
		mTicketAdd = (TextView) findViewById(R.id.order_buyer_add);
		mTicketElse = (TextView) findViewById(R.id.order_buyer_else);
		mUniform = (TextView) findViewById(R.id.ticket_unified_no);
		mAddress = (TextView) findViewById(R.id.ticket_add);
		mTel = (TextView) findViewById(R.id.ticket_tel);
		mBoss = (TextView) findViewById(R.id.ticket_boss);
		mPublisher = (TextView) findViewById(R.id.ticket_stroe);
		mQR = (PicImageView) findViewById(R.id.pic_qr);
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		mBack.setOnClickListener(this);
		// A plain dialog that is never shown, so the isShowing and dismiss calls in mHttpHandler
		// have an object even when no Baidu login runs.
		payDialog = new ProgressDialog(mContext);		
		aid = getIntent().getStringExtra("aid");
		cid = getIntent().getStringExtra("cid");
		oid = getIntent().getStringExtra("oid");
		apid = getIntent().getStringExtra("apid");
		oct_id = getIntent().getStringExtra("oct_id");
		// Falls back to MODE_NORMAL when the intent carries no "mode" extra.
		mode=getIntent().getIntExtra("mode", MODE_NORMAL);
		// The ticket query is started from here only outside Taiwan, and only when a saved Baidu
		// session is still valid; otherwise this method requests nothing.
		if (!Utility.isTaiwan()) {
			clientId = Utility.getBaiduAPIKey();
			baidu = new Baidu(clientId, this);
			if(baidu.isSessionValid())
			{
				// Replaces the idle dialog with a visible, indeterminate, cancelable one that
				// stays up until the reply or a failure callback dismisses it.
				payDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.shop2_loading), true, true);
				syncWithBaidu();
			}
			
		}

	}

	/**
	 * Authorizes with Baidu, reads the user profile, then queues two events: a profile update
	 * followed by the ticket query. Authorization errors and cancels only close the dialog, on the
	 * UI thread; a failed profile request closes it too.
	 */
	void syncWithBaidu() {
		// A fresh client is built on every call and replaces the one made in onCreate; the runner
		// below is created from this field.
		baidu = new Baidu(clientId, mContext);
		baidu.authorize((Activity) mContext, isForceLogin, isConfirmLogin,
				new BaiduDialog.BaiduDialogListener() {
					@Override
					public void onComplete(Bundle values) {
						
						AsyncBaiduRunner aRunner = new AsyncBaiduRunner(baidu);
						// Posts to the getInfo endpoint in url with no parameters; the listener
						// gets either the JSON body or the failure.
						aRunner.request(url, null, "POST",
								new AsyncBaiduRunner.RequestListener() {

									@Override
									public void onBaiduException(
											BaiduException arg0) {
										// Dialog.dismiss() may be called from this request thread
										payDialog.dismiss();
									}

									@Override
									public void onComplete(String value) {
										try {
											// Each of the four keys is required: getString throws
											// JSONException when one is missing, and the catch
											// below only prints it, so neither event is queued in
											// that case.
											JSONObject obj = new JSONObject(
													value);
											String userID = obj
													.getString("userid");
											String userName = obj
													.getString("username");
											String portrait = obj
													.getString("portrait");
											String usersSex = obj
													.getString("sex");
											// The avatar URL is the configured base plus the
											// portrait value plus ".jpg"; a portrait of "abc"
											// gives base + "abc.jpg".
											String userIcon = Utility.getBaiduIconUrl()
													+ portrait + ".jpg";
											fb_id = userID;
											start_count = "0";

											ConnectionService
													.getInstance()
													.addAction(
															new UpdateFBInfoEvent(
																	mContext,
																	Utility.getAID(),
																	Utility.getWMID(),
																	userID,
																	userName,
																	usersSex,
																	null,
																	userIcon));

											// Uses the fb_id and start_count just set, so the
											// ticket is looked up for the Baidu user.
											BreanchInquireTicketEvent event = new BreanchInquireTicketEvent(
													BranchInquireTicketActivity.this,
													Utility.getAID(), cid, fb_id,
													start_count, oid, apid,
													oct_id);
											// mHttpHandler only parses messages from this event
											// class.
											event.setHandler(mHttpHandler);
											ConnectionService.getInstance()
													.addAction(event);
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}

									@Override
									public void onIOException(IOException arg0) {
										payDialog.dismiss();
									}
								});

					}

					@Override
					public void onBaiduException(BaiduException e) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (payDialog.isShowing()) {
									payDialog.dismiss();
								}
							}
						});
					}

					@Override
					public void onError(BaiduDialogError e) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (payDialog.isShowing()) {
									payDialog.dismiss();
								}
							}
						});
					}

					@Override
					public void onCancel() {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (payDialog.isShowing()) {
									payDialog.dismiss();
								}
							}
						});
					}
				});
	}

	EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Messages from other event classes are ignored entirely, so the dialog is closed only
			// for ticket-query replies.
			if (getClassName(msg).equals(
					BreanchInquireTicketEvent.class.getName())) {
				if(payDialog.isShowing())
					payDialog.dismiss();
				// A body is parsed only when what equals 10001; for any other value the dialog is
				// simply closed and the views stay unchanged.
				if (msg.what == 10001) {
					DocumentBuilderFactory dfactory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = dfactory
								.newDocumentBuilder();
						// msg.obj must be the XML reply as a String; it is turned into UTF-8 bytes
						// for the parser.
						Document document = builder
								.parse(new InputSource(
										new ByteArrayInputStream(
												((String) msg.obj)
														.getBytes("utf-8"))));
						Element root = document.getDocumentElement();
						// Order-level fields come from the first get_content_shopcar3_order_find
						// element anywhere under the root, and the goods come from every list
						// element.
						NodeList node = root
								.getElementsByTagName("get_content_shopcar3_order_find");
						NodeList goodList = root.getElementsByTagName("list");
						BranchOrderInfoObject mInfoObject;
						Element contentElement;
						mInfoObject = new BranchOrderInfoObject();
						// Without that element, mInfoObject keeps whatever its constructor set.
						if (node.getLength() > 0) {
							contentElement = (Element) node.item(0);
							mInfoObject.setData(contentElement.getChildNodes());
						}
						// A reply that lists no goods leaves ticket empty, not null or the last one.
						ticket = new BranchOrderObject();
						if (goodList.getLength() > 0) {
							// Each pass replaces ticket, so when there are several list elements
							// only the last one's data reaches setOrderData.
							for (int i = 0; i < goodList.getLength(); i++) {
								contentElement = (Element) goodList.item(i);
								ticket = new BranchOrderObject();
								ticket.setData(contentElement.getChildNodes());
							}
						}
						setOrderData(mInfoObject);
						// The scroll is posted rather than done at once, so it runs after this
						// dispatch and the filled view starts at the top.
						Runnable scrollViewRunable = new Runnable() {
							@Override
							public void run() {
								mScrollView.scrollTo(0, 0);
							}
						};
						mHandler.post(scrollViewRunable);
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

	/**
	 * Formats a time string as year.month.day hour:minute in the default time zone, or returns "-"
	 * for "0". The value is read with Long.decode, reduced by Utility.getTimeDiff() and multiplied
	 * by 1000, so it is treated as seconds. Fields are not zero-padded: hour 9 and minute 5 give
	 * "9:5".
	 */
	String getTime(String time) {
		String t;
		if (time.equals("0")) {
			t = "-";
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis((Long.decode(time) - Utility.getTimeDiff()) * 1000L);
			int year = cal.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added to show January as 1.
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			t = year + "." + month + "." + day + " " + hour + ":" + minute;
		}
		return t;
	}

	/**
	 * Reads ticket as well as info, so it relies on the list parsing having set ticket first (empty
	 * when the reply lists no goods).
	 */
	void setOrderData(BranchOrderInfoObject info) {
		mTickName.setText(ticket.sg_name);
		mTicketNum.setText(info.BuysafeNo);
		// Status "0" gets the ticket_statu_s text on opaque 0xff518412; every other value gets
		// ticket_statu_n on opaque 0xff7d7d7d.
		if (info.checkno_status.equals("0")) {
			mTicketStatus
					.setText(getResources().getString(R.string.ticket_statu_s));
			mTicketStatus.setBackgroundColor(0xff518412);
		} else {
			mTicketStatus
					.setText(getResources().getString(R.string.ticket_statu_n));
			mTicketStatus.setBackgroundColor(0xff7d7d7d);
		}
		// Both dates are wrapped in parentheses, so an unset time of "0" shows as "(-)".
		mBuyDate.setText("(" + getTime(info.rdt) + ")");
		// Shows the money_sign string, a space, and the total exactly as received.
		mTicketMoney.setText(getResources().getString(R.string.money_sign)
				+ " " + info.total);
		mExpirationDate.setText("(" + getTime(info.sdt) + ")");
		mQRTicketNum.setText(info.checkno);
		mMessage.setText(info.use_intro);
		mPayMathod.setText(info.cpm_title);
		mTicketName.setText(info.name);
		mTicketPhone.setText(info.tel);
		mTicketMail.setText(info.email);
		mTicketAdd.setText(info.address);
		mTicketElse.setText(info.memo);
		mQR.setPic(info.qr_pic);

		mUniform.setText(info.uniform_number);
		mAddress.setText(info.company_address);
		mTel.setText(info.company_tel);
		mBoss.setText(info.person_charge);
		mPublisher.setText(info.tickets_publisher);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			// overridePendingTransition is called right after finish, so the closing slide
			// replaces the default animation.
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		}

	}

	@Override
	protected void updateView() {

		// Only the Taiwan build with the login switch on does anything here. An open Facebook
		// session leads to a Graph "me" request whose user id becomes the member id of the query;
		// otherwise a toast asks the user to log in. super.updateView runs in both of those cases,
		// but not when either outer check fails.
		if (Utility.isTaiwan()) {
			if (Utility.getLoginSwitch()) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					Request request = Request.newMeRequest(session,
							new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// Only query when the session is still the active one
									if (session == Session.getActiveSession()) {
										// A null user queues nothing and leaves the screen as it
										// is.
										if (user != null) {
											BreanchInquireTicketEvent event = new BreanchInquireTicketEvent(
													BranchInquireTicketActivity.this,
													Utility.getAID(), cid,
													user.getId(), start_count,
													oid, apid, oct_id);
											event.setHandler(mHttpHandler);
											ConnectionService.getInstance()
													.addAction(event);
										}
									}
								}
							});
					// executeBatchAsync returns at once, and the callback above runs when the
					// response arrives.
					Request.executeBatchAsync(request);
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.login_fb),
							Toast.LENGTH_SHORT).show();
				}

				super.updateView();
			}

		}

	}
}
