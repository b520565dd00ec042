/*
 * Shows one branch-store goods item and lets the user pick specs, add it to the cart and mark it
 * as a favor. onCreate reads the ids from the launching Intent and queues a cart-message request
 * and a goods-detail request on ConnectionService. Every reply comes back to mHttpHandler, which
 * tells replies apart by event class name and parses their XML into views, spec rows and the favor
 * icon. Spec rows post their index to mSpecHandler, which opens a dialog; GoodsSpecAdapter records
 * the chosen option in mSelectSpecList, and buying serializes that list to JSON. With the Taiwan
 * login, buy and favor first fetch the Facebook user id through a Graph "me" request, and
 * isBuyClick carries a buy press across the login into updateView.
 */
package cn.ixdator.com.c88;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import cn.ixdator.com.c88.object.BranchGoodsObject;
import cn.ixdator.com.c88.object.BranchGoodsSpecObject;
import cn.ixdator.com.c88.object.MyFavorGoodsObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.BranchCertSlidingDrawer;
import cn.ixdator.com.c88.view.FacebookLoginView;
import cn.ixdator.com.c88.view.FacebookShopLoginView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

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

public class BranchGoodsInfoActivity extends AppMakerFacebookActivity implements OnClickListener{
	/**
	 * Reset to 0 when the goods_spec case runs in onClick; no shown code reads it afterwards.
	 */
	public int mSelectLevel = 0;
	private GoodsSpecAdapter mGoodsSpecAdapter;
	private LinearLayout mSpecListLayout;
	private RelativeLayout mSpecLayout;
	private RelativeLayout mSinaLayout;
	private RelativeLayout mBack;
	private RelativeLayout mQuestion;
	private RelativeLayout mPriceLayout;
	private WebView mGoodsIntro;
	private TextView mGoodsName;
	private PicImageView mGoodPic;
	private TextView mGoodsSalePrice;
	private TextView mGoodsPrice;
	private Button mBuyBtn;
	private TextView mGoodsCount;
	private EditText mGoodsOrderCount;
	private ImageView mAddFavor;
	private ProgressDialog proDialog;
	/**
	 * Set when buy is pressed without an open Facebook session. updateView consumes and clears it
	 * once the Graph user returns, so the purchase resumes after login.
	 */
	private boolean isBuyClick = false;
	private Context mContext; 
	private BranchCertSlidingDrawer mShoppingCert;
	/**
	 * The ids from aid down to sg_id come unchanged from the launching Intent and are passed to
	 * every event queued here; each is null if its extra was absent.
	 */
	private String aid;
	private String moid;
	private String apid;
	private String cid;
	private String cps_id;
	private String sg_id;
	/**
	 * Copied from mShoppingCert only in the Taiwan/login branch of updateView and forwarded to
	 * BranchQuestionActivity; it stays null until that branch runs.
	 */
	String fb_id;
	RelativeLayout mDialogBack;
	TextView mDialogTitle;
	/**
	 * One chosen spec: the group (cpgs_*) and the option picked in it (ccst_*). Each entry becomes
	 * one JSON object in the cart request.
	 */
	class SelectObj
	{
	    public String cpgs_id;
	    public String cpgs_name;
	    public String ccst_id;
	    public String ccst_name;
	}
	/**
	 * A single dialog reused for every spec group; mSpecHandler replaces its content view each
	 * time it is shown.
	 */
	private Dialog mSpecDialog;
	/**
	 * The adapter overwrites the entry whose cpgs_id matches the open group and otherwise appends
	 * one. While it is empty and mSpecList is not, every buy path rejects the order with
	 * select_goods_spec.
	 */
	private List<SelectObj> mSelectSpecList = new ArrayList<SelectObj>();
	/**
	 * Filled from the cpgs elements of the goods reply. Index i here matches the i-th child of
	 * mSpecListLayout, and GoodsSpecAdapter and mSpecHandler rely on that pairing.
	 */
	private List<BranchGoodsSpecObject> mSpecList = new ArrayList<BranchGoodsSpecObject>();
	private FacebookShopLoginView mLogin;
	public FacebookLoginView view_login;
	private Button mLogout;
	private PicImageView mUserIcon;
	private TextView mUserName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_branch_goods_info);
		
		// When the layout data has an inside background, only the part from "files" onward is
		// used. For "a/b/files/x.png", lastIndexOf("/files") finds the slash, and index+1 yields
		// "files/x.png". Without "/files" the index is -1, so the whole string is used.
		if(Utility.getAPPLayoutData().inside !=null)
        {
        	String bg_url = Utility.getAPPLayoutData().inside;
        	 //  取出文件目录 
            int index = bg_url.lastIndexOf("/files"); 
           
            String file_name = bg_url.substring(index+1);
            
            // The background loads asynchronously. Only a LOAD_SUCCESS result replaces the window
            // background; any other status keeps the theme default.
            ImageLoader.getPicBitmap(this, file_name, new LoadCallback(){

    			public void result(int status, String url, Object objData) {
    				if (status == LOAD_SUCCESS)
    					{
    					
    					Drawable drawable = new BitmapDrawable(getResources(),(Bitmap)objData);
    					getWindow().setBackgroundDrawable(drawable);
    					}
    			}

            	
            });
        }
		// Created once and reused; mSpecHandler fills it on each open.
		mSpecDialog = new Dialog(this,R.style.CustomDialogTheme); 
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
		
		view_login = (FacebookLoginView)findViewById(R.id.facebook);
        mLogin = (FacebookShopLoginView) findViewById(R.id.btn_login);
        
        mSinaLayout = (RelativeLayout) findViewById(R.id.sina_layout);
        mLogout = (Button) findViewById(R.id.sina_logout);
		mUserIcon = (PicImageView) findViewById(R.id.sina_pic);
		mUserName = (TextView) findViewById(R.id.sina_name);
        
        // Both login views start hidden. updateView makes view_login visible only once a Facebook
        // session is open.
        view_login.setVisibility(View.GONE);
        view_login.setLoginView(false);
        mSinaLayout.setVisibility(View.GONE);
        
        mLogout.setOnClickListener(this);
        
        mLogin.setDrawer(mShoppingCert);
		
		proDialog = new ProgressDialog(mContext);
		
		// The two requests run independently. Their replies reach mHttpHandler, which fills the
		// cart drawer message and the goods details.
		GetNewShopcartMsgEvent mGetCartMsgEvent = new GetNewShopcartMsgEvent(BranchGoodsInfoActivity.this,aid,apid,moid,cid);
		mGetCartMsgEvent.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(mGetCartMsgEvent);
		
		GetBranchGoodsInfoEvent event = new GetBranchGoodsInfoEvent(BranchGoodsInfoActivity.this, aid, moid, apid, cid,cps_id,sg_id);
		event.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(event);
		mBuyBtn.setOnClickListener(this);
		mAddFavor.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mQuestion.setOnClickListener(this);
		// The cart drawer gets the same moid, apid and cid as the requests above.
		mShoppingCert.setCID(moid, apid, cid);
		
		if(Utility.getLoginSwitch())
        {
        	if(Utility.isTaiwan())
        	{
        		view_login.setVisibility(View.GONE);
  				mSinaLayout.setVisibility(View.GONE);
        	}
        	
        }
        else
        {
        	view_login.setVisibility(View.GONE);
			mSinaLayout.setVisibility(View.GONE);
        }
	}
	/**
	 * Acts only when both isTaiwan and the login switch hold: it refreshes the login views and the
	 * cart drawer, and copies fb_id from the drawer. With an open session it asks the Graph API
	 * for the current user. The callback queues a favor lookup to set the favor icon, and if
	 * isBuyClick is set it repeats the buy checks and queues the add-cart event with the user id.
	 * super.updateView is called only inside this branch.
	 */
	@Override
	protected void updateView() {
        if(Utility.isTaiwan() && Utility.getLoginSwitch())
        {
        	mLogin.updateView();
        	view_login.updateView();
        	mShoppingCert.updateView(this);
        	fb_id = mShoppingCert.fb_id;
        	
        	Session session = Session.getActiveSession();
        	if(session !=null && session.isOpened())
        	{
       		 	view_login.setVisibility(View.VISIBLE);
        	}
      		 
        	if(session !=null && session.isOpened())
	       	 {
	       		 
	       			
	       		 	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user,
								Response response) {
							// If the response is successful
							if (session == Session.getActiveSession()) {
								if (user != null) {
									GetMyFavorGoodsEvent mGetFavorGoodsEvent = new GetMyFavorGoodsEvent(BranchGoodsInfoActivity.this, aid, cid,cps_id,sg_id,null,user.getId());
									mGetFavorGoodsEvent.setHandler(mHttpHandler);
									ConnectionService.getInstance().addAction(mGetFavorGoodsEvent);

									if (isBuyClick) {
										// Cleared before validation, so a rejected count does not
										// retry the purchase on the next updateView.
										isBuyClick = false;
										// Rejects "0" and blank input. "00" passes this test, and
										// parseInt below then gives 0.
										if (mGoodsOrderCount
												.getText()
												.toString()
												.equals("0")
												|| mGoodsOrderCount
														.getText()
														.toString().trim()
														.equals("")) {
											Toast.makeText(BranchGoodsInfoActivity.this, getResources().getString(R.string.goods_count_err), Toast.LENGTH_SHORT).show();
										}else if(Integer.parseInt(mGoodsOrderCount
												.getText()
												.toString())>Integer.parseInt(mGoodsCount
														.getText()
														.toString()))
										{
											Toast.makeText(BranchGoodsInfoActivity.this, getResources().getString(R.string.goods_over_count), Toast.LENGTH_SHORT).show();
										}
										else if (mSelectSpecList.size() == 0 && mSpecList.size()!=0) {
											Toast.makeText(BranchGoodsInfoActivity.this, getResources().getString(R.string.select_goods_spec), Toast.LENGTH_SHORT).show();
										}
										else
										{
											String count = mGoodsOrderCount
											.getText().toString();
											String content = null;
		
											// content stays null when no spec was chosen.
											// Otherwise it holds one object per selection, each
											// with cpgs_id, cpgs_name, ccst_id and ccst_name. A
											// JSONException leaves it null.
											if(mSelectSpecList.size()>0)
											{
												JSONArray arr = new JSONArray();
		
											    try {
													for(int i=0;i<mSelectSpecList.size();i++)
													{
														JSONObject obj = new JSONObject();
														obj.put("cpgs_id", mSelectSpecList.get(i).cpgs_id);
														obj.put("cpgs_name", mSelectSpecList.get(i).cpgs_name);
														obj.put("ccst_id", mSelectSpecList.get(i).ccst_id);
														obj.put("ccst_name", mSelectSpecList.get(i).ccst_name);
														arr.put(obj);
													}
													content = arr.toString();
												} catch (JSONException e) {
													e.printStackTrace();
												}
		
											}
											// No progress dialog is opened on this path; the
											// add-cart reply handler dismisses proDialog only if
											// it is showing.
											BranchAddCartEvent mBranchAddCartEvent = new BranchAddCartEvent(BranchGoodsInfoActivity.this, aid, apid, moid, cid, cps_id, sg_id, count, user.getId(), content);
											mBranchAddCartEvent.setHandler(mHttpHandler);
											ConnectionService.getInstance().addAction(mBranchAddCartEvent);
										}
									}

								}
							}
						}
					});
	       		 	Request.executeBatchAsync(request);
	       	 }
        	
        super.updateView();
        }
		
	}
	
	/**
	 * The buy, favor, back, question and logout views all route here by view id.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// The checks run in order, and the first failure shows its toast and stops: empty or zero
		// count, then count over stock, then missing spec.
		case R.id.goods_buy:
			
			// 判断库存
			if(mGoodsOrderCount.getText().toString().equals("0") || mGoodsOrderCount.getText().toString().trim().equals("")) {
				Toast.makeText(this, getResources().getString(R.string.goods_count_err), Toast.LENGTH_SHORT).show();
				break;
			}
			// Integer.parseInt throws on non-numeric text in either view, and nothing here catches
			// it.
			if(Integer.parseInt(mGoodsOrderCount.getText().toString())>Integer.parseInt(mGoodsCount.getText().toString())) {
				Toast.makeText(this, getResources().getString(R.string.goods_over_count), Toast.LENGTH_SHORT).show();
				break;
			}
			if(mSelectSpecList.size() ==0 && mSpecList.size()!=0) {
				Toast.makeText(this, getResources().getString(R.string.select_goods_spec), Toast.LENGTH_SHORT).show();
				break;
			}
			// With the login switch on, only the Taiwan branch acts, so with the switch on and not
			// Taiwan this case queues nothing. With the switch off, the item goes to the cart with
			// a null user id.
			if(Utility.getLoginSwitch())
	        {
				if(Utility.isTaiwan())
				{
					Session session = Session.getActiveSession();
					if(session !=null && session.isOpened())
			       	 {
			       		 // The Graph "me" request supplies the user id the add-cart event needs;
			       		 // everything after it runs in the callback.
			       		 Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// If the response is successful
									if (session == Session.getActiveSession()) {
										if (user != null) {
										
												String count = mGoodsOrderCount
														.getText().toString();
												String content = null;

												if (mSelectSpecList.size() > 0) {
													JSONArray arr = new JSONArray();
													try {
														for (int i = 0; i < mSelectSpecList
																.size(); i++) {
															JSONObject obj = new JSONObject();
															obj.put("cpgs_id",
																	mSelectSpecList
																			.get(i).cpgs_id);
															obj.put("cpgs_name",
																	mSelectSpecList
																			.get(i).cpgs_name);
															obj.put("ccst_id",
																	mSelectSpecList
																			.get(i).ccst_id);
															obj.put("ccst_name",
																	mSelectSpecList
																			.get(i).ccst_name);
															arr.put(obj);
														}
														content = arr.toString();
													} catch (JSONException e) {
														e.printStackTrace();
													}

												}
												// The dialog is indeterminate and cancelable. The
												// BranchAddCartEvent reply dismisses it whatever the
												// result.
												proDialog = ProgressDialog
														.show(mContext,
																"",
																mContext.getResources()
																		.getString(
																				R.string.shop2_loading),
																true, true);
												BranchAddCartEvent mBranchAddCartEvent = new BranchAddCartEvent(
														BranchGoodsInfoActivity.this,
														aid, apid, moid, cid,
														cps_id, sg_id, count,user.getId(),
														content);
												mBranchAddCartEvent
														.setHandler(mHttpHandler);
												ConnectionService
														.getInstance()
														.addAction(
																mBranchAddCartEvent);
											
										}
									}

								}
							});
			       		 	Request.executeBatchAsync(request);
			       	 }
					else
					{
						// No open session: remember the intent to buy and start the login.
						// updateView finishes the purchase after login.
						isBuyClick = true;
						onClickLogin();
					}
				}
	        }
	        else
	        {
	        	// These checks repeat the ones above; blank input was already rejected there, so
	        	// this branch only sees numeric or non-numeric text.
	        	if(!mGoodsOrderCount.getText().toString().equals("0")) {
	        		// 判断库存
	        		if(Integer.parseInt(mGoodsOrderCount.getText().toString())>Integer.parseInt(mGoodsCount.getText().toString())) {
	        			Toast.makeText(this, getResources().getString(R.string.goods_over_count), Toast.LENGTH_SHORT).show();
	        			break;
	        		}
	        		if(mSelectSpecList.size() ==0 && mSpecList.size()!=0) {
	        			Toast.makeText(this, getResources().getString(R.string.select_goods_spec), Toast.LENGTH_SHORT).show();
	        			break;
	        		}
	        		String count = mGoodsOrderCount.getText().toString();
	        		String content = null;
	        		if(mSelectSpecList.size()>0)
					{
						JSONArray arr = new JSONArray();

					    try {
							for(int i=0;i<mSelectSpecList.size();i++)
							{
								JSONObject obj = new JSONObject();
								obj.put("cpgs_id", mSelectSpecList.get(i).cpgs_id);
								obj.put("cpgs_name", mSelectSpecList.get(i).cpgs_name);
								obj.put("ccst_id", mSelectSpecList.get(i).ccst_id);
								obj.put("ccst_name", mSelectSpecList.get(i).ccst_name);
								arr.put(obj);
							}
							content = arr.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
	        		proDialog= ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.shop2_loading), true,true);
	        		// A null user id marks a cart add made without login.
	        		BranchAddCartEvent mBranchAddCartEvent = new BranchAddCartEvent(this,aid,apid,moid,cid,cps_id,sg_id,count,null,content);
	        		mBranchAddCartEvent.setHandler(mHttpHandler);
	        		ConnectionService.getInstance().addAction(mBranchAddCartEvent);
	        	}else {
	        		Toast.makeText(this, getResources().getString(R.string.goods_count_err), Toast.LENGTH_SHORT).show();
	        	}
	        }
			break;
		// Passes Utility.getAID() rather than the aid field, plus fb_id (null unless updateView
		// ran its Taiwan branch) and mode 1.
		case R.id.question_layout:
			Intent mIntent1 = new Intent(this,BranchQuestionActivity.class);
			mIntent1.putExtra("aid", Utility.getAID());
			mIntent1.putExtra("moid", moid);
			mIntent1.putExtra("apid", apid);
			mIntent1.putExtra("cid", cid);
			mIntent1.putExtra("cps_id", cps_id);
			mIntent1.putExtra("sg_id", sg_id);
			mIntent1.putExtra("fb_id", fb_id);
			mIntent1.putExtra("mode", 1);
			startActivity(mIntent1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		// Toggles the favor: the current selected state of mAddFavor picks add or delete. The icon
		// changes only when the matching reply arrives in mHttpHandler. Nothing happens when the
		// login switch is off.
		case R.id.add_favor:
			if(Utility.getLoginSwitch())
	        {
				if(Utility.isTaiwan())
				{
					Session session = Session.getActiveSession();
					if(session !=null && session.isOpened())
			       	 {
			       		 Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// If the response is successful
									if (session == Session.getActiveSession()) {
										if (user != null) {
											String userID = user
													.getId();
											if(!mAddFavor.isSelected()) {
												//加入我有，呼叫add my favor goods API
												BranchGoodsAddFavorEvent mGoodsAddFavorEvent = new BranchGoodsAddFavorEvent(BranchGoodsInfoActivity.this, aid, cid, cps_id, sg_id, userID);
												mGoodsAddFavorEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mGoodsAddFavorEvent);
											}
											else {
												//移出我有，呼叫del my favor goods API
												BranchGoodsDelFavorEvent mDelFavorEvent = new BranchGoodsDelFavorEvent(BranchGoodsInfoActivity.this, aid, cid, cps_id, sg_id, userID);
												mDelFavorEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mDelFavorEvent);
											}
										}
									}

								}
							});
			       		 	Request.executeBatchAsync(request);
			       	 }
					else
					{
						Toast.makeText(this, getResources().getString(R.string.login_fb), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// Outside Taiwan the user id comes from Weibo. GetMyself runs on a new thread,
					// and the id is read from the "id" field of its JSON reply. IO and Weibo
					// errors are ignored, so no favor event is queued.
					if(Weibo.getInstance().isSessionValid())
					{
						new Thread() {
		                    public void run() {
		                    	Weibo.getInstance().GetMyself(BranchGoodsInfoActivity.this, new AsyncWeiboRunner.RequestListenerWeibo(){

									public void onComplete(String response) {
										try {
											JSONObject json = new JSONObject(response);
											String userID = json.getString("id");
											if(!mAddFavor.isSelected()) {
												//加入我有，呼叫add my favor goods API
												BranchGoodsAddFavorEvent mGoodsAddFavorEvent = new BranchGoodsAddFavorEvent(BranchGoodsInfoActivity.this, aid, cid, cps_id, sg_id, userID);
												mGoodsAddFavorEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mGoodsAddFavorEvent);
											}
											else {
												//移出我有，呼叫del my favor goods API
												BranchGoodsDelFavorEvent mDelFavorEvent = new BranchGoodsDelFavorEvent(BranchGoodsInfoActivity.this, aid, cid, cps_id, sg_id, userID);
												mDelFavorEvent.setHandler(mHttpHandler);
												ConnectionService.getInstance().addAction(mDelFavorEvent);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}

									public void onIOException(IOException e) {
										
									}

									public void onError(WeiboException e) {
										
									}
		                    		
		                    	});
		                    }
		                }.start();
					}
					else
					{
						Toast.makeText(this, getResources().getString(R.string.login_fb), Toast.LENGTH_SHORT).show();
					}
				}
	        }
			break;
		// Clears every chosen spec and opens the dialog for group 0 through mSpecHandler; the spec
		// row labels set earlier are left as they were.
		case R.id.goods_spec:
			//通过spec_id请求sub_spec_id列表，然后选择sub_spec_id，添加到选择的spec_id/sub_spec_id
			//同理如果选择的spec_id存在sub_spec_id列表里面，就替换选择的sub_spec_id。
			mSelectSpecList.clear();
			mSelectLevel = 0;
			mSpecHandler.sendEmptyMessage(0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Caches the row's text view in the view tag so reused rows skip findViewById.
	 */
	class ViewHolderGoodsType{
		TextView content;
	}
	
	/**
	 * Lists the options (subList) of the spec group at position index in mSpecList. setSubData and
	 * setIndex must both be called before the list asks for rows, because getCount reads subList
	 * directly. getItem and getItemId return placeholders and are not used by the click logic.
	 */
	class GoodsSpecAdapter extends BaseAdapter {

		int index;
		Context mContext;
		LayoutInflater mInflater;
		List<BranchGoodsSpecObject.SubSpec> subList;
		public void setSubData(List<BranchGoodsSpecObject.SubSpec> sub){
			subList = sub;
		}
		
		public void setIndex(int idx) {
			index = idx;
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
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final int pos = position;
			ViewHolderGoodsType holder;
			// Reuses a recycled view unless it is null or a bare TextView; reused views carry
			// their holder in the tag.
			if (view != null && !(view instanceof TextView)) {
				holder = (ViewHolderGoodsType) view.getTag();
			} else {
				view = mInflater.inflate(R.layout.view_goods_type_item, null);
				holder = new ViewHolderGoodsType();
				holder.content = (TextView) view.findViewById(R.id.item_type_name);
				view.setTag(holder);
			}
			holder.content.setText(subList.get(position).ccst_name);
			
			// The listener is replaced on every bind, so the captured pos always matches the row
			// now shown.
			view.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					SelectObj obj;
					// Replaces the option of the open group if that group is already chosen,
					// otherwise appends. With [{A,x}] and a click on option y of group B, i=0 does
					// not match and is the last index, so {B,y} is added. A later click on z of
					// group B overwrites that entry.
					if(mSelectSpecList.size()>0)
					{
						for(int i=0;i<mSelectSpecList.size();i++)
						{
							if(mSelectSpecList.get(i).cpgs_id ==  mSpecList.get(index).cpgs_id)
							{
								mSelectSpecList.get(i).ccst_id = subList.get(pos).ccst_id;
								mSelectSpecList.get(i).ccst_name = subList.get(pos).ccst_name;
								break;
							}
							else
							{
								if(i == mSelectSpecList.size()-1)
								{
									obj = new SelectObj();
									obj.cpgs_id = mSpecList.get(index).cpgs_id;
									obj.cpgs_name = mSpecList.get(index).cpgs_name;
									obj.ccst_id = subList.get(pos).ccst_id;
									obj.ccst_name = subList.get(pos).ccst_name;
									mSelectSpecList.add(obj);
								}
							}
						}
					}
					else
					{
						obj = new SelectObj();
						obj.cpgs_id = mSpecList.get(index).cpgs_id;
						obj.cpgs_name = mSpecList.get(index).cpgs_name;
						obj.ccst_id = subList.get(pos).ccst_id;
						obj.ccst_name = subList.get(pos).ccst_name;
						mSelectSpecList.add(obj);
					}

					// Writes the chosen option into the matching spec row. This relies on child
					// index equalling the spec index, as built in mHttpHandler.
					TextView content = (TextView)mSpecListLayout.getChildAt(index).findViewById(R.id.spec_name);
					content.setText(subList.get(pos).ccst_name);

					
					mSpecDialog.dismiss();
					
				}
				
			});
			
			
			return view;
		}
		
	}
	
	/**
	 * msg.what is the spec group index, posted by a row button or by onClick with 0. A fresh
	 * layout is inflated each time, the shared adapter is pointed at that group's options, and the
	 * shared dialog is shown. An index outside mSpecList throws.
	 */
	Handler mSpecHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			LayoutInflater mInflater = (LayoutInflater)BranchGoodsInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout mMainLayout = new LinearLayout(BranchGoodsInfoActivity.this);
            
            mInflater.inflate(R.layout.view_goods_subspec_dialog, mMainLayout,true);
            
            ListView mListView = (ListView) mMainLayout.findViewById(R.id.dialog_type_list);
            
            mGoodsSpecAdapter.setSubData(mSpecList.get(msg.what).subList);
            mGoodsSpecAdapter.setIndex(msg.what);
            
            mListView.setAdapter(mGoodsSpecAdapter);
			
			// The new layout replaces whatever the dialog showed before.
			mSpecDialog.setContentView(mMainLayout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT)); 
			
			mSpecDialog.show();
			
			
			
		}
		
	};
	
	/**
	 * Routes each reply by the event class name from getClassName and by msg.what. Only what 10001
	 * is parsed. For BranchAddCartEvent the progress dialog is dismissed first for any what. Each
	 * branch parses msg.obj as a UTF-8 XML string with DOM. Parse errors are only printed, which
	 * leaves the views unchanged.
	 */
	EventHandler mHttpHandler = new EventHandler() {
		
		@Override
		public void dispatchMessage(Message msg) {
			if(getClassName(msg).equals(GetBranchGoodsInfoEvent.class.getName()) && msg.what == 10001) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				Document document;
				try {
					builder = factory.newDocumentBuilder();
					document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					
					// Takes the first get_module_content element. If the reply has none, item(0)
					// is null and the next line throws.
					NodeList goodsConetnt = rootElement.getElementsByTagName("get_module_content");
					Element contentElement = (Element) goodsConetnt.item(0);
					BranchGoodsObject object = new BranchGoodsObject();
					object.setGoodsData(contentElement.getChildNodes());
					
					// Each cpgs element becomes a spec object appended to mSpecList, which is not
					// cleared here. One row per mSpecList entry is then added to mSpecListLayout,
					// keeping row and list indexes aligned.
					NodeList specList = rootElement.getElementsByTagName("cpgs");
					if(specList.getLength()>0)
					{
						for(int i=0;i<specList.getLength();i++)
						{
						    Element specEL = (Element)specList.item(i);
						    BranchGoodsSpecObject mSpecObject = new BranchGoodsSpecObject();
						    mSpecObject.setGoodsSpec(specEL);
						    mSpecList.add(mSpecObject);
						}
						
						mSpecLayout.setVisibility(View.VISIBLE);
						
						LayoutInflater mInflater = (LayoutInflater)BranchGoodsInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						for(int i=0;i<mSpecList.size();i++)
				      	{
							// Captured per row, so each row's button opens the dialog for its own
							// group.
							final int pos = i;
				      		View mLayout = mInflater.inflate(R.layout.view_good_spec_item, null);
				      		TextView mTitle = (TextView) mLayout.findViewById(R.id.spec_title);
				      		TextView mContent = (TextView) mLayout.findViewById(R.id.spec_name);
				      		Button mSelectSpecBtn = (Button) mLayout.findViewById(R.id.goods_spec); 
				      		mContent.setText(getString(R.string.select_goods_spec));
				      		mTitle.setText(mSpecList.get(i).cpgs_name+"："); 
				      		
				      		// Each row gets an equal weight and a 20-pixel top gap.
				      		LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							mParam.weight = 1;
							mParam.topMargin = 20;
				      		mLayout.setLayoutParams(mParam);
				      		
				      		mSpecListLayout.addView(mLayout);
				      		
				      		mSelectSpecBtn.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									mSpecHandler.sendEmptyMessage(pos);
								}
				      			
				      		});
				      		
				      	}
					}
					else
					{
						mSpecLayout.setVisibility(View.GONE);
					}
					
					mGoodsName.setText(object.title);
					mGoodsPrice.setText(object.old_price);
					mGoodsSalePrice.setText(object.price);
					mGoodPic.setPic(object.icon);
					// An old price of "0" hides the whole price row, leaving only the sale price.
					if(object.old_price.equals("0"))
					{
						mPriceLayout.setVisibility(View.GONE);
					}
					mGoodsCount.setText(object.count);
					
					// The intro HTML fragment is wrapped in a page and loaded with the API URL as
					// base, so relative links and images resolve against it.
					mGoodsIntro.loadDataWithBaseURL(Utility.getAPIURL(), "<html><head><meta http-quiv=\"Content-Type\" content=\"text/html charset=utf-8\" /></head><body>"+ object.intro+"</body></html>", "text/html", "utf-8",null);
					
					// Only status "1" shows the buy button; any other value hides it.
					if(object.status.equals("1"))
					{
						mBuyBtn.setVisibility(View.VISIBLE);
					}
					else
					{
						mBuyBtn.setVisibility(View.GONE);
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				
			}else if(getClassName(msg).equals(GetNewShopcartMsgEvent.class.getName()) && msg.what == 10001) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				Document document;
				try {
					builder = factory.newDocumentBuilder();
					document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					
					
					NodeList messages = rootElement.getElementsByTagName("message");
					YoliBLog.e("in: ");
					if (messages.getLength() > 0) {
						Element mObj = (Element) messages.item(0);
						YoliBLog.e("message: "
								+ mObj.getFirstChild().getNodeValue());
						
						String certMsg = mObj.getFirstChild().getNodeValue();
						
						mShoppingCert.setCertMessage(certMsg);
					}
					
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
			else if(getClassName(msg).equals(GetMyFavorGoodsEvent.class.getName()) && msg.what == 10001) {
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				Document document;
				try {
					builder = factory.newDocumentBuilder();
					document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					// Selects the favor icon only when the first count element holds 1. A count of
					// 0 or 2, or no count element, leaves it unselected. Integer.valueOf throws on
					// non-numeric text, and the catch blocks below do not handle that.
					if( rootElement.getElementsByTagName("count").item(0)!=null) {
						Element mCount = (Element)rootElement.getElementsByTagName("count").item(0);
						
						int mCountNumber = Integer.valueOf(mCount.getFirstChild().getNodeValue());
						if(mCountNumber==1) {
							mAddFavor.setSelected(true);
						}
						else {
							mAddFavor.setSelected(false);
						}
					}
					else {
						mAddFavor.setSelected(false);
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				
			}
			else if(getClassName(msg).equals(BranchGoodsAddFavorEvent.class.getName()) && msg.what == 10001) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				Document document;
				try {
					builder = factory.newDocumentBuilder();
					document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					
					NodeList messages = rootElement.getElementsByTagName("message");
					YoliBLog.e("in: ");
					if (messages.getLength() > 0) {
						Element mObj = (Element) messages.item(0);
						
						String status = mObj.getFirstChild().getNodeValue();
						Toast.makeText(BranchGoodsInfoActivity.this, status, Toast.LENGTH_SHORT).show();
						mAddFavor.setSelected(true);
						MyFavorGoodsObject mAddObject = new MyFavorGoodsObject();
						mAddObject.cid = cid;
						mAddObject.cps_id = cps_id;
						mAddObject.sg_id = sg_id;
						mAddObject.sg_name = mGoodsName.getText().toString();
						mAddObject.sg_price = mGoodsPrice.getText().toString();
					}
					
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
			else if(getClassName(msg).equals(BranchGoodsDelFavorEvent.class.getName()) && msg.what == 10001) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder;
				Document document;
				try {
					builder = factory.newDocumentBuilder();
					document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					
					NodeList messages = rootElement.getElementsByTagName("message");
					YoliBLog.e("in: ");
					if (messages.getLength() > 0) {
						Element mObj = (Element) messages.item(0);
						
						String status = mObj.getFirstChild().getNodeValue();
						Toast.makeText(BranchGoodsInfoActivity.this, status, Toast.LENGTH_SHORT).show();
						mAddFavor.setSelected(false);
					}
					
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
			else if (getClassName(msg).equals(BranchAddCartEvent.class.getName())) {
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
				if (msg.what == 10001) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder;
					Document document;
					try {
						builder = factory.newDocumentBuilder();
						document = builder.parse(new InputSource(
								new ByteArrayInputStream(
										((String) msg.obj)
												.getBytes("utf-8"))));
						Element rootElement = document.getDocumentElement();

						NodeList messages = rootElement
								.getElementsByTagName("message");
						if (messages.getLength() > 0) {
							Element mObj = (Element) messages.item(0);
							Toast.makeText(BranchGoodsInfoActivity.this, mObj.getFirstChild().getNodeValue(), Toast.LENGTH_SHORT).show();
							YoliBLog.e("messages: "
									+ mObj.getFirstChild().getNodeValue());
						}
						
						if(Utility.getLoginSwitch())
				        {
				        	if(Utility.isTaiwan())
				        	{
				        		updateView();
				        	}
				        }
				        else
				        {
				        	mShoppingCert.updateCert();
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
	};
}
