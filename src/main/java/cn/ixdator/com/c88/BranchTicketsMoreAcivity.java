/*
 * Shows the current user's branch ticket orders as a pull-to-load list and opens an order's detail
 * screen on tap. When Utility.getLoginSwitch() is on, the user is identified through Baidu login
 * outside Taiwan or a Facebook session in Taiwan. Each path sends a BreanchInquireOrderEvent to
 * ConnectionService with the user id and the paging offset start_count. Replies reach
 * mHttpHandler, which parses the XML, fills the shared mTickets list that TicketAdapter draws, and
 * advances start_count, so a later pull fetches and appends the next page. Logging out or having
 * no open Facebook session calls clearData to reset the offset and empty the list.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BreanchInquireOrderEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BranchOrderInfoObject;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.FacebookShopLoginView;
import cn.ixdator.com.c88.view.RefreshListView;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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

public class BranchTicketsMoreAcivity extends AppMakerFacebookActivity implements
View.OnClickListener{

	private Context mContext;

	private TicketAdapter mTicketAdapter;

	/**
	 * Paging offset sent with each order inquiry, kept as a decimal string; "0" makes the next
	 * reply replace the list instead of appending, and mHttpHandler adds each reply's count to it.
	 */
	private String start_count = "0";
	/**
	 * User id sent with order inquiries: the Baidu userid after syncWithBaidu, or the Facebook id
	 * after the me request; empty until one of them completes.
	 */
	private String fb_id = "";

	private TextView mTitle;
	private String moid;
	private String apid;
	private String cid;
	private String cps_id;

	private FacebookShopLoginView mLogin;
	private RefreshListView mTicketList;
	
	private RelativeLayout mBack;
	
	private RelativeLayout mTicketLayot;
	
	private RelativeLayout mBlankLayot;
	public static final int MORE_INFO = 0;
	public static final int MORE_ORDER = 1;
	public static final int MORE_FAVOR = 2;
	public static final int MORE_QA = 3;

	private int mViewType = 0;
	
	private TextView mSinaLogin;
	
	private TextView mBlankMsg;
	private ProgressDialog payDialog;
	
	/**
	 * Set when a row opens the detail screen, so the next updateView skips reloading and only
	 * clears this flag.
	 */
	private boolean mBackFromDetail = false;
	
	/**
	 * Orders in reply order; filled only by mHttpHandler, emptied by clearData or by a reply while
	 * start_count is "0", and read by position in TicketAdapter.
	 */
	private List<BranchOrderInfoObject> mTickets = new ArrayList<BranchOrderInfoObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiy_tickets_more_detail);
		mContext = this;
		mTitle = (TextView) findViewById(R.id.shop_title);
		moid = getIntent().getStringExtra("moid");
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		cps_id = getIntent().getStringExtra("cps_id");
		mTicketList = (RefreshListView) findViewById(R.id.branch_order_list);
		mBack = (RelativeLayout) findViewById(R.id.btn_back);
		
		//sina
		mSinaLogin = (TextView) findViewById(R.id.btn_sina_login);
		
		//avoid empty
		mTicketLayot = (RelativeLayout) findViewById(R.id.order_layout);
		mBlankLayot = (RelativeLayout) findViewById(R.id.blank_layout);
		mBlankMsg = (TextView)findViewById(R.id.blank_msg);
		//facebook
		
		mLogin = (FacebookShopLoginView) findViewById(R.id.btn_login);
		mBack.setOnClickListener(this);
		mTicketAdapter = new TicketAdapter(this);
		mTicketList.setAdapter(mTicketAdapter);
		// A dialog object exists from the start, so the isShowing() checks in the callbacks and in
		// mHttpHandler work even when no loading dialog was ever shown.
		payDialog = new ProgressDialog(mContext);
		// A pull sends the current start_count, which after a reply points past the rows already
		// shown, so the result is appended as the next page.
		mTicketList.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onRefresh() {
				BreanchInquireOrderEvent mEvent = new BreanchInquireOrderEvent(BranchTicketsMoreAcivity.this, 
						Utility.getAID(), cid, Utility.getWMID(), fb_id, start_count, null,apid);
				mEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mEvent);
			}
		});
		mSinaLogin.setOnClickListener(this);
		mBlankMsg.setText(getResources().getString(R.string.no_order));
		// With the login switch off, no login control is set up here; in Taiwan, updateView then
		// queries orders without a user id.
		if (Utility.getLoginSwitch()) {
			if (!Utility.isTaiwan()) {
				//baidu
				mSinaLogin.setVisibility(View.VISIBLE);
				mLogin.setVisibility(View.GONE);
				clientId = Utility.getBaiduAPIKey();
				baidu = new Baidu(clientId,this);
				// A stored valid session loads the list straight away; otherwise the blank view
				// prompts the user to log in through mSinaLogin.
				if (baidu.isSessionValid()) {
					// The loading dialog is cancelable. It is closed by the order reply, by any
					// authorization failure or by a failed profile request.
					payDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.shop2_loading),
							true, true);
					syncWithBaidu();
					mSinaLogin.setText(getString(R.string.shop2_more_logout));
				} else{
					mBlankMsg.setText(getResources().getString(R.string.shop2_more_login_msg));
				}
			} else {
				mSinaLogin.setVisibility(View.GONE);
				mLogin.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs Baidu authorization, then POSTs to url for the user profile. On success it resets
	 * start_count to "0", records the profile through UpdateFBInfoEvent and queries orders with
	 * the Baidu userid, so the reply replaces the list. Authorization failures and a Baidu error
	 * on the profile request show the login prompt.
	 */
	void syncWithBaidu() {
		baidu = new Baidu(clientId,mContext);
		baidu.authorize(this, isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
	            public void onComplete(Bundle values) {
	            	AsyncBaiduRunner asyncRunner = new AsyncBaiduRunner(baidu);
	            	asyncRunner.request(url, null, "POST",
                            new AsyncBaiduRunner.RequestListener() { 
                            	@Override
                                public void onBaiduException(BaiduException arg0) {
                            		((Activity) mContext).runOnUiThread(new Runnable() {

										public void run() {
											if (payDialog.isShowing()) {
												payDialog.dismiss();
											}
											mBlankMsg.setText(getResources().getString(R.string.shop2_more_login_msg));
										}
									});
                            	}
	            		 	@Override
	                        public void onComplete(String value) {
	            		 		try {
									JSONObject mObject = new JSONObject(value);
									// getString throws JSONException if any of the four keys is
									// missing, which skips both events and leaves the button text
									// unchanged.
									String userID = mObject.getString("userid");
									String userName = mObject.getString("username");
									String portrait = mObject.getString("portrait");
									String usersSex = mObject.getString("sex");
									// The avatar URL is the base from Utility.getBaiduIconUrl()
									// with the portrait value and ".jpg" appended.
									String userIcon = Utility.getBaiduIconUrl() + portrait+".jpg";
									fb_id = userID;
									// Reset so the new user's first reply replaces any rows left
									// from an earlier user.
									start_count = "0";
									UpdateFBInfoEvent mEvents = new UpdateFBInfoEvent(BranchTicketsMoreAcivity.this, 
											Utility.getAID(), Utility.getWMID(), userID, userName, usersSex,
											null, userIcon);
									// No handler is set on this event, unlike the order inquiry
									// below.
									ConnectionService.getInstance().addAction(mEvents);
									
									BreanchInquireOrderEvent mEvent = new BreanchInquireOrderEvent(BranchTicketsMoreAcivity.this, 
											Utility.getAID(), cid, Utility.getWMID(), fb_id, start_count, null,apid);
									mEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(mEvent);
									((Activity) mContext).runOnUiThread(new Runnable() {

										// The request listener is asynchronous, so the button text
										// change is posted to the UI thread.
										public void run() {
											mSinaLogin.setText(getString(R.string.shop2_more_logout));
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
									// Dialog.dismiss() may be called from this request thread
									payDialog.dismiss();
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

							public void run() {
								if (payDialog.isShowing()) {
									payDialog.dismiss();
								}
							}
						});
	                	
	                	mBlankMsg.setText(getResources().getString(R.string.shop2_more_login_msg));
	                }
	 
	                @Override
	                public void onCancel() {
	                	((Activity) mContext).runOnUiThread(new Runnable() {

							public void run() {
								if (payDialog.isShowing()) {
									payDialog.dismiss();
								}
							}
						});
	                	mBlankMsg.setText(getResources().getString(R.string.shop2_more_login_msg));
	                }
	 
	                @Override
	                public void onError(BaiduDialogError e) {
	                	((Activity) mContext).runOnUiThread(new Runnable() {

							public void run() {
								if (payDialog.isShowing()) {
									payDialog.dismiss();
								}
							}
						});
	                	mBlankMsg.setText(getResources().getString(R.string.shop2_more_login_msg));
	                }
	        });
	}
	
	/**
	 * Receives the reply of every event it is set on. It dismisses the loading dialog first, then
	 * handles only BreanchInquireOrderEvent replies, whose msg.obj is an XML string parsed from
	 * its UTF-8 bytes.
	 */
	EventHandler mHttpHandler = new EventHandler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (payDialog.isShowing()) {
				payDialog.dismiss();
			}
			if (getClassName(msg).equals(
					BreanchInquireOrderEvent.class.getName())) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				try {
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document;
					document = builder.parse(new InputSource(
							new ByteArrayInputStream(((String) msg.obj)
									.getBytes("utf-8"))));
					Element root = document.getDocumentElement();
					// Each list element becomes one BranchOrderInfoObject built from its child
					// nodes.
					NodeList node = root
							.getElementsByTagName("list");
					YoliBLog.e("in: ");
					// A zero offset marks a first page, so old rows are dropped before the new
					// ones are added.
					if (start_count.equals("0")) {
						if (!mTickets.isEmpty()) {
							mTickets.clear();
						}
					}
					mTicketList.onRefreshComplete();
					if (node.getLength() > 0) {
						mBlankLayot.setVisibility(View.GONE);
						mTicketLayot.setVisibility(View.VISIBLE);
						for (int i = 0; i < node.getLength(); i++) {
							Element elem = (Element) node.item(i);
							BranchOrderInfoObject product = new BranchOrderInfoObject();
							product.setData(elem.getChildNodes());
							mTickets.add(product);
							YoliBLog.e("count: " + node.getLength());
						}
						// count and page default to 0 when their tags are absent, which keeps
						// pulls enabled and leaves start_count unchanged.
						int mCount = 0;
						int mPage = 0;
						if (root.getElementsByTagName("count").item(0) != null) {
							mCount = Integer.valueOf(((Element) root
									.getElementsByTagName("count").item(0))
									.getFirstChild().getNodeValue());
						}
						if (root.getElementsByTagName("page").item(0) != null) {
							mPage = Integer.valueOf(((Element) root
									.getElementsByTagName("page").item(0))
									.getFirstChild().getNodeValue());
						}
						// A count below page stops further pulls. For example, offset "10" with
						// count 4 and page 10 disables pulling and moves start_count to "14";
						// count 10 and page 10 keeps pulling enabled and moves it to "20".
						if (mCount < mPage) {
							mTicketList.setRefreshable(false);
						} else {
							mTicketList.setRefreshable(true);
						}

						int count = Integer.valueOf(start_count);
						start_count = Integer.toString(count + mCount);
					} else if (node.getLength() == 0) {
						mTicketList.setRefreshable(false);
					}
					mTicketAdapter.notifyDataSetChanged();
					// The blank view is shown when nothing is loaded, such as a first reply with
					// no list element.
					if (mTickets.size() == 0) {
						mBlankLayot.setVisibility(View.VISIBLE);
						mTicketLayot.setVisibility(View.GONE);
						mBlankMsg.setText(getResources().getString(R.string.no_order));
					}
				} catch (SAXException e) {
					e.printStackTrace();
					mTicketList.onRefreshComplete();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onRestart() {
		if (!Utility.isTaiwan()) {
			baidu = new Baidu(clientId,this);
			if (baidu.isSessionValid()) {
				syncWithBaidu();
			}
		} 
		super.onRestart();
	}
	private Baidu baidu=null;
	private boolean isForceLogin=false;
    private boolean isConfirmLogin=true;
    private String clientId ="";
    /**
     * Returns to the logged-out state: the offset goes back to "0", the rows are emptied, and the
     * blank view with the login prompt replaces the order list.
     */
    public void clearData(){
    	start_count = "0";
		mBlankLayot.setVisibility(View.VISIBLE);
		mBlankMsg.setText(getResources().getString(R.string.shop2_more_login_msg));
		mTickets.clear();
		mTicketAdapter.notifyDataSetChanged();
		mTicketLayot.setVisibility(View.GONE);
    }
    
    class ViewHolderSina {
		TextView userQuestion;
		TextView userName;
		TextView questionTime;
		TextView answer;
		TextView answerTime;
		LinearLayout mAnswerLayout;
		PicImageView img1;
	}
	class ViewHolder {
		TextView title;
		TextView price;
		ImageView deletel;
		PicImageView img1;
	}
	class ViewHolderOrder {
		TextView date;
		TextView number;
		TextView status;
		TextView total;
		ImageView arrow;
	}
	
	/**
	 * Draws one row per mTickets entry. getItem and getItemId are not used for lookups; rows read
	 * mTickets by position directly.
	 */
	class TicketAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;

		public TicketAdapter(Context mContext) {
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mTickets.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolderOrder holder;
            // A recycled TextView carries no ViewHolderOrder tag, so a row layout is inflated
            // instead of reusing it.
            if (convertView == null || convertView instanceof TextView){
            	convertView = mInflater.inflate(R.layout.view_branch_ticket_info_item,null);
                holder = new ViewHolderOrder();
                holder.date = (TextView) convertView.findViewById(R.id.order_date);
                holder.number = (TextView) convertView.findViewById(R.id.order_number);
                holder.status = (TextView) convertView.findViewById(R.id.order_status);
                holder.total = (TextView) convertView.findViewById(R.id.order_total);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                    holder = (ViewHolderOrder) convertView.getTag();
            }
            Calendar cal = Calendar.getInstance();
			// rdt is parsed by Long.decode, shifted by Utility.getTimeDiff() and multiplied by
			// 1000, so both values are taken as seconds; Calendar then reads the result in the
			// device time zone.
			cal.setTimeInMillis((Long.decode(mTickets.get(position).rdt)-Utility.getTimeDiff())*1000);
			int year = cal.get(Calendar.YEAR);
			int mounth = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			// The month is 1-based after the +1. No field is zero-padded, so 9:05 shows as 9:5.
			holder.date.setText(year + "." + mounth + "." + day + " " + hour + ":" + minute);
			holder.number.setText(mTickets.get(position).order_number);
			// Status "0" gets the ticket_statu_s text and the first colour; any other value gets
			// ticket_statu_n and the second.
			if (mTickets.get(position).checkno_status.equals("0")) {
				holder.status.setText(mContext.getResources().getString(R.string.ticket_statu_s));
				holder.status.setBackgroundColor(Color.parseColor("#548412"));
			} else {
				holder.status.setText(mContext.getResources().getString(R.string.ticket_statu_n));
				holder.status.setBackgroundColor(Color.parseColor("#7d7d7d"));
			}
			holder.total.setText(getResources().getString(R.string.money_sign)+" "+mTickets.get(position).total);
			// Only rows with a non-empty oid show the arrow and open the detail screen.
			if (!mTickets.get(position).oid.equals("")) {
				holder.arrow.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Makes the updateView that runs on return skip reloading the list.
						mBackFromDetail = true;
						Intent mIntent1 = new Intent(mContext,
								BranchInquireTicketActivity.class);
						mIntent1.putExtra("oct_id", mTickets.get(position).oct_id);
						mIntent1.putExtra("aid", Utility.getAID());
						mIntent1.putExtra("moid", moid);
						mIntent1.putExtra("cid", cid);
						mIntent1.putExtra("apid", apid);
						mIntent1.putExtra("oid", mTickets.get(position).oid);
						mContext.startActivity(mIntent1);
						((Activity)mContext)
								.overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
					}
				});
			} else {
				// A recycled row keeps no arrow or click of the order it showed before.
				holder.arrow.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
			}
			return convertView;
		}

	}
	
	@Override
	protected void updateView() {
		if (!mBackFromDetail) { //从详细返回时此项不执行
			// Only the Taiwan path loads orders here; outside Taiwan, loading goes through
			// syncWithBaidu from onCreate, onRestart and the login button.
			if (Utility.isTaiwan()) {
				if (Utility.getLoginSwitch()) {
					mLogin.updateView();
					// The Facebook path always starts from the first page, so its reply replaces
					// the list.
					start_count = "0";
					YoliBLog.e("FACEBOOK UPDATE VIEW");
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						Request request = Request.newMeRequest(session,
								new Request.GraphUserCallback() {

									@Override
									public void onCompleted(GraphUser user,
											Response response) {
										// Drops the result if the active session changed while the
										// me request was running.
										if (session == Session
												.getActiveSession()) {
											if (user != null) {
												fb_id = user.getId();
												BreanchInquireOrderEvent mEvent = new BreanchInquireOrderEvent(
														BranchTicketsMoreAcivity.this,
														Utility.getAID(),
														cid,
														Utility.getWMID(),
														user.getId(),
														start_count, null,apid);
												mEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance()
														.addAction(mEvent);
											}
										}
									}
								});
						Request.executeBatchAsync(request);
					} else {
						// With no open session, the logged-out state is shown.
						clearData();
					}
				}else {
					// With the login switch off, orders are queried without a user id and with the
					// current offset.
					BreanchInquireOrderEvent mEvent = new BreanchInquireOrderEvent(
							BranchTicketsMoreAcivity.this,
							Utility.getAID(),
							cid,
							Utility.getWMID(),
							null,
							start_count, null,apid);
					mEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance()
							.addAction(mEvent);
				}
			}
		} else {
			mBackFromDetail = false;
		}
		// The parent's updateView runs in every case, after this one.
		super.updateView();
	}

	/**
	 * Baidu REST endpoint POSTed by syncWithBaidu to fetch the logged-in user's profile.
	 */
	private final String url =
            "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
    /**
     * Endpoint POSTed by the login button to end the Baidu session before the local token is
     * cleared.
     */
    private final String logoutUrl=
            "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// The button toggles: with a valid session it logs out, otherwise it starts Baidu
		// authorization.
		case R.id.btn_sina_login:
			baidu = new Baidu(clientId,mContext);
			if (baidu.isSessionValid()) {
				payDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.shop2_loading),
						true, true);
				 AsyncBaiduRunner asyncRunner = new AsyncBaiduRunner(baidu);
	             asyncRunner.request(logoutUrl, null, "POST",
	                  new AsyncBaiduRunner.RequestListener() {
						@Override
						public void onBaiduException(BaiduException arg0) {
							((Activity) mContext).runOnUiThread(new Runnable() {

								public void run() {
									if (payDialog.isShowing()) {
										payDialog.dismiss();
									}
								}
							});
	                    	  }

						@Override
						public void onComplete(String arg0) {
							// The token is cleared only after the server confirms; a Baidu error
							// or I/O failure just closes the dialog and keeps the user logged in.
							baidu.clearAccessToken();
							BranchTicketsMoreAcivity.this.runOnUiThread(new Runnable() {
	                        	  
								public void run() {
								    if (payDialog.isShowing()) {
										payDialog.dismiss();
									}
								    // clearData changes views, so it runs on the UI thread along
								    // with resetting the button to the login text.
								    clearData();
									mSinaLogin.setText(getString(R.string.shop2_more_login));
								}
							});
						}
					
						@Override
						public void onIOException(IOException arg0) {
							((Activity) mContext).runOnUiThread(new Runnable() {

								public void run() {
									if (payDialog.isShowing()) {
										payDialog.dismiss();
									}
								}
							});
						}
					});
			} else {
				syncWithBaidu();
			}
			break;

		default:
			break;
		}

	}

}
