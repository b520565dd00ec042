/*
 * Shows the signed-in user's questions about one branch product and lets them post a new one. The
 * product and user context come from the launching Intent. In Taiwan the user is identified
 * through a Facebook session; elsewhere it is a Baidu login whose user id is stored in fb_id. Each
 * list request and each new question is queued on ConnectionService and answered through
 * mHttpHandler. That handler parses the XML reply into mContents, which QuestionAdapter renders.
 * After a question is posted, the handler reloads the first page.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.AddQuestionEvent;
import cn.ixdator.com.c88.connection.event.BranchGetMyQuestionEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BranchQuestionObject;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.view.FacebookQALoginView;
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
import com.facebook.widget.ProfilePictureView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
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

/**
 * Branch我要提問
 */
public class BranchMyQuestionActivity extends AppMakerFacebookActivity implements View.OnClickListener{

	/**
	 * login mode
	 */
	static public final int MODE_PUSH = 0;
	/**
	 * mode is read from the "mode" extra and defaults to MODE_NORMAL. Only MODE_PUSH loads the
	 * list straight from onCreate; normal mode waits until a login supplies the user id.
	 */
	static public final int MODE_NORMAL = 1;
	
	/**
	 * Context
	 */
	private Context mContext;
	
	/**
	 * 标题
	 */
	private TextView mTitle;
	
	/**
	 * 返回键
	 */
	private RelativeLayout mBack;
	
	/**
	 * 登入輸入
	 */
	private FacebookQALoginView mQuestion;
	
	/**
	 * 提問列表
	 */
	private RefreshListView mQuestionList;
	
	/**
	 * 提問列表
	 */
	private List<BranchQuestionObject> mContents = new ArrayList<BranchQuestionObject>();
	
	/**
	 * Reads mContents directly, so notifyDataSetChanged must follow every change to that list.
	 */
	private QuestionAdapter mQuestionAdapter;
	
	/**
	 * Holds the text of the first error element from a question-list reply that has no list
	 * entries.
	 */
	private String mErrMsg;
	
	/**
	 * Set to a fixed no-questions string when an empty list reply carries an error element.
	 */
	private TextView mMessage;
	
	private String apid;
	/**
	 * app id
	 */
	private String aid;
	
	/**
	 * category id
	 */
	private String cid;
	
	/**
	 * mode
	 */
	private int mode;
	
	/**
	 * facebook id
	 */
	private String fb_id;
	
	/**
	 * 商品名稱
	 */
	private String name;
	
	/**
	 * facebook photo
	 */
	private String icon;
	
	/**
	 * Paging value sent with every list request, kept as a string. While it is "0", a successful
	 * reply replaces the list instead of appending to it. It is reset to "0" after a Baidu login
	 * and after a question is posted.
	 */
	private String start_count = "0";
	
	/**
	 * wm_id
	 */
	private String wmid;
	
	/**
	 * 从list里面得到sg_id
	 */
	private String sg_id;
	
	/**
	 * 商品ID
	 */
	private String cps_id;
	
	/**
	 * Only forwarded to the goods info screen.
	 */
	private String moid;
	
	/**
	 * Passed unchanged into every list request.
	 */
	private String cpq_id;
	
	/**
	 * Branch
	 */
	private String branch;
	
	/**
	 * progress
	 */
	private ProgressDialog payDialog;
	
	/**
	 * Created once in onCreate; mShowHandler replaces its content each time it is opened.
	 */
	private Dialog mQuestionDialog;
	
	private RelativeLayout mGoodsLayout;
	
	/**
	 * mSinaLogin is the Baidu login / ask button shown outside Taiwan. Its label switches from the
	 * login prompt to the add-question text once a Baidu user is known.
	 */
	private TextView mSinaLogin,mGoodsName;
	
	private TextView mGoodsBranch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_branch_my_question);
		mContext = this;
		// Extras that are absent read as null and are sent as null in the requests built below.
		aid = Utility.getAID();
		wmid = Utility.getWMID();
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		moid = getIntent().getStringExtra("moid");
		mode = getIntent().getIntExtra("mode", MODE_NORMAL);
		cpq_id = getIntent().getStringExtra("cpq_id");
		fb_id = getIntent().getStringExtra("fb_id");
		name = getIntent().getStringExtra("name");
		branch = getIntent().getStringExtra("branch");
		
		mBack = (RelativeLayout)findViewById(R.id.btn_back);
		mTitle = (TextView)findViewById(R.id.module_2_title_name);
		mQuestion = (FacebookQALoginView)findViewById(R.id.btn_login);
		mMessage = (TextView)findViewById(R.id.msg);
		mGoodsName = (TextView)findViewById(R.id.good_name);
		mSinaLogin = (TextView)findViewById(R.id.btn_sina_login);
		mGoodsBranch = (TextView)findViewById(R.id.good_branch);
		mQuestionList = (RefreshListView)findViewById(R.id.question_list);
		mGoodsLayout = (RelativeLayout)findViewById(R.id.goods_layout);
		
		mSinaLogin.setOnClickListener(this);
		
		// Created without being shown, so the isShowing checks in the handlers work before any
		// loading dialog appears. Later loads replace it with the instance returned by
		// ProgressDialog.show.
		payDialog = new ProgressDialog(mContext);
		mGoodsName.setText(name);
		mGoodsBranch.setText(branch);
		
		
		mQuestionDialog = new Dialog(this,R.style.CustomDialogTheme);
		mQuestionAdapter = new QuestionAdapter(this);
		mQuestionList.setAdapter(mQuestionAdapter);
		
		mBack.setOnClickListener(this);
		mQuestion.setOnClickListener(this);
		mGoodsLayout.setOnClickListener(this);
		
		mQuestion.setAddQuestionHandler(mShowHandler);
		// Pull-to-refresh repeats the list request with the current start_count, sg_id and cps_id.
		// The last two are copied from the last item of the previous reply.
		mQuestionList.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(BranchMyQuestionActivity.this, cid, Utility.getWMID(), fb_id, start_count,sg_id,cps_id,cpq_id);
				mQuestionEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mQuestionEvent);
			}
		});
		// Region decides the login path: the Facebook login view in Taiwan, otherwise the Baidu
		// button.
		if(Utility.isTaiwan()){
			mSinaLogin.setVisibility(View.GONE);
			mQuestion.setVisibility(View.VISIBLE);
			mQuestion.setAddQuestionHandler(mShowHandler);
		}else{
            mSinaLogin.setVisibility(View.VISIBLE);
            mQuestion.setVisibility(View.GONE);
            clientId = Utility.getBaiduAPIKey();
            baidu = new Baidu(clientId, this);
            // With a stored valid Baidu session, the loading dialog is shown and authorization is
            // run again; its success path fetches the user info and then the questions. Without
            // one, nothing loads until the button is tapped.
            if(baidu.isSessionValid()){
            	payDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.shop2_loading), true, true);
            	syncWithBaidu();
            	mSinaLogin.setText(getString(R.string.add_question));
            }else{
            	mSinaLogin.setText(getString(R.string.shop2_more_login));
            }
		}
		
		// MODE_PUSH loads at once with the fb_id taken from the Intent.
		switch(mode){
		case MODE_PUSH:{
			BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(BranchMyQuestionActivity.this, cid, Utility.getWMID(), fb_id, start_count,sg_id,cps_id,cpq_id);
			mQuestionEvent.setHandler(mHttpHandler);
			ConnectionService.getInstance().addAction(mQuestionEvent);
			break;
		}
		case MODE_NORMAL:{
			break;
		}
		}
	}

	@Override
	protected void updateView() {
		// Facebook path only. It refreshes the login view and, if a session is open, asks the
		// Graph API for the current user.
		if(Utility.isTaiwan()){
		mQuestion.updateView();
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	            @Override
	            public void onCompleted(GraphUser user, Response response) {
	                // Comparing with the active session drops a reply that arrives after the
	                // session was switched or closed. Only then is the user id stored in fb_id and
	                // the list loaded.
	                if (session == Session.getActiveSession()) {
	                	fb_id = user.getId();
	                	BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(BranchMyQuestionActivity.this, cid, Utility.getWMID(), fb_id, start_count,sg_id,cps_id,cpq_id);
	        			mQuestionEvent.setHandler(mHttpHandler);
	        			ConnectionService.getInstance().addAction(mQuestionEvent);
	                }
	            }
	        });
	        Request.executeBatchAsync(request);
	    }
		}
	}
	
/**
	 * 我要提問show dialog handler
	 */
	Handler mShowHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A fresh layout is inflated on each message, so text or checkbox state from an
			// earlier opening is discarded. The message content itself is ignored.
			final RelativeLayout rl = new RelativeLayout(BranchMyQuestionActivity.this);
			final LayoutInflater inflater = (LayoutInflater)getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_add_question_dialog, rl, true);
			final EditText question = (EditText)rl.findViewById(R.id.question_input);
			final CheckBox check = (CheckBox)rl.findViewById(R.id.check_is_hide);
			final ImageView close = (ImageView)rl.findViewById(R.id.close);
			final Button send = (Button)rl.findViewById(R.id.btn_send_question);
			mQuestionDialog.setContentView(rl,new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			mQuestionDialog.show();
			
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mQuestionDialog.dismiss();
				}
			});
			
			send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Empty input only shows a toast, and no request is sent.
					if(question.getText().length()>0){
						//loading
						payDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.shop2_loading), true, true);
						String content = question.getText().toString();
						AddQuestionEvent add;
						// The checkbox becomes the flag "1" when checked and "0" otherwise; the
						// adapter later reads the item's is_secret value against "1".
						if(check.isChecked()){
							add = new AddQuestionEvent(BranchMyQuestionActivity.this,aid, cid, cps_id, Utility.getWMID(),
									sg_id, content, "1", fb_id);
						}else{
							add = new AddQuestionEvent(BranchMyQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(),
									sg_id, content, "0", fb_id);
						}
						// The reply comes back to mHttpHandler, which closes this dialog and
						// reloads the list.
						add.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(add);
					}else{
						Toast.makeText(BranchMyQuestionActivity.this, getResources().getString(R.string.add_question_title), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
		}
	};
	
	/**
	 * http event handler
	 */
	EventHandler mHttpHandler = new EventHandler() {
		@SuppressWarnings("static-access")
		@Override
		public void dispatchMessage(Message msg) {
			// Runs first for every event, so any loading dialog closes even when the reply is not
			// one of the two handled below.
			if(payDialog.isShowing()){
				payDialog.dismiss();
			}
			// The reply is parsed only when it comes from the list event and what equals 10001;
			// any other reply just closes the dialog.
			if (getClassName(msg).equals(BranchGetMyQuestionEvent.class.getName()) && msg.what == 10001) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Entity references are not expanded into the parsed tree.
				factory.setExpandEntityReferences(false);
				try {
					DocumentBuilder b = factory.newDocumentBuilder();
					Document document = b.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					// list
					NodeList listNodes = rootElement.getElementsByTagName("list");
					
					// A first-page reply replaces the old items instead of adding to them.
					if (start_count.equals("0") && !mContents.isEmpty()) {
						mContents.clear();
					}
					
					if (listNodes.getLength() > 0) {
						// 停止下拉
						mQuestionList.onRefreshComplete();	
						
						// sg_id and cps_id are overwritten on every pass, so after the loop they
						// hold the last item's values. With three entries, the third item's ids
						// are used by later requests and by the goods page.
						for (int j = 0; j < listNodes.getLength(); j++) {
							Element listEle = (Element) listNodes.item(j);
							BranchQuestionObject contentItem = new BranchQuestionObject();
							contentItem.setQuestionData(listEle.getChildNodes());
							mContents.add(contentItem);
							sg_id = contentItem.sg_id;
							cps_id = contentItem.cps_id;
							
						}
						
						// 关闭下拉刷新操作
						mQuestionList.setRefreshable(false);
						
						Integer.valueOf(start_count).intValue();
						//更新列表数据
							mQuestionAdapter.notifyDataSetChanged();
							// Shows the list again in case an earlier empty first page hid it.
							mQuestionList.setVisibility(View.VISIBLE);
						
					} else {
						// An error element only changes the message text; its own text is kept in
						// mErrMsg.
						if(rootElement.getElementsByTagName("error").item(0) != null){
							Element errListElement = (Element) rootElement.getElementsByTagName("error").item(0);
							mErrMsg = errListElement.getFirstChild().getNodeValue();
							mMessage.setText(R.string.shop2_moreno_qa);
						}
						// The list is hidden only for an empty first page; an empty later page
						// leaves the loaded items visible.
						if (start_count.equals("0")) {
							mQuestionList.setVisibility(View.GONE);
						}
					}
					
				} catch (SAXException e) {
					// On a parse or read failure the stack trace is printed and mContents stays as
					// it was.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}else if(getClassName(msg).equals(AddQuestionEvent.class.getName()) && msg.what == 10001){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				try {
					DocumentBuilder b = factory.newDocumentBuilder();
					Document document = b.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
					Element rootElement = document.getDocumentElement();
					// The question dialog closes whether or not the reply contains a message
					// element.
					if(mQuestionDialog.isShowing()){
						mQuestionDialog.dismiss();
					}
					if(rootElement.getElementsByTagName("message").item(0) != null){
						Element messageElement = (Element) rootElement.getElementsByTagName("message").item(0);
						Toast.makeText(BranchMyQuestionActivity.this, messageElement.getFirstChild().getNodeValue(), Toast.LENGTH_SHORT).show();
					}
					// Paging is reset and the first page requested again, so the clear-on-"0" step
					// above rebuilds the list including the new question.
					start_count = "0";
					BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(
							BranchMyQuestionActivity.this, cid,Utility.getWMID(), fb_id, start_count, sg_id,cps_id,cpq_id);
					mQuestionEvent.setHandler(mHttpHandler);
					ConnectionService.getInstance().addAction(mQuestionEvent);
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
	 * Baidu user-info endpoint, called with POST after authorization. Its JSON reply must contain
	 * userid, username, portrait and sex, or a JSONException is thrown.
	 */
	private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	 
	    private final String logoutUrl ="https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
	 
	    private String clientId = "";
	 
	    /**
	     * Rebuilt from clientId on each button tap and in syncWithBaidu.
	     */
	    private Baidu baidu = null;
	    
	    /**
	     * Passed as the force-login argument of authorize; it is never changed here.
	     */
	    private boolean isForceLogin = false;
	 
	    /**
	     * [二次授权用到的参数，用于是否要弹出二次授权确认框]
	     */
	    private boolean isConfirmLogin = true;
	 
	 
	    /**
	     * Authorizes with Baidu, then fetches the user info, records the user, updates the button
	     * and loads the questions. Every failure or cancel path only closes the loading dialog.
	     */
	    void syncWithBaidu() {
	        baidu = new Baidu(clientId, mContext);
	 
	 
	        baidu.authorize((Activity)mContext, isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
	 
	            @Override
	            public void onComplete(Bundle values) {

	                // The user-info call runs through AsyncBaiduRunner, so its callbacks post view
	                // changes to the UI thread.
	                AsyncBaiduRunner mAsyncBaiduRunner = new AsyncBaiduRunner(baidu);
	                mAsyncBaiduRunner.request(url, null, "POST",
	                        new AsyncBaiduRunner.RequestListener() {
	                            @Override
	                            public void onComplete(final String value) {
	                                try {
	                                	JSONObject obj = new JSONObject(value);
	                                	String userID = obj.getString("userid");
	                                	String userName = obj.getString("username");
	                                	String portrait = obj.getString("portrait");
	                                	String usersSex = obj.getString("sex");
	                                	// The icon URL is the configured base followed by the
	                                	// portrait value and ".jpg". For example, portrait "p1"
	                                	// gives the base plus "p1.jpg".
	                                	String userIcon = Utility.getBaiduIconUrl()+portrait+".jpg";
	                                	// The Baidu user id goes into fb_id, so list and add
	                                	// requests carry it in the same field as a Facebook id.
	                                	fb_id = userID;
	                                	start_count = "0";
	                                	((Activity) mContext).runOnUiThread(new Runnable() {
					 						// Views are changed only on the UI thread, so the
					 						// label update is posted there.
					 						@Override
					 						public void run() {
					 							mSinaLogin.setText(getString(R.string.add_question));
					 						}
					 					});
	                                	/**
	         							 * 更新Facebook信息
	         							 */
	         							UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
	         									BranchMyQuestionActivity.this, Utility.getAID(), Utility
	         											.getWMID(), userID, userName, usersSex,
	         											null, userIcon);
	         							// No handler is set, so the result of the profile update
	         							// is not observed here.
	         							ConnectionService.getInstance().addAction(fbEvent);
	         							
	         							// The question list is requested after the profile update
	         							// has been queued.
	         							BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(BranchMyQuestionActivity.this, cid, Utility.getWMID(), fb_id, start_count,sg_id,cps_id,cpq_id);
	         		        			mQuestionEvent.setHandler(mHttpHandler);
	         		        			ConnectionService.getInstance().addAction(mQuestionEvent);
	                                } catch (JSONException e) {
	                                    e.printStackTrace();
	                                    // Dialog.dismiss() may be called from this request thread
	                                    payDialog.dismiss();
	                                }
	                            }
	 
	                            @Override
	                            public void onIOException(IOException e) {
	                            	// A network failure only closes the loading dialog; the button
	                            	// keeps its login label.
	                            	payDialog.dismiss();
	                            }
	 
	                            @Override
	                            public void onBaiduException(BaiduException e) {
	                            	payDialog.dismiss();
	                            }
	                        });
	            }
	 
	            // Cancel and both error callbacks close the progress dialog on the UI thread, as the
	            // request errors above close it too.
	            @Override
	            public void onCancel() {
	            	((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(payDialog.isShowing()){
								payDialog.dismiss();
							}
						}
					});
	            }
	 
	            @Override
	            public void onBaiduException(BaiduException e) {
	            	((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(payDialog.isShowing()){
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
							if(payDialog.isShowing()){
								payDialog.dismiss();
							}
						}
					});
	            }
	        });
	    }

	    
	@Override
	public void onClick(View v) {
		// Handles the back button, the Baidu button and the goods header.
		switch(v.getId()){
		case R.id.btn_back: //返回
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_sina_login:
			// A new client is built on each tap, and the session check is made on that client.
			baidu = new Baidu(clientId, mContext);
			if(baidu.isSessionValid()){
				// The empty message opens the add-question dialog through mShowHandler.
				mShowHandler.sendEmptyMessage(0);
			}else{
				// On success this changes the label and loads the list but does not open the
				// dialog; a second tap does that.
				syncWithBaidu();
			}
			
			break;
		case R.id.goods_layout:{
			Intent mIntent;
			// The goods page class is chosen by region, matching the login path.
			if(Utility.isTaiwan()){
				mIntent = new Intent(mContext,BranchGoodsInfoActivity.class);
			}else{
				mIntent = new Intent(mContext,BranchGoodsInfoSinaActivity.class);
			}
			mIntent.putExtra("aid", Utility.getAID());
			mIntent.putExtra("moid", moid);
			mIntent.putExtra("apid", apid);
			mIntent.putExtra("cid", cid);
			// cps_id and sg_id come from the last loaded question and stay null if nothing has
			// loaded yet.
			mIntent.putExtra("cps_id", cps_id);
			mIntent.putExtra("sg_id", sg_id);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;}
		}
	}
	
	/**
	 * 提問list item
	 */
	class QuestionAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;
		int showType = 0;

		public QuestionAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mContents.size();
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
			// Region selects both the item layout and the holder type: a Facebook profile picture
			// in Taiwan, otherwise a PicImageView.
			if(Utility.isTaiwan()){
				ViewHolder mViewHolder = null;
				// A recycled TextView carries no holder tag, so a new item view is inflated
				// instead of reusing it.
				if (convertView == null || convertView instanceof TextView) {
					convertView = mInflater.inflate(R.layout.view_question_list_item, null);
					mViewHolder = new ViewHolder();
					mViewHolder.mAnswerLayout = (LinearLayout)convertView.findViewById(R.id.answer_layout);
					mViewHolder.img1 = (ProfilePictureView)convertView.findViewById(R.id.user_icon);
					mViewHolder.userName = (TextView)convertView.findViewById(R.id.user_name);
					mViewHolder.userQuestion = (TextView)convertView.findViewById(R.id.user_question);
					mViewHolder.questionTime = (TextView)convertView.findViewById(R.id.user_time);
					mViewHolder.problemPrivacy = (ImageView)convertView.findViewById(R.id.problem_privacy);
					mViewHolder.answer = (TextView)convertView.findViewById(R.id.answer_content);
					mViewHolder.answerTime = (TextView)convertView.findViewById(R.id.answer_time);
					mViewHolder.dashLayout = (LinearLayout)convertView.findViewById(R.id.dash);
					convertView.setTag(mViewHolder);
				} else {
					mViewHolder = (ViewHolder)convertView.getTag();
				}
				
				// An empty answer hides the answer block and its divider.
				if(!mContents.get(position).answer.equals("")){
					mViewHolder.mAnswerLayout.setVisibility(View.VISIBLE);
					mViewHolder.dashLayout.setVisibility(View.VISIBLE);
				}else{
					mViewHolder.mAnswerLayout.setVisibility(View.GONE);
					mViewHolder.dashLayout.setVisibility(View.GONE);
				}
				if(mContents.get(position).is_secret.equals("1")){
					mViewHolder.problemPrivacy.setImageResource(R.drawable.qa_private);
				}else{
					mViewHolder.problemPrivacy.setImageResource(R.drawable.qa_public);
				}
				// Name, question and answer are URL-decoded; for example "a+b%21" becomes "a b!".
				// An undecodable sequence throws IllegalArgumentException, which this catch does
				// not handle.
				try {
					mViewHolder.userName.setText(java.net.URLDecoder.decode(mContents.get(position).wm_name, "UTF-8"));
					String afterDecode = java.net.URLDecoder.decode(mContents.get(position).problem, "UTF-8");
					mViewHolder.userQuestion.setText(afterDecode);
					mViewHolder.answer.setText(java.net.URLDecoder.decode(mContents.get(position).answer, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// Question and answer times are formatted by Utility.getTimeFormat from the item's
				// pdt and adt values.
				mViewHolder.questionTime.setText(Utility.getTimeFormat(mContext, mContents.get(position).pdt));
				mViewHolder.answerTime.setText(Utility.getTimeFormat(mContext, mContents.get(position).adt));
				// The profile id is the part of the picture URL after the Graph prefix, up to the
				// first "/". A remainder of "12345/picture" gives "12345". A non-null icon takes
				// precedence over each item's wm_pic.
				if(icon!=null){
					String tmp = icon.replace("http://graph.facebook.com/", "");
					String userID = tmp.substring(0,tmp.indexOf("/"));
					mViewHolder.img1.setProfileId(userID);
				}else if(mContents.get(position).wm_pic != null){
					String tmp = mContents.get(position).wm_pic.replace("http://graph.facebook.com/", "");
					String userID = tmp.substring(0,tmp.indexOf("/"));
					mViewHolder.img1.setProfileId(userID);
				}
			}else{
				ViewHolderSina mViewHolder = null;
				if(convertView == null || convertView instanceof TextView){
					convertView = mInflater.inflate(R.layout.view_question_sina_list_item, null);
					mViewHolder = new ViewHolderSina();
					mViewHolder.mAnswerLayout = (LinearLayout)convertView.findViewById(R.id.answer_layout);
					mViewHolder.img1 = (PicImageView)convertView.findViewById(R.id.user_icon);
					mViewHolder.userName = (TextView)convertView.findViewById(R.id.user_name);
					mViewHolder.userQuestion = (TextView)convertView.findViewById(R.id.user_question);
					mViewHolder.problemPrivacy = (ImageView)convertView.findViewById(R.id.problem_privacy);
					mViewHolder.questionTime = (TextView)convertView.findViewById(R.id.user_time);
					mViewHolder.answer = (TextView)convertView.findViewById(R.id.answer_content);
					mViewHolder.answerTime = (TextView)convertView.findViewById(R.id.answer_time);
					mViewHolder.dashLayout = (LinearLayout)convertView.findViewById(R.id.dash);
					convertView.setTag(mViewHolder);
				}else{
					mViewHolder = (ViewHolderSina)convertView.getTag();
				}
				
				// Same answer, privacy, text and time handling as the Facebook branch, applied to
				// the other layout.
				if(!mContents.get(position).answer.equals("")){
					mViewHolder.mAnswerLayout.setVisibility(View.VISIBLE);
					mViewHolder.dashLayout.setVisibility(View.VISIBLE);
				}else{
					mViewHolder.mAnswerLayout.setVisibility(View.GONE);
					mViewHolder.dashLayout.setVisibility(View.GONE);
				}
				
				if(mContents.get(position).is_secret.equals("1")){
					mViewHolder.problemPrivacy.setImageResource(R.drawable.qa_private);
				}else{
					mViewHolder.problemPrivacy.setImageResource(R.drawable.qa_public);
				}
				try {
					mViewHolder.userName.setText(java.net.URLDecoder.decode(mContents.get(position).wm_name, "UTF-8"));
					String afterDecode = java.net.URLDecoder.decode(mContents.get(position).problem, "UTF-8");
					mViewHolder.userQuestion.setText(afterDecode);
					mViewHolder.answer.setText(java.net.URLDecoder.decode(mContents.get(position).answer, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				mViewHolder.questionTime.setText(Utility.getTimeFormat(mContext, mContents.get(position).pdt));
				mViewHolder.answerTime.setText(Utility.getTimeFormat(mContext, mContents.get(position).adt));
				// Here the full picture URL is handed to PicImageView instead of extracting a
				// profile id.
				if(icon!=null){
					mViewHolder.img1.setPic(icon);
				}else if(mContents.get(position).wm_pic != null){
					mViewHolder.img1.setPic(mContents.get(position).wm_pic);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Cached child views for the non-Taiwan item layout, stored as the item view's tag.
	 */
	class ViewHolderSina {
		TextView userName;
		TextView questionTime;
		TextView answer;
		TextView answerTime;
		TextView userQuestion;
		ImageView problemPrivacy;
		LinearLayout dashLayout;
		LinearLayout mAnswerLayout;
		PicImageView img1;
	}
	
	/**
	 * Cached child views for the Taiwan item layout, whose icon is a Facebook ProfilePictureView.
	 */
	class ViewHolder {
		TextView userName;
		TextView questionTime ;
		TextView answer;
		TextView answerTime;
		TextView userQuestion;
		ImageView problemPrivacy;
		LinearLayout dashLayout;
		LinearLayout mAnswerLayout;
		ProfilePictureView img1;
	}
}
