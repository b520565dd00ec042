/*
 * Shows one shop order: its status, times, buyer details, payment QR picture and goods lines with
 * their chosen specs. The user for the query is found in one of several ways: a fb_id extra, a
 * Baidu login outside Taiwan (onCreate and syncWithBaidu), or, in Taiwan, a Facebook session or no
 * user at all (updateView). Each way queues a BreanchInquireOrderEvent on ConnectionService with
 * mHttpHandler as its handler. The handler parses the XML reply, fills mList and the header views
 * through setOrderData, refreshes GoodsAdapter and scrolls back to the top. mList is shared
 * between the reply parser and the adapter.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BreanchInquireOrderEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BrachOrderSpecObject;
import cn.ixdator.com.c88.object.BranchOrderInfoObject;
import cn.ixdator.com.c88.object.BranchOrderObject;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.view.MyListView;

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

public class BranchInquireOrderActivity extends AppMakerFacebookActivity
        implements View.OnClickListener {

    private RelativeLayout mBack;
    private TextView mOrderNum;
    private TextView mOrderTime;
    private TextView mOrderStatus;
    private TextView mPayTime;
    private TextView mDeliverStatus;
    private TextView mDeliverTime;
    private TextView mOrderTotal;
    private TextView mOrderShip;
    private TextView mDeliverMsg;
    private TextView mPayMathod;
    private TextView mOrderName;
    private TextView mOrderPhone;
    private TextView mOrderMail;
    private TextView mOrderAdd;
    private TextView mOrderMoney;
    private TextView mOrderElse;
    private PicImageView mQR;
    /**
     * Goods lines of the last parsed reply; GoodsAdapter reads it by position, and the reply
     * handler clears and refills it just before notifyDataSetChanged.
     */
    private List<BranchOrderObject> mList = new ArrayList<BranchOrderObject>();
    private MyListView mOrderList;
    private GoodsAdapter mAdapter;
    private String aid;
    /**
     * cid, oid and apid come from the launching Intent and are passed unchanged to every order
     * query.
     */
    private String cid;
    private String oid;
    private String apid;
    private ScrollView mScrollView;
    private Context mContext;
    /**
     * Bound to the Looper of the thread that builds the activity; used to defer the scroll to the
     * top until after the reply handling returns.
     */
    Handler mHandler = new Handler();

    public static final int MODE_PUSH = 0;
    public static final int MODE_NORMAL = 1;

    private int mode; // normal mode / deeplink from push

    /**
     * Starts as an unshown dialog, so the isShowing() checks in the callbacks never meet null;
     * onCreate swaps in a shown, cancelable one only when a Baidu session is valid.
     */
    private ProgressDialog payDialog;

    /**
     * Filled from Utility.getBaiduAPIKey() in onCreate before any Baidu instance is built;
     * syncWithBaidu reuses it.
     */
    private String clientId = "";
    private Baidu baidu = null;

    /**
     * Passed to Baidu authorize as its force-login and confirm-login flags.
     */
    private boolean isForceLogin = false;
	private boolean isConfirmLogin = true;
    
    /**
     * Baidu profile endpoint that syncWithBaidu POSTs to after authorization; its JSON reply must
     * hold userid, username, portrait and sex.
     */
    private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
    /**
     * Passed as the start argument of every order query; every assignment in this class sets it to
     * "0".
     */
    private String start_count = "0";
	/**
	 * User id from the Intent; when present it is used directly as the query user and the Baidu
	 * and Facebook lookups are skipped.
	 */
	private String fb_id = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_inquire_order);
        mContext = this;
        mBack = (RelativeLayout)findViewById(R.id.btn_back);
        mOrderNum = (TextView)findViewById(R.id.order_num);
        mOrderTime = (TextView)findViewById(R.id.order_time);
        mOrderStatus = (TextView)findViewById(R.id.order_status);
        mPayTime = (TextView)findViewById(R.id.order_pay_time);
        mDeliverStatus = (TextView)findViewById(R.id.order_deliver_status);
        mDeliverTime= (TextView)findViewById(R.id.order_deliver_time);
        mDeliverMsg = (TextView)findViewById(R.id.order_saler_else);
        mOrderShip = (TextView)findViewById(R.id.order_ship);
        mOrderTotal = (TextView)findViewById(R.id.order_total);
        mPayMathod = (TextView)findViewById(R.id.order_pay_mathod);
        mOrderName = (TextView)findViewById(R.id.order_buyer_name);
        mOrderPhone = (TextView)findViewById(R.id.order_buyer_phone);
        mOrderMail = (TextView)findViewById(R.id.order_buyer_mail);
        mOrderAdd = (TextView)findViewById(R.id.order_buyer_add);
        mOrderMoney = (TextView)findViewById(R.id.order_order_money);
        mOrderElse = (TextView)findViewById(R.id.order_buyer_else);
        mOrderList = (MyListView)findViewById(R.id.order_good_list);
        mQR = (PicImageView)findViewById(R.id.pic_qr);
        mScrollView = (ScrollView)findViewById(R.id.scroll);
        mBack.setOnClickListener(this);
        mAdapter = new GoodsAdapter(this);
        payDialog = new ProgressDialog(mContext);
        mOrderList.setAdapter(mAdapter);
        
        // Missing extras leave these fields null; only fb_id is tested for null, to pick the login
        // path.
        aid = getIntent().getStringExtra("aid");
        cid = getIntent().getStringExtra("cid");
        oid = getIntent().getStringExtra("oid");
        apid = getIntent().getStringExtra("apid");
        fb_id = getIntent().getStringExtra("fb_id");
        
        
        // Defaults to MODE_NORMAL when the Intent carries no mode.
        mode = getIntent().getIntExtra("mode", MODE_NORMAL);
        
        // Outside Taiwan the query starts here; in Taiwan it is left to updateView.
        if (!Utility.isTaiwan()) {
        	if(fb_id != null) {
        		BreanchInquireOrderEvent event = new BreanchInquireOrderEvent(
                        BranchInquireOrderActivity.this, Utility.getAID(), cid, Utility.getWMID(),
                        fb_id, start_count, oid, apid);
        		event.setHandler(mHttpHandler);
        		ConnectionService.getInstance().addAction(event);
        	} else {        	
        		clientId = Utility.getBaiduAPIKey();
        		baidu = new Baidu(clientId, this);
        		
        		// With no valid Baidu session, nothing is requested and no dialog is shown.
        		if (baidu.isSessionValid()) {
        			// The arguments are context, title, message, indeterminate and cancelable, so
        			// the user can back out of the wait; otherwise the reply handler dismisses it.
        			payDialog = ProgressDialog.show(
        					mContext,
        					"",
        					mContext.getResources().getString(R.string.shop2_loading),
        					true, true);
        	
        			syncWithBaidu();
        		}

        	}
        }
    }
    
    /**
     * Authorizes with Baidu, fetches the user's profile, pushes it to the server with
     * UpdateFBInfoEvent, then requests the order for that Baidu user id. Authorization errors and
     * cancellation only dismiss the loading dialog, on the UI thread; a failed profile request
     * dismisses it too.
     */
    void syncWithBaidu() {
		// Built again from clientId, so onCreate must have set clientId first; this replaces the
		// instance created there.
		baidu = new Baidu(clientId, mContext);
		baidu.authorize((Activity) mContext, isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
			@Override
			public void onComplete(Bundle values) {
				final AsyncBaiduRunner mAsyncBaiduRunner = new AsyncBaiduRunner(
						baidu);
				// The authorize Bundle is not read; the profile is fetched with a POST that sends
				// no parameters.
				mAsyncBaiduRunner.request(url, null, "POST",
						new AsyncBaiduRunner.RequestListener() {
							public void onComplete(String response) {

								try {
									// getString throws JSONException when any of the four keys is
									// missing, so in that case neither event is queued.
									JSONObject obj = new JSONObject(response);
									String userID = obj.getString("userid");
									String userName = obj.getString("username");
									String portrait = obj.getString("portrait");
									String usersSex = obj.getString("sex");
									// The icon URL is the configured Baidu prefix, then the
									// portrait value, then .jpg; a portrait of abc gives prefix +
									// abc.jpg.
									String userIcon = Utility.getBaiduIconUrl()
											+ portrait + ".jpg";

									start_count = "0";

									// The profile update is queued before the order query and gets
									// no handler, so its reply never reaches mHttpHandler.
									UpdateFBInfoEvent ufbe = new UpdateFBInfoEvent(mContext, Utility.getAID(), 
											Utility.getWMID(), userID, userName, 
											usersSex, null, userIcon);
									ConnectionService.getInstance().addAction(ufbe);

									// The Baidu userid takes the place that fb_id fills elsewhere
									// as the query user.
									BreanchInquireOrderEvent event = new BreanchInquireOrderEvent(
									        BranchInquireOrderActivity.this, Utility.getAID(), cid, Utility.getWMID(),
									        userID, start_count, oid, apid);
									event.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(event);

								} catch (JSONException e) {
									e.printStackTrace();
									// Dialog.dismiss() may be called from this request thread
									payDialog.dismiss();
								}
							}

							public void onIOException(IOException e) {
								payDialog.dismiss();
							}

							public void onBaiduException(BaiduException e) {
								payDialog.dismiss();
							}
						});
			}

			@Override
			public void onBaiduException(BaiduException e) {
				((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                    }
                });
			}

			@Override
			public void onError(BaiduDialogError e) {
				((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                    }
                });
			}

			@Override
			public void onCancel() {
				((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                    }
                });
			}
		});
	}

    EventHandler mHttpHandler = new EventHandler() {
        @Override
        public void dispatchMessage(android.os.Message msg) {
            // getClassName names the event behind msg; replies from other events are ignored.
            if (getClassName(msg).equals(
                    BreanchInquireOrderEvent.class.getName())) {
                // The wait ends on any reply to this query, whatever its code.
                if (payDialog.isShowing()) {
                    payDialog.dismiss();
                }
                // Only code 10001 is parsed, with msg.obj as the XML text; other codes leave the
                // screen as it was.
                if (msg.what == 10001) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory
                            .newInstance();
                    // Entity references stay as reference nodes rather than being replaced with
                    // their text.
                    dbf.setExpandEntityReferences(false);
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource(
                                new ByteArrayInputStream(
                                        ((String) msg.obj).getBytes("utf-8")));
                        Document doc = db.parse(is);

                        Element root = doc.getDocumentElement();
                        // getElementsByTagName searches all descendants, so matches nested
                        // anywhere in the reply count.
                        NodeList node = root
                                .getElementsByTagName("get_content_shopcar3_order_find");
                        NodeList goodList = root.getElementsByTagName("list");
                        BranchOrderInfoObject contentObject = new BranchOrderInfoObject();
                        // Without the order element, setOrderData still runs, with a freshly built
                        // BranchOrderInfoObject.
                        if (node.getLength() > 0) {
                            contentObject.setData(((Element) node.item(0))
                                    .getChildNodes());
                        }
                        mList.clear();
                        if (goodList.getLength() > 0) {
                            for (int i = 0; i < goodList.getLength(); i++) {
                                Element contentElement = (Element) goodList
                                        .item(i);
                                BranchOrderObject goods = new BranchOrderObject();
                                goods.setData(contentElement
                                        .getChildNodes());
                                // Each cpgs under this goods line becomes one spec. It must hold
                                // all four tags with text: a missing tag or empty text makes
                                // item(0) or getFirstChild() null, and the NullPointerException is
                                // not among the caught exceptions.
                                NodeList cpgs = contentElement
                                        .getElementsByTagName("cpgs");
                                if (cpgs.getLength() > 0) {
                                    for (int j = 0; j < cpgs.getLength(); j++) {
                                        BrachOrderSpecObject spec = new BrachOrderSpecObject();
                                        spec.cpgs_id = ((Element)cpgs.item(j)).getElementsByTagName("cpgs_id").item(0).getFirstChild().getNodeValue();
                                        spec.cpgs_name = ((Element)cpgs.item(j)).getElementsByTagName("cpgs_name").item(0).getFirstChild().getNodeValue();
                                        spec.ccst_id = ((Element)cpgs.item(j)).getElementsByTagName("ccst_id").item(0).getFirstChild().getNodeValue();
                                        spec.ccst_name = ((Element)cpgs.item(j)).getElementsByTagName("ccst_name").item(0).getFirstChild().getNodeValue();
                                        
                                        goods.specList.add(spec);
                                    }
                                }
                                
                                // mList was emptied above, so a repeated query (onCreate and
                                // updateView both send one with fb_id) lists each goods line once.
                                mList.add(goods);
                            }
                        }
                        // The header views are filled first, then the adapter re-reads mList.
                        setOrderData(contentObject);
                        mAdapter.notifyDataSetChanged();
                        
                        Runnable scrollViewRunable = new Runnable () {

                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, 0);
                            }
                            
                        };
                     
                        // Posted rather than run at once, so the scroll happens after this
                        // dispatch returns.
                        mHandler.post(scrollViewRunable);
                        
                        
                    } catch (SAXException e) {
                        // Parse failures are only logged; the dialog is already gone and the views
                        // keep their old content.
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
     * Formats a seconds timestamp as year.month.day hour:minute in the device time zone; "0" means
     * unset and gives "-". The Utility.getTimeDiff() offset is subtracted before the seconds
     * become milliseconds. Fields are not zero-padded: with a zero offset in UTC, "1000" is
     * 1,000,000 ms and gives "1970.1.1 0:16". A null time throws NullPointerException, and text
     * that Long.decode rejects throws NumberFormatException.
     */
    String getTime(String time) {
        if (time.equals("0")) {
            return "-";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((Long.decode(time) - Utility.getTimeDiff()) * 1000L);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January becomes 1.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            return year + "." + month + "." + day + " " + hour + ":" + minute;
        }
    }

    /**
     * Copies the parsed order onto the header views. A shipping value of "0" shows order_status_0
     * and hides the delivery time; any other value shows order_status_1 with the time. sdt is
     * formatted in both cases, so it must still be "0" or a number. sales_memo fills both the
     * seller note and the buyer note. Money fields read as the money_sign string, a space, then
     * the raw value.
     */
    void setOrderData(BranchOrderInfoObject obj) {
        mOrderNum.setText(obj.order_number);
        mOrderStatus.setText(obj.trade);
        mOrderTime.setText(getTime(obj.rdt));
        if (obj.shipping.equals("0")) {
            mDeliverStatus.setText(getResources().getString(
                    R.string.order_status_0));
            mDeliverTime.setVisibility(View.GONE);
        } else {
            mDeliverStatus.setText(getResources().getString(
                    R.string.order_status_1));
            mDeliverTime.setVisibility(View.VISIBLE);
        }
        mDeliverTime.setText(getTime(obj.sdt));
        mDeliverMsg.setText(obj.sales_memo);
        mOrderShip.setText(getResources().getString(R.string.money_sign) + " "
                + obj.price_shipping);
        mOrderTotal.setText(getResources().getString(R.string.money_sign) + " "
                + obj.total);
        mPayMathod.setText(obj.cpm_title);
        mOrderName.setText(obj.name);
        mOrderPhone.setText(obj.tel);
        mOrderMail.setText(obj.email);
        mOrderAdd.setText(obj.address);
        mOrderElse.setText(obj.sales_memo);
        mQR.setPic(obj.qr_pic);
        mOrderMoney.setText(getResources().getString(R.string.money_sign) + " "
                + obj.price);
    }

    /**
     * Only the back button is registered; it closes the screen with the push_right exit animation,
     * which overridePendingTransition applies right after finish().
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            break;

        default:
            break;
        }
    }
    
    /**
     * Picks the query user in this order: fb_id if given; else, in Taiwan with the login switch
     * on, the id from the open Facebook session's /me request; else, in Taiwan with the switch
     * off, no user. Outside Taiwan without fb_id nothing is sent here, as onCreate handled the
     * Baidu path.
     */
    @Override
    protected void updateView() {
    	if (fb_id != null) { //completed fb deeplink
    		BreanchInquireOrderEvent event = new BreanchInquireOrderEvent(
                    BranchInquireOrderActivity.this, Utility.getAID(), cid, Utility.getWMID(),
                    fb_id, start_count, oid, apid);
    		event.setHandler(mHttpHandler);
     	    ConnectionService.getInstance().addAction(event);   		
    	} else if (Utility.isTaiwan() && Utility.getLoginSwitch()) {
    		Session session = Session.getActiveSession();
        	if (session != null && session.isOpened()) {
                // make request to the /me API
                Request request = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {
                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // Drops the answer if the active session changed while the request ran,
                        // and sends nothing when no user came back.
                        if (session == Session.getActiveSession()) {
                            if (user != null) {
                                BreanchInquireOrderEvent event = new BreanchInquireOrderEvent(
                                        BranchInquireOrderActivity.this, Utility.getAID(), cid, Utility.getWMID(),
                                        user.getId(), start_count, oid, apid);
                                event.setHandler(mHttpHandler);
                             	ConnectionService.getInstance().addAction(event);
                            } 
                        }   
                    }
                                     
                });
            	
                    Request.executeBatchAsync(request);
                    
            } else {
                // With no open session, the user only gets a prompt to log in and no query is
                // sent.
                Toast.makeText(this, getResources().getString(R.string.login_fb),
                        Toast.LENGTH_SHORT).show();
            }
        	
        	// Only this branch calls the parent updateView.
        	super.updateView();
        } else if (Utility.isTaiwan()) {
        	if(!Utility.getLoginSwitch()) {
        		// with the login switch off the order is asked for with no user, as the list asks
        		BreanchInquireOrderEvent event = new BreanchInquireOrderEvent(
                        BranchInquireOrderActivity.this, Utility.getAID(), cid, Utility.getWMID(),
                        null, start_count, oid, apid);
        		event.setHandler(mHttpHandler);
        		ConnectionService.getInstance().addAction(event);
        	}
        }
    }
    
    /**
     * Builds rows for mList: the name, price and count of each goods line, plus one title/content
     * row per chosen spec. getItem and getItemId carry no per-row data, so rows are looked up in
     * mList by position.
     */
    class GoodsAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;
        int showType = 0;

        public GoodsAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setShowType(int type) {
            showType = type;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled TextView carries no ViewHolder tag, so it is replaced with a freshly
            // inflated row instead of being reused.
            if (convertView == null || convertView instanceof TextView) {
                convertView = mInflater.inflate(
                        R.layout.view_order_goods_info, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.goods_name);
                holder.price = (TextView) convertView
                        .findViewById(R.id.goods_price);
                holder.count = (TextView) convertView
                        .findViewById(R.id.goods_count);
                holder.detail = (LinearLayout)convertView
                        .findViewById(R.id.good_detail_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(mList.get(position).sg_name);
            holder.price.setText(mList.get(position).sg_price);
            holder.count.setText(mList.get(position).sg_count);

            // Recycled rows still hold the previous row's spec views; without clearing, a row with
            // 2 specs reused for a goods line with none would keep showing 2.
            holder.detail.removeAllViews();
            if (mList.get(position).specList.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < mList.get(position).specList.size(); i++) {
                    View layout = inflater.inflate(R.layout.view_order_goods_detail, null);
                    TextView title = (TextView)layout.findViewById(R.id.goods_info_title);
                    TextView content = (TextView)layout.findViewById(R.id.goods_info_content);
                    // Only the spec names cpgs_name and ccst_name are shown; the ids are not.
                    title.setText(mList.get(position).specList.get(i).cpgs_name);
                    content.setText(mList.get(position).specList.get(i).ccst_name);
                    holder.detail.addView(layout);
                }
            }
            return convertView;
        }

    }

    /**
     * Holds the child views found once per inflated row and kept as the row's tag, so getView
     * skips findViewById when the row is reused.
     */
    class ViewHolder {
        TextView title;
        TextView price;
        TextView count;
        LinearLayout detail;
    }
}
