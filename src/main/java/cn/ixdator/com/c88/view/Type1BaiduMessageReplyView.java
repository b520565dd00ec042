/*
 * Shows one message with its replies and lets a user post a new reply after signing in through the
 * Baidu OAuth dialog. Replies are fetched page by page: each GetMessageReplyEvent is queued on
 * ConnectionService, and its XML result reaches mHandler. mHandler appends the parsed rows to
 * messageList, fills the header from the first answer and user fields, and advances start by the
 * number of rows. Pull-to-refresh reuses start, so each refresh asks for the next page. After a
 * reply posts successfully, the list is cleared, start goes back to "0" and the first page is
 * fetched again.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.AddMessageEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetMessageReplyEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.MessageReplyObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;

import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;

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

public class Type1BaiduMessageReplyView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Rows shown by MsgAdapter, read by position. Each page parsed in mHandler adds to it, and it
	 * is emptied only after a reply posts successfully.
	 */
	private List<MessageReplyObject> messageList = new ArrayList<MessageReplyObject>();
	
	private MsgAdapter mAdapter;

	private TextView mUserName;
	private TextView mUserComment;
	private TextView mUserTime;

	private EditText mEdit;
	private Button mComment;
	private Button mBack;
	private TextView mTitle;

	private PicImageView mUserIcon;
	/**
	 * These identifiers are fixed at construction and passed unchanged into every
	 * GetMessageReplyEvent and AddMessageEvent.
	 */
	private String aid;
	private String moid;
	private String apid;
	private String cid;
	private String ct_id;

	private RelativeLayout mNoReply;

	/**
	 * Created in init so that mHandler can call isShowing before any reply has been sent. Sending
	 * a reply replaces it with the dialog that is then on screen.
	 */
	private ProgressDialog progerssDialog;

	private String clientId = "";

	private Context _context;
	private RefreshListView mMsgList;

	private Baidu baidu = null;

	/**
	 * Both flags are passed to baidu.authorize and are never changed here.
	 */
	private boolean isForceLogin = false;
	private boolean isConfirmLogin = true;
	private Button mLogin;

	// paging offset for the reply list
	private String start = "0";

	/**
	 * Each constructor stores the identifiers before calling init, because init builds the first
	 * fetch event from them.
	 */
	public Type1BaiduMessageReplyView(Context context, AttributeSet attrs,
			String _aid, String _moid, String _apid, String _cid, String _ct_id) {

		super(context, attrs);

		_context = context;

		aid = _aid;
		moid = _moid;
		apid = _apid;
		cid = _cid;
		ct_id = _ct_id;
		init(_context);
	}

	public Type1BaiduMessageReplyView(Context context, String _aid,
			String _moid, String _apid, String _cid, String _ct_id) {

		super(context);

		_context = context;

		aid = _aid;
		moid = _moid;
		apid = _apid;
		cid = _cid;
		ct_id = _ct_id;

		init(_context);
	}

	public void setTitle(String msg) {
		mTitle.setText(msg);
	}

	private void init(Context contex) {
		_context = contex;
		clientId = Utility.getBaiduAPIKey();

		// The layout must be inflated into this view before any of the findViewById calls below
		// can find their widgets.
		progerssDialog = new ProgressDialog(_context);
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_type1_baidu_message_reply, this, true);
		
		// A background image is requested only when the layout data names one. It is applied only
		// on LOAD_SUCCESS; otherwise the layout's own background stays.
		if (Utility.getAPPLayoutData().inside != null) {
			ImageLoader.getPicBitmap(_context, Utility.getAPPLayoutData().inside,new LoadCallback() {
						
						@Override
						public void result(int result, String picPath, Object obj) {
							
							if(result == LoadCallback.LOAD_SUCCESS){
								Drawable drawable = new BitmapDrawable(getResources(),(Bitmap)obj);
								setBackgroundDrawable(drawable);
							}
						}
					});
		}

		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mBack = (Button) findViewById(R.id.btn_back);

		mUserIcon = (PicImageView) findViewById(R.id.sina_pic);
		mUserComment = (TextView) findViewById(R.id.message_content);
		mUserName = (TextView) findViewById(R.id.message_username);
		mUserTime = (TextView) findViewById(R.id.message_time);

		mMsgList = (RefreshListView) findViewById(R.id.message_list);

		mNoReply = (RelativeLayout) findViewById(R.id.no_reply_layout);

		mEdit = (EditText) findViewById(R.id.edit_comment);
		mComment = (Button) findViewById(R.id.sina_comment);

		mLogin = (Button) findViewById(R.id.sina_login);

		mAdapter = new MsgAdapter(_context);

		// The first page is requested with start "0". Its result comes back through mHandler,
		// which is already set because field initializers run before the constructor body.
		GetMessageReplyEvent mMsgEvent = new GetMessageReplyEvent(_context,
				aid, moid, apid, cid, ct_id, start);
		mMsgEvent.setHandler(mHandler);
		ConnectionService.getInstance().addAction(mMsgEvent);

		mMsgList.setAdapter(mAdapter);
		mMsgList.setDivider(null);

		mBack.setOnClickListener(this);
		mComment.setOnClickListener(this);
		mLogin.setOnClickListener(this);

		// The reply box stays hidden, and mLogin visible, until the profile request in
		// syncWithBaidu completes.
		mEdit.setVisibility(View.GONE);
		mComment.setVisibility(View.GONE);

		baidu = new Baidu(clientId, _context);
		
		// start has already been advanced past the rows loaded so far, so a refresh asks for the
		// next page. For example, if the first page returned 10 list elements, start is "10" and
		// the refresh requests from 10.
		mMsgList.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				GetMessageReplyEvent mMsgEvent = new GetMessageReplyEvent(_context,
						aid, moid, apid, cid, ct_id, start);
				mMsgEvent.setHandler(mHandler);
				ConnectionService.getInstance().addAction(mMsgEvent);
			}
		});

		// If a stored session is still valid, sign-in runs at once instead of waiting for a tap on
		// mLogin.
		if (baidu.isSessionValid()) {

			syncWithBaidu();
		}
	}
	
	/**
	 * Needs _context to be an Activity, because of the cast. Control passes from the authorize
	 * dialog's onComplete to a POST to url, and then to the request's onComplete, which shows the
	 * reply box and sends the profile as an UpdateFBInfoEvent.
	 */
	void syncWithBaidu() {

		baidu.authorize((Activity) _context, isForceLogin, isConfirmLogin,
				new BaiduDialog.BaiduDialogListener() {

					@Override
					public void onComplete(Bundle values) {

						AsyncBaiduRunner mAsyncbaidu = new AsyncBaiduRunner(
								baidu);
						mAsyncbaidu.request(url, null, "POST",
								new AsyncBaiduRunner.RequestListener() {

									@Override
									public void onIOException(IOException e) {
									}

									@Override
									public void onComplete(String value) {

										// The widget changes are posted to UIHanlder, the Handler
										// created with this view, so they run on that handler's
										// thread rather than the request callback's.
										UIHanlder.post(new Runnable() {

											@Override
											public void run() {

												mEdit.setVisibility(View.VISIBLE);
												mComment
														.setVisibility(View.VISIBLE);

												mLogin.setVisibility(View.GONE);

											}
										});

										// The reply box is shown before parsing, so it appears
										// even when a missing key makes getString throw
										// JSONException and no UpdateFBInfoEvent is sent.
										try {

											JSONObject obj = new JSONObject(
													value);

											// Both userID and userIcon are read from the
											// "portrait" key.
											String userID = obj
													.getString("portrait");
											String userName = obj
													.getString("username");
											String userIcon = obj
													.getString("portrait");
											String usersSex = obj
													.getString("sex");

											// The icon URL is built as the base URL plus the
											// portrait value plus ".jpg". For example, a portrait
											// of "abc" gives base + "abc.jpg".
											userIcon = Utility
													.getBaiduIconUrl()
													+ userIcon + ".jpg";

											UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
													_context, Utility.getAID(),
													Utility.getWMID(), userID,
													userName, usersSex,
													"test@baidu.cn", userIcon);
											ConnectionService.getInstance()
													.addAction(fbEvent);

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onBaiduException(
											BaiduException arg0) {
									}
								});

					}

					@Override
					public void onError(BaiduDialogError e) {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onBaiduException(BaiduException e) {
					}

				});
	}

	/**
	 * The field initializer runs before the constructor body, so url is already set when init
	 * calls syncWithBaidu.
	 */
	private String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";

	@Override
	public void onClick(View view) {

		// The back button finishes the host Activity and then applies the slide-out transition,
		// which has to be called right after finish.
		if (view.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(
					R.anim.push_right_in, R.anim.push_right_out);
		} else if (view.getId() == R.id.sina_comment) {

			// When the text is empty, nothing is sent and no dialog is shown.
			if (mEdit.getText().length() > 0) {

				// The dialog can be cancelled. mHandler dismisses it when the AddMessageEvent
				// result arrives.
				progerssDialog = ProgressDialog.show(_context, "", _context
						.getResources().getString(R.string.shop2_loading), true,
						true);

				String message = mEdit.getText().toString();
				AddMessageEvent replyEvent = new AddMessageEvent(_context, aid,
						Utility.getWMID(), apid, moid, cid, message, ct_id);
				replyEvent.setHandler(mHandler);
				ConnectionService.getInstance().addAction(replyEvent);
			}

		} else if (view.getId() == R.id.sina_login) {
			syncWithBaidu();
		}
	}

	/**
	 * Rows are read straight from messageList by position, so getItem and getItemId carry no data.
	 */
	class MsgAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		private Context mContext;

		public MsgAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return messageList.size();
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
			// A null convertView, or one that is a TextView, is inflated fresh and given a new
			// holder. Any other view reuses the holder stored in its tag.
			if (convertView == null || convertView instanceof TextView) {
				convertView = mInflater.inflate(
						R.layout.view_type1_sina_reply_item, null);
				holder = new ViewHolder();

				holder.userPic = (PicImageView) convertView
						.findViewById(R.id.reply_user_icon);
				holder.userName = (TextView) convertView
						.findViewById(R.id.reply_user_name);
				holder.content = (TextView) convertView
						.findViewById(R.id.reply_user_contet);
				holder.time = (TextView) convertView
						.findViewById(R.id.reply_user_time);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MessageReplyObject mReplyData = messageList.get(position);

			try {
				// Names and answers are URL-decoded as UTF-8, so "a%20b" or "a+b" is shown as "a
				// b".
				holder.userName.setText(URLDecoder.decode(mReplyData.user_name,
						"UTF-8"));
				holder.content.setText(URLDecoder.decode(mReplyData.answer,
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			holder.time.setText(mReplyData.user_time);

			String iconV = mReplyData.user_pic.replace("http://graph.facebook.com/", "");
			String iconUrl = iconV.substring(0,iconV.indexOf("/"));
			
			// The icon is loaded from the full user_pic value.
			holder.userPic.setPic(mReplyData.user_pic);
			
			return convertView;
		}

	}

	/**
	 * Holds a row's child views so a recycled row skips the findViewById calls.
	 */
	public class ViewHolder {
		PicImageView userPic;
		TextView userName;
		TextView content;
		TextView time;
	}

	Handler UIHanlder = new Handler();

	/**
	 * Results are routed by the class name of the event that produced them. Within each branch,
	 * only messages whose what is 10001 are processed further.
	 */
	EventHandler mHandler = new EventHandler() {

		@Override
		public void dispatchMessage(Message msg) {

			if (getClassName(msg).equals(GetMessageReplyEvent.class.getName())) {
				// Whatever the result, the list may ask for a page again.
				mMsgList.onRefreshComplete();

				if (msg.what == 10001) {

					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// The parser is set not to expand entity references.
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();

						// msg.obj is cast to String and parsed from its UTF-8 bytes.
						Document document = builder
								.parse(new InputSource(
										new ByteArrayInputStream(
												((String) msg.obj)
														.getBytes("utf-8"))));

						Element root = document.getDocumentElement();
						// getElementsByTagName searches every descendant of the root. Each "list"
						// element becomes one MessageReplyObject built from its child nodes.
						NodeList nodelist = root.getElementsByTagName("list");

						for (int i = 0; i < nodelist.getLength(); i++) {

							Element el = (Element) nodelist.item(i);

							MessageReplyObject mMsgObject = new MessageReplyObject();

							mMsgObject.setMessageReplyData(el.getChildNodes());

							messageList.add(mMsgObject);
						}

						// The header uses the first answer, user_time, user_name and user_pic
						// elements in document order, searched anywhere below the root.
						String answer = ((Element) root.getElementsByTagName(
								"answer").item(0)).getFirstChild()
								.getNodeValue();

						String time = ((Element) root
								.getElementsByTagName("user_time").item(0))
								.getFirstChild().getNodeValue();

						String name = ((Element) root
								.getElementsByTagName("user_name").item(0))
								.getFirstChild().getNodeValue();

						String icon = ((Element) root
								.getElementsByTagName("user_pic").item(0))
								.getFirstChild().getNodeValue();

						mUserName.setText(name);
						mUserComment.setText(answer);
						mUserTime.setText(time);
						
						String iconV = icon.replace("http://graph.facebook.com/", "");
						String iconUrl = iconV.substring(0,iconV.indexOf("/"));
						
						mUserIcon.setPic(icon);

						// The no-reply placeholder is hidden once any row exists. Nothing in this
						// class shows it again.
						if (messageList.size() != 0) {
							mNoReply.setVisibility(View.GONE);

						}

						int mCount = nodelist.getLength();

						int mPage = 0;

						// If "page" is missing or not a number, mPage stays 0. Then mCount < 0 is
						// never true, so refreshing stays enabled.
						try {
							 mPage = Integer.valueOf(((Element) root.getElementsByTagName("page").item(0))
									.getFirstChild().getNodeValue());
						} catch (Exception e) {
						}

						// fewer items than a page means there is nothing more to load
						if (mCount < mPage) {
							// For example, with page 10, a result of 7 rows turns refreshing off,
							// while a result of 10 rows keeps it on.
							mMsgList.setRefreshable(false);
						} else {
							mMsgList.setRefreshable(true);
						}

						// start moves forward by the rows in this page. For example, "10" plus 7
						// rows gives "17".
						start = Integer.toString(Integer.valueOf(start)
								+ nodelist.getLength());

						mAdapter.notifyDataSetChanged();

					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}

				}

			} else if (getClassName(msg).equals(AddMessageEvent.class.getName())) {

				// The dialog is dismissed whatever the result of the post.
				if (progerssDialog.isShowing()) {
					progerssDialog.dismiss();
				}

				if (msg.what == 10001) {

					// After a successful post, the list is cleared and start is reset so the
					// reload fetches from the first page.
					if (!messageList.isEmpty()) {
						messageList.clear();
						mAdapter.notifyDataSetChanged();
					}
					start = "0";

					GetMessageReplyEvent mMsgEvent = new GetMessageReplyEvent(
							_context, aid, moid, apid, cid, ct_id, start);
					mMsgEvent.setHandler(mHandler);
					ConnectionService.getInstance().addAction(mMsgEvent);

					mEdit.setText("");

					// Sets the boolean "refresh" to true in the private "refresh" preferences.
					// commit writes it synchronously.
					_context.getSharedPreferences("refresh", Context.MODE_PRIVATE).edit()
							.putBoolean("refresh", true).commit();

				}

			}
		}
	};

}
