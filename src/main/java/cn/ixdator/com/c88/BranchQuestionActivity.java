/*
 * Shows one branch's list of questions and answers, loaded page by page from the server, and lets
 * a signed-in user post a new question. onCreate reads ids from the intent and chooses Facebook
 * login for Taiwan builds or Baidu login for other builds. It then queues a GetQuestionListEvent,
 * whose reply reaches mHttpHandler. That handler parses the XML into mContents and advances
 * start_count, the paging offset shared by the adapter, pull-to-refresh and the add-question flow.
 * Login callbacks store the user's id in fb_id, which every later request sends. mShowHandler
 * opens the add-question dialog, and a successful post resets start_count so the list reloads from
 * the top.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetQuestionListEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BranchQuestionObject;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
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
 * Acts as the click listener for the back button, the Facebook question view and the Baidu login
 * text.
 */
public class BranchQuestionActivity extends AppMakerFacebookActivity implements View.OnClickListener {

	/**
	 * Values of the "mode" intent extra; MODE_NORMAL is used when the extra is absent, and
	 * MODE_PUSH fetches by wmid and cpq_id instead of by branch and offset.
	 */
	public static final int MODE_PUSH = 0;
	public static final int MODE_NORMAL = 1;
	/**
	 * Rows bound by QuestionAdapter; only mHttpHandler adds to or clears this list.
	 */
	private List<BranchQuestionObject> mContents = new ArrayList<BranchQuestionObject>();
	/**
	 * Paging offset sent with each list request, kept as a decimal string; "0" makes the next
	 * reply replace the rows instead of appending to them.
	 */
	private String start_count="0";
	private RefreshListView mQuestionList;
	private RelativeLayout mBack, mNoQuestionLayout;
	private QuestionAdapter mQuestionAdapter;
	private String aid, cid, moid, cps_id, cpq_id, sg_id, mErrMsg, wmid;
	/**
	 * fb_id is the user id sent with list and add requests: taken from the intent, the Facebook
	 * Graph user, or the Baidu userid.
	 */
	private String apid, fb_id;
	private TextView mMessage;
	private Dialog mQuestionDialog;
	private FacebookQALoginView mQuestion;
	private Context mContext;
	private TextView mSinaLogin;
	private int mode;
	/**
	 * Baidu API key, left empty unless the Baidu branch in onCreate runs; onClick and syncBaidu
	 * build their clients with it.
	 */
	private String clientId = "";
	private Baidu baidu = null;
	/**
	 * Both flags are passed unchanged to Baidu.authorize in syncBaidu.
	 */
	private boolean isForceLogin = false;
	private boolean isConfirmLogin = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		setContentView(R.layout.activity_branch_question);
		
		this.aid = getIntent().getStringExtra("aid");
		this.cid = getIntent().getStringExtra("cid");
		this.cps_id = getIntent().getStringExtra("cps_id");
		this.sg_id = getIntent().getStringExtra("sg_id");
		this.cpq_id = getIntent().getStringExtra("cpq_id");
		this.wmid = getIntent().getStringExtra("wmid");
		if (getIntent().getStringExtra("fb_id") != null) {
			this.fb_id = getIntent().getStringExtra("fb_id");
		}
		this.mode = getIntent().getIntExtra("mode", MODE_NORMAL);
		
		mBack = (RelativeLayout)findViewById(R.id.btn_back);
		mNoQuestionLayout = (RelativeLayout)findViewById(R.id.no_question);
		mSinaLogin = (TextView) findViewById(R.id.btn_sina_login);
		mQuestion = (FacebookQALoginView)findViewById(R.id.btn_login);
		mMessage = (TextView)findViewById(R.id.msg);
		mQuestionList = (RefreshListView)findViewById(R.id.question_list);
		mQuestionDialog = new Dialog(this, R.style.CustomDialogTheme);
		
		mQuestionAdapter = new QuestionAdapter(BranchQuestionActivity.this);
		mQuestionList.setAdapter(mQuestionAdapter);
		
		mBack.setOnClickListener(BranchQuestionActivity.this);
		mQuestion.setOnClickListener(BranchQuestionActivity.this);
		mSinaLogin.setOnClickListener(BranchQuestionActivity.this);
		
		// With the login switch off, neither login view's visibility is changed here and no Baidu
		// client is made, so clientId stays empty.
		if(Utility.getLoginSwitch()){
			if (Utility.isTaiwan()) {
				mSinaLogin.setVisibility(View.GONE);
				mQuestion.setVisibility(View.VISIBLE);
				// The Facebook view is given mShowHandler so it can open the same add-question
				// dialog as the Baidu button.
				mQuestion.setAddQuestionHandler(mShowHandler);
			} else {
				clientId = Utility.getBaiduAPIKey();
				baidu = new Baidu(clientId, BranchQuestionActivity.this);
				
				mSinaLogin.setVisibility(View.VISIBLE);
				mQuestion.setVisibility(View.GONE);
				// Even with a stored valid session, syncBaidu runs so that DialogListener can
				// fetch the user id into fb_id and reload the list with it.
				if (baidu.isSessionValid()) {
					syncBaidu();
					mSinaLogin.setText(getString(R.string.add_question));
				}
				else mSinaLogin.setText(getString(R.string.shop2_more_login));
			}
		}
		
		
		// Pull-to-refresh always sends the normal query with the current start_count, also in
		// MODE_PUSH, so each pull asks for the next page.
		mQuestionList.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				GetQuestionListEvent mQuestionEvent = new GetQuestionListEvent(BranchQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(), sg_id, start_count, null, fb_id);
				mQuestionEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mQuestionEvent);
			}
			
		});
		
		 switch (mode) {
	        case MODE_NORMAL:
	        	GetQuestionListEvent mQuestionEvent = new GetQuestionListEvent(BranchQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(), sg_id, start_count, null, fb_id);
				mQuestionEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(mQuestionEvent);
	            break;
	        case MODE_PUSH:
	        	// Push mode passes no cps_id, sg_id or offset and selects by the intent's wmid and
	        	// cpq_id.
	        	GetQuestionListEvent myQuestionEvent = new GetQuestionListEvent(BranchQuestionActivity.this, aid, cid, null, wmid, null, null, cpq_id, fb_id);
				myQuestionEvent.setHandler(mHttpHandler);
				ConnectionService.getInstance().addAction(myQuestionEvent);
	            break;
	    }
	}
	
	/**
	 * Builds a fresh client and starts authorization with mContext, which is this activity, as the
	 * host; results arrive in DialogListener.
	 */
	void syncBaidu() {
		baidu = new Baidu(clientId, mContext);
		baidu.authorize((Activity) mContext, isForceLogin, isConfirmLogin,
				new DialogListener());
	}

	/**
	 * Only onComplete acts; cancel and error callbacks leave the button text and fb_id unchanged.
	 */
	private class DialogListener implements BaiduDialog.BaiduDialogListener {

		@Override
		public void onComplete(Bundle values) {
			AsyncBaiduRunner asyncBaidu = new AsyncBaiduRunner(baidu);
			// POSTs to url with the new session to fetch the user's profile; IO and Baidu errors
			// from that request are ignored.
			asyncBaidu.request(url, null, "POST", new AsyncBaiduRunner.RequestListener() {

				@Override
				public void onIOException(IOException arg0) {
				}

				@Override
				public void onComplete(String value) {
					try {
						// A missing key throws JSONException, caught below, so fb_id, the button
						// text and both events are then left untouched.
						JSONObject obj = new JSONObject(value);
						String userID = obj.getString("userid");
						String userName = obj.getString("username");
						String portrait = obj.getString("portrait");
						String usersSex = obj.getString("sex");
						// Icon URL is the Baidu icon base, then the portrait value, then ".jpg".
						final String userIcon = Utility.getBaiduIconUrl() + portrait + ".jpg";

						// The Baidu user id goes into fb_id, so later list and add requests carry
						// it.
						fb_id = userID;
						
						// Reset to "0" so the reload below replaces the current rows instead of
						// appending.
						start_count = "0";
						
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSinaLogin.setText(getString(R.string.add_question));
							}
						});
						
						// No handler is set on this event, so its reply is not processed in this
						// activity.
						UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(mContext, Utility.getAID(), Utility.getWMID(), userID, userName, usersSex, null, userIcon);
						ConnectionService.getInstance().addAction(fbEvent);
						
						GetQuestionListEvent mQuestionEvent = new GetQuestionListEvent(BranchQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(), sg_id, start_count, null, fb_id);
						mQuestionEvent.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(mQuestionEvent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onBaiduException(BaiduException arg0) {
				}
				
			});
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(BaiduDialogError arg0) {
		}

		@Override
		public void onBaiduException(BaiduException arg0) {
		}
	}

	@Override
	protected void updateView() {
		if (Utility.isTaiwan() && Utility.getLoginSwitch()) {
			mQuestion.updateView();
			YoliBLog.e("FACEBOOK UPDATE VIEW");
			final Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// The reply is dropped if the active session changed while the request was
						// in flight or no user came back.
						if (session == Session.getActiveSession() && user != null) {
							fb_id = user.getId();
						}
					}
				});
				Request.executeBatchAsync(request);
			} else {
				Toast.makeText(BranchQuestionActivity.this, getResources().getString(R.string.login_fb), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_sina_login:
			// A new client is made on each click to re-check the session; valid opens the dialog
			// through mShowHandler, otherwise authorization runs and reloads the list on success.
			baidu = new Baidu(clientId, BranchQuestionActivity.this);
			if (baidu.isSessionValid()) {
				mShowHandler.sendEmptyMessage(0);
			} else {
				syncBaidu();
			}
			break;
		}
	}
	
	/**
	 * Binds mContents rows; Utility.isTaiwan() picks both the row layout and the kind of picture
	 * view.
	 */
	class QuestionAdapter extends BaseAdapter {
		Context mContext;
		int showType=0;
		LayoutInflater mInflater;
		
		public QuestionAdapter(Context c) {
			mContext=c;
			this.mInflater= LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			return mContents.size();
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
		public View getView(final int index, View convertView, ViewGroup arg2) {
			if(Utility.isTaiwan()){
				final ViewHolder holder;
				// A null or TextView convertView gets a freshly inflated row whose holder is
				// stored as its tag; any other view is reused through that tag.
				if (convertView == null || convertView instanceof TextView) {
					convertView=mInflater.inflate(R.layout.view_question_list_item, null);
					
					holder = new ViewHolder();
					holder.mAnswerLayout = (LinearLayout)convertView.findViewById(R.id.answer_layout);
					holder.img1 = (ProfilePictureView) convertView.findViewById(R.id.user_icon);
					holder.userName = (TextView)convertView.findViewById(R.id.user_name);
					holder.userQuestion =  (TextView)convertView.findViewById(R.id.user_question);
					holder.questionTime = (TextView)convertView.findViewById(R.id.user_time);
					holder.answer = (TextView)convertView.findViewById(R.id.answer_content);
					holder.answerTime = (TextView)convertView.findViewById(R.id.answer_time);
					holder.problemPrivacy = (ImageView)convertView.findViewById(R.id.problem_privacy);
					holder.ansPrivacy = (ImageView)convertView.findViewById(R.id.reply_privacy);
					holder.dashLayout = (LinearLayout)convertView.findViewById(R.id.dash);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// The answer block and dashed divider show only when is_reply is "1".
				if (mContents.get(index).is_reply.equals("1")) {
					holder.mAnswerLayout.setVisibility(View.VISIBLE);
					holder.dashLayout.setVisibility(View.VISIBLE);
				} else {
					holder.dashLayout.setVisibility(View.GONE);
					holder.mAnswerLayout.setVisibility(View.GONE);
				}
				
				try {
					// Names, questions and answers are URL-decoded as UTF-8, a charset every Java
					// platform must support; for example "a%20b" shows as "a b".
					holder.userName.setText(URLDecoder.decode(mContents.get(index).wm_name, "UTF-8"));
					String afterDecode=URLDecoder.decode(mContents.get(index).problem, "UTF-8");
					holder.answer.setText(URLDecoder.decode(mContents.get(index).answer, "UTF-8"));
					holder.userQuestion.setText(afterDecode);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// The question icon is private when is_secret is "1", while the answer icon is
				// always the public one.
				if (mContents.get(index).is_secret.equals("1")) {
					holder.problemPrivacy.setImageResource(R.drawable.qa_private);
				} else {
					holder.problemPrivacy.setImageResource(R.drawable.qa_public);
				}
				holder.ansPrivacy.setImageResource(R.drawable.qa_public);
				holder.questionTime.setText(Utility.getTimeFormat(mContext, mContents.get(index).pdt));
				holder.answerTime.setText(Utility.getTimeFormat(mContext, mContents.get(index).adt));
				if (mContents.get(index).wm_pic != null) {
					// the picture URL is a Graph API path; the segment before the next '/' is the user id
					String tmp = mContents.get(index).wm_pic.replace("http://graph.facebook.com/", "");
					String userID = tmp.substring(0, tmp.indexOf("/"));
					holder.img1.setProfileId(userID);
				}
			}else {
				// Same binding for non-Taiwan builds, except PicImageView loads wm_pic as a URL
				// directly.
				final ViewHolderSina holder;
				if (convertView == null || convertView instanceof TextView) {
					convertView = mInflater.inflate(R.layout.view_question_sina_list_item, null);

					holder = new ViewHolderSina();
					holder.mAnswerLayout = (LinearLayout) convertView.findViewById(R.id.answer_layout);
					holder.img1 = (PicImageView) convertView.findViewById(R.id.user_icon);
					holder.userName = (TextView) convertView.findViewById(R.id.user_name);
					holder.userQuestion = (TextView) convertView.findViewById(R.id.user_question);
					holder.questionTime = (TextView) convertView.findViewById(R.id.user_time);
					holder.answer = (TextView) convertView.findViewById(R.id.answer_content);
					holder.answerTime = (TextView) convertView.findViewById(R.id.answer_time);
					holder.answerTime = (TextView) convertView.findViewById(R.id.answer_time);
					holder.problemPrivacy = (ImageView) convertView.findViewById(R.id.problem_privacy);
					holder.ansPrivacy = (ImageView) convertView.findViewById(R.id.reply_privacy);
					holder.dashLayout = (LinearLayout)convertView.findViewById(R.id.dash);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderSina) convertView.getTag();
				}

				if (mContents.get(index).is_reply.equals("1")) {
					holder.mAnswerLayout.setVisibility(View.VISIBLE);
					holder.dashLayout.setVisibility(View.VISIBLE);
				} else {
					holder.dashLayout.setVisibility(View.GONE);
					holder.mAnswerLayout.setVisibility(View.GONE);
				}
				
				if (mContents.get(index).is_secret.equals("1")) {
					holder.problemPrivacy.setImageResource(R.drawable.qa_private);
				} else {
					holder.problemPrivacy.setImageResource(R.drawable.qa_public);
				}
				holder.ansPrivacy.setImageResource(R.drawable.qa_public);
				
				try {
					holder.userName.setText(URLDecoder.decode(mContents.get(index).wm_name, "UTF-8"));
					String afterDecode = URLDecoder.decode(mContents.get(index).problem, "UTF-8");
					holder.answer.setText(URLDecoder.decode(mContents.get(index).answer, "UTF-8"));
					holder.userQuestion.setText(afterDecode);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				holder.questionTime.setText(Utility.getTimeFormat(mContext, mContents.get(index).pdt));
				holder.answerTime.setText(Utility.getTimeFormat(mContext, mContents.get(index).adt));
				if (mContents.get(index).wm_pic != null) {
					holder.img1.setPic(mContents.get(index).wm_pic);
				}
			}

			return convertView;
		}
	}
	
	/**
	 * Views of one Facebook-build row, cached as the row's tag so findViewById runs once per
	 * inflated row.
	 */
	class ViewHolder{
		LinearLayout mAnswerLayout;
		ProfilePictureView img1;
		TextView userName;
		TextView userQuestion;
		TextView questionTime;
		TextView answer;
		TextView answerTime;
		ImageView problemPrivacy;
		ImageView ansPrivacy;
		LinearLayout dashLayout;
	}
	
	/**
	 * Views of one non-Taiwan row, cached the same way with a PicImageView for the picture.
	 */
	class ViewHolderSina{
		LinearLayout mAnswerLayout;
		PicImageView img1;
		TextView userName;
		TextView userQuestion;
		TextView questionTime;
		TextView answer;
		TextView answerTime;
		ImageView problemPrivacy;
		ImageView ansPrivacy;
		LinearLayout dashLayout;
	}
	
	/**
	 * Routes server replies by the event's class name; only what 10001 is handled, and any other
	 * code changes nothing beyond onRefreshComplete for list replies.
	 */
	EventHandler mHttpHandler = new EventHandler(){
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(GetQuestionListEvent.class.getName())) {
				// Whatever the result, the list may ask for a page again.
				mQuestionList.onRefreshComplete();
				switch (msg.what) {
				case 10001:
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();
						// The reply body is a String, re-encoded to UTF-8 bytes and parsed with
						// DOM; a parse failure is printed and leaves the list and offset as they
						// were.
						Document dom = db.parse(new InputSource(new ByteArrayInputStream(((String)msg.obj).getBytes("utf-8"))));
						Element docEle = dom.getDocumentElement();
						NodeList n = docEle.getElementsByTagName("list");
						// A first-page reply replaces the rows; later pages append to them.
						if (start_count.equals("0") && !mContents.isEmpty()) {
							mContents.clear();
						}
						if (n.getLength() > 0) {
							for (int i = 0; i < n.getLength(); i++) {
								Element contentElement = (Element) n.item(i);
								BranchQuestionObject contentObject =new BranchQuestionObject();
								contentObject.setQuestionData(contentElement.getChildNodes());
								mContents.add(contentObject);
							}
							// Example: start_count "0", count 10, page 10 keeps refreshing on and
							// sets start_count to "10"; then count 3 < page 10 turns refreshing
							// off and sets "13". A missing tag counts as 0.
							int mCount = 0, mPage = 0;
							if (docEle.getElementsByTagName("count").item(0) != null) {
								mCount = Integer.valueOf(((Element)docEle.getElementsByTagName("count").item(0)).getFirstChild().getNodeValue());
							}
							if (docEle.getElementsByTagName("page").item(0) != null) {
								mPage = Integer.valueOf(((Element)docEle.getElementsByTagName("page").item(0)).getFirstChild().getNodeValue());
							}
							if (mCount < mPage) {
								mQuestionList.setRefreshable(false);
							} else {
								mQuestionList.setRefreshable(true);
							}
							// The offset advances by the server's count, not by the number of
							// <list> elements parsed.
							int count = Integer.valueOf(start_count);
							start_count = Integer.toString(count + mCount);
							mQuestionAdapter.notifyDataSetChanged();
							mQuestionList.setVisibility(View.VISIBLE);
							mNoQuestionLayout.setVisibility(View.GONE);
						} else {
							// With no <list> elements, the server's <error> text, if any, is shown
							// in mMessage.
							if (docEle.getElementsByTagName("error").item(0) != null) {
								mErrMsg = ((Element)docEle.getElementsByTagName("error").item(0)).getFirstChild().getNodeValue();
								mMessage.setText(mErrMsg);
							}
							// An empty first page shows the placeholder layout; an empty later
							// page keeps the rows already shown.
							if (start_count.equals("0")) {
								mQuestionList.setVisibility(View.GONE);
								mNoQuestionLayout.setVisibility(View.VISIBLE);
							}
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					break;
				}
			} else if (getClassName(msg).equals(AddQuestionEvent.class.getName())) {
				switch (msg.what) {
				case 10001:
					// Reply to a posted question.
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document dom = db.parse(new InputSource(new ByteArrayInputStream(((String)msg.obj).getBytes("utf-8"))));
						Element docEle = dom.getDocumentElement();
						// The dialog is closed before the toast and the reload, and only once the
						// reply parses.
						if (mQuestionDialog.isShowing()) {
							mQuestionDialog.dismiss();
						}
						String message;
						if (docEle.getElementsByTagName("message").item(0) != null) {
							message = ((Element)docEle.getElementsByTagName("message").item(0)).getFirstChild().getNodeValue();
							Toast.makeText(BranchQuestionActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						// Resetting to "0" makes the reload replace the list, so the new question
						// can appear from the top.
						start_count = "0";
						GetQuestionListEvent mQuestionEvent = new GetQuestionListEvent(BranchQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(), sg_id, start_count, null, fb_id);
						mQuestionEvent.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(mQuestionEvent);
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
		}
	};
	/**
	 * Builds new dialog content for every message, whatever its what, so the input starts empty
	 * each time the dialog opens.
	 */
	Handler mShowHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			RelativeLayout rl = new RelativeLayout(BranchQuestionActivity.this);
			LayoutInflater mTempInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTempInflater.inflate(R.layout.view_add_question_dialog, rl, true);
			final EditText question = (EditText)rl.findViewById(R.id.question_input);
			final CheckBox check = (CheckBox)rl.findViewById(R.id.check_is_hide);
			ImageView close = (ImageView)rl.findViewById(R.id.close);
			Button send = (Button)rl.findViewById(R.id.btn_send_question);
			
			// The content goes into the shared mQuestionDialog, which mHttpHandler dismisses after
			// a successful post.
			mQuestionDialog.setContentView(rl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)); 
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
					// Empty input shows a toast and sends nothing.
					if(question.getText().length() > 0){
						AddQuestionEvent add;
						String content = question.getText().toString();
						// The checkbox state is sent as "1" when checked and "0" otherwise.
						if(check.isChecked()){
							add = new AddQuestionEvent(BranchQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(), sg_id, content, "1", fb_id);
						}else{
							add = new AddQuestionEvent(BranchQuestionActivity.this, aid, cid, cps_id, Utility.getWMID(), sg_id, content, "0", fb_id);
						}
						
						add.setHandler(mHttpHandler);
						ConnectionService.getInstance().addAction(add);
					}else{
						Toast.makeText(BranchQuestionActivity.this, getResources().getString(R.string.add_question_title), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
	};
	
	/**
	 * User-info endpoint POSTed by DialogListener after Baidu authorization completes.
	 */
	private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";

}
