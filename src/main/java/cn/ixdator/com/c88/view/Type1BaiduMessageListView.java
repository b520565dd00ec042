/*
 * Shows a paged message list fetched through ConnectionService and lets the user post a comment
 * once authorized with Baidu. init inflates the layout and queues the first GetMessageListEvent at
 * offset "0". mHandler parses each XML reply into MessageObjects, appends them to messageList for
 * MsgAdapter, and advances the start offset. A successful AddMessageEvent, or a true "refresh"
 * preference seen on regaining focus, clears the list and reloads it from "0". syncWithBaidu
 * authorizes, reveals the comment controls, and sends the user's Baidu profile to the server.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import cn.ixdator.com.c88.MessageReplyActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.AddMessageEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetMessageListEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.MessageObject;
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

/**
 * Acts as its own click listener for the back, comment and login buttons, telling them apart by
 * view id.
 */
public class Type1BaiduMessageListView extends RelativeLayout implements
		View.OnClickListener {

	private TextView mTitle;
	private Button mBack;
	private RefreshListView mMsgList;
	private Button mLogin;
	private EditText mEdit;
	private Button mComment;
	private MsgAdapter mAdapter;
	/**
	 * Shared by mHandler, which appends each parsed page, and MsgAdapter, which reads rows from it
	 * by position; it is cleared before every reload from offset 0.
	 */
	private List<MessageObject> messageList = new ArrayList<MessageObject>();
	private Context _context;
	private ProgressDialog progerssDialog;
	/**
	 * Filled from the first cid element of each successful list reply and sent with every
	 * AddMessageEvent; it is null until a list reply has been parsed.
	 */
	private String cid;
	private String aid;
	private String moid;
	private String apid;

	private String clientId ="";
	private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	private Baidu baidu = null;
	private boolean isForceLogin = false; // Set TRUE to use another baidu
	// account, even if there is any
	// available
	private boolean isConfirmLogin = true; // Set TRUE if you want a confirm
	// dialog

	Handler UIHanlder = new Handler();

	/**
	 * aid, moid and apid are assigned before init runs, because init queues the first list request
	 * with them.
	 */
	public Type1BaiduMessageListView(Context context, AttributeSet attrs,
			String aid, String moid, String apid) {
		super(context, attrs);
		_context = context;
		this.aid = aid;
		this.moid = moid;
		this.apid = apid;
		init(_context);
	}

	public Type1BaiduMessageListView(Context context, String aid,
			String moid, String apid) {
		super(context);
		_context = context;
		this.aid = aid;
		this.moid = moid;
		this.apid = apid;
		init(_context);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * The layout must be inflated before the findViewById calls. The first list request is queued
	 * right away, and its reply reaches the adapter later through mHandler. The edit box and
	 * comment button stay hidden until syncWithBaidu reveals them.
	 */
	private void init(Context context) {
		_context = context;
		clientId = Utility.getBaiduAPIKey();
		progerssDialog = new ProgressDialog(_context);
		LayoutInflater factory = LayoutInflater.from(getContext());
		factory.inflate(R.layout.view_type1_baidu_message_list, this, true);

		// Loads the background image asynchronously, and only when the layout data has an inside
		// picture; it is applied only on LOAD_SUCCESS.
		if (Utility.getAPPLayoutData().inside != null) {
			ImageLoader.getPicBitmap(_context,
					Utility.getAPPLayoutData().inside, new LoadCallback() {

						@Override
						public void result(int statusCode, String picPath,
								Object object) {
							if (statusCode == LoadCallback.LOAD_SUCCESS) {
								Drawable drawable = new BitmapDrawable(
										getResources(), (Bitmap) object);
								setBackgroundDrawable(drawable);
							}
						}
					});
		}
		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mBack = (Button) findViewById(R.id.btn_back);
		mMsgList = (RefreshListView) findViewById(R.id.message_list);
		mLogin = (Button) findViewById(R.id.sina_login);
		mEdit = (EditText) findViewById(R.id.edit_comment);
		mComment = (Button) findViewById(R.id.sina_comment);
		mAdapter = new MsgAdapter(_context);

		// The first page uses a literal "0", which matches the initial value of start.
		GetMessageListEvent mMsgEvent = new GetMessageListEvent(_context, aid,
				moid, apid, "0");
		mMsgEvent.setHandler(mHandler);
		ConnectionService.getInstance().addAction(mMsgEvent);

		mMsgList.setAdapter(mAdapter);
		mBack.setOnClickListener(this);
		mComment.setOnClickListener(this);
		mLogin.setOnClickListener(this);

		mEdit.setVisibility(View.GONE);
		mComment.setVisibility(View.GONE);
		baidu = new Baidu(clientId, _context);
		// Pull-to-refresh asks for the next page from the current start, which mHandler advances
		// after each page it parses.
		mMsgList.setonRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {

				GetMessageListEvent mMsgEvent = new GetMessageListEvent(
						_context, aid, moid, apid, start);
				mMsgEvent.setHandler(mHandler);
				ConnectionService.getInstance().addAction(mMsgEvent);

			}
		});
		// With a session already valid, authorization and user-info sync run at once, so the login
		// button is hidden without a tap.
		if (baidu.isSessionValid()) {
			syncWithBaidu();
		}
	}

	/**
	 * Repeats the session check from init, so callers can re-sync after the authorization state
	 * changes.
	 */
	public void resetBaidu() {
		if (baidu.isSessionValid()) {
			syncWithBaidu();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {

			// A true "refresh" flag in the "refresh" preferences file makes the list reload from
			// offset 0 the next time this view regains focus.
			SharedPreferences sp = _context.getSharedPreferences(
					"refresh", Context.MODE_PRIVATE);
			boolean refresh=sp.getBoolean("refresh", false);
			if(refresh){
		
				start = "0";
				if (!messageList.isEmpty()) {
					messageList.clear();
					mAdapter.notifyDataSetChanged();
				}

				GetMessageListEvent mMsgEvent = new GetMessageListEvent(
						_context, aid, moid, apid, start);
				mMsgEvent.setHandler(mHandler);
				ConnectionService.getInstance().addAction(mMsgEvent);
					// Clears the whole preferences file, so each set flag causes only one reload.
					_context.getSharedPreferences("refresh", Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
	}

	/**
	 * A single handler serves both list and add events and routes each message by the class name
	 * of the event that produced it.
	 */
	EventHandler mHandler = new EventHandler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(GetMessageListEvent.class.getName())) {
				// Whatever the result, the list may ask for a page again.
				mMsgList.onRefreshComplete();

				// 10001 is treated as success; any other code only ends the refresh indicator.
				if (msg.what == 10001) {

					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						// Rejects DOCTYPE declarations where the parser supports this feature; if
						// it is unsupported, the exception is ignored and parsing continues
						// without it.
						factory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						// feature not supported by this parser
					}
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						// msg.obj is expected to hold the reply XML as a String, which is
						// re-encoded as UTF-8 bytes for the parser.
						Document doc = builder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj)
										.getBytes("utf-8"))));

						// get root element
						Element root = doc.getDocumentElement();
						// Each list element becomes one row, appended after the rows already
						// loaded.
						NodeList nodelist_cts = root.getElementsByTagName("list");

						for (int i = 0; i < nodelist_cts.getLength(); i++) {
							Element list = (Element) nodelist_cts.item(i);
							MessageObject mMsgObject = new MessageObject();
							mMsgObject.setMessageData(list.getChildNodes());
							// Rows alternate left/right by index within the page, and the index
							// restarts at every page. For example, a 3-row page gives left, right,
							// left, and the next page starts again with left.
							if (i % 2 == 0) {
								mMsgObject.type = 0;
							} else {
								mMsgObject.type = 1;
							}
							messageList.add(mMsgObject);
						}

						mAdapter.notifyDataSetChanged();

						// The first cid element's text becomes the id used when posting a comment.
						Element cid = (Element) root.getElementsByTagName("cid")
								.item(0);
						Type1BaiduMessageListView.this.cid = cid.getFirstChild()
								.getNodeValue();

						int mCount = nodelist_cts.getLength();
						int mPage = 0;
						// If the page element is missing or not numeric, the exception is
						// swallowed and mPage stays 0.
						try {
							Element page = (Element) root.getElementsByTagName(
									"page").item(0);
							mPage = Integer.valueOf(page.getFirstChild()
									.getNodeValue());
						} catch (Exception e) {
						}

						// Fewer rows than the page size marks the last page. For example, a page
						// size of 10 with 7 rows disables refresh, while 10 of 10 keeps it on;
						// with mPage 0, refresh always stays on.
						if (mCount < mPage) {
							mMsgList.setRefreshable(false);
						} else {
							mMsgList.setRefreshable(true);
						}
						// The offset grows by the number of rows parsed, so "0" plus 10 rows gives
						// "10" for the next request.
						start = Integer.toString(Integer.valueOf(start) + mCount);

					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}

				}

			} else if (getClassName(msg).equals(AddMessageEvent.class.getName())) {
				// The dialog shown in onClick is dismissed whatever result code comes back.
				if(progerssDialog.isShowing()){
					progerssDialog.dismiss();
				}
				// After a successful post, the list is reloaded from 0 so the new message appears,
				// and the input is emptied.
				if (msg.what == 10001) {
					start = "0";
					if (!messageList.isEmpty()) {
						messageList.clear();
						mAdapter.notifyDataSetChanged();
					}
					GetMessageListEvent mMsgEvent = new GetMessageListEvent(
							_context, aid, moid, apid, "0");
					mMsgEvent.setHandler(mHandler);
					ConnectionService.getInstance().addAction(mMsgEvent);
					mEdit.setText("");
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Assumes the context is an Activity; back finishes it with a slide-right animation.
		if (v.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(
					R.anim.push_right_in, R.anim.push_right_out);
		} else if (v.getId() == R.id.sina_comment) {
			// Empty input sends nothing and shows no dialog.
			if (mEdit.getText().length() > 0) {
				String message = mEdit.getText().toString();
				progerssDialog = ProgressDialog.show(_context, "", _context
						.getResources().getString(R.string.shop2_loading),
						true, true);
				// The reply carries the cid from the latest list reply together with the current
				// wm id from Utility.
				AddMessageEvent replyEvent = new AddMessageEvent(_context, aid,
						Utility.getWMID(), apid, moid, cid, message, null);
				replyEvent.setHandler(mHandler);
				ConnectionService.getInstance().addAction(replyEvent);

			}
		} else if (v.getId() == R.id.sina_login) {
			syncWithBaidu();
		}
	}

	/**
	 * Holds one row's child views; it is attached as the row tag but never read back, since rows
	 * are not reused.
	 */
	class ViewHolder {
		PicImageView img;
		TextView content;
		TextView name;
		TextView time;
		TextView reply;
		RelativeLayout layout;
	}

	/**
	 * Reads messageList directly, and chooses one of two row layouts from each MessageObject's
	 * type.
	 */
	class MsgAdapter extends BaseAdapter {
		private static final int TYPE_LEFT = 0;
		private static final int TYPE_RIGHT = 1;

		private Context mContext;
		private LayoutInflater mInflater;

		public MsgAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		/**
		 * Rows are read from messageList by position in getView, not through getItem or getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			final int pos=position;
			
			int type = messageList.get(position).type;

			ViewHolder holder;
			// a new row is inflated every time, since left and right rows use different layouts
			switch (type) {
			case TYPE_LEFT:
				convertView = mInflater.inflate(
						R.layout.view_type1_sina_message_list_left_item,
						null);
				break;
			case TYPE_RIGHT:
				convertView = mInflater.inflate(
						R.layout.view_type1_sina_message_list_right_item,
						null);
				break;
			}

			holder = new ViewHolder();
			holder.img = (PicImageView) convertView
					.findViewById(R.id.facebook_pic);
			holder.name = (TextView) convertView
					.findViewById(R.id.message_username);
			holder.content = (TextView) convertView
					.findViewById(R.id.message_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.message_time);
			holder.reply = (TextView) convertView
					.findViewById(R.id.reply_count);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.message_content_layout);

			convertView.setTag(holder);

			try {
				// answer and user_name are stored URL-encoded and decoded as UTF-8, so "a+b"
				// displays as "a b".
				holder.content.setText(URLDecoder.decode(
						messageList.get(pos).answer, "UTF-8"));
				holder.name.setText(URLDecoder.decode(
						messageList.get(pos).user_name, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			holder.time.setText(messageList.get(pos).user_time);
			// ct_count must parse as an integer; a count of zero shows "+" instead of a number.
			if (Integer.valueOf(messageList.get(pos).ct_count) == 0) {
				holder.reply.setText("+");
			} else {
				holder.reply.setText(messageList.get(pos).ct_count);
			}
			holder.img.setPic(messageList.get(pos).user_pic);
			// Tapping a message body opens MessageReplyActivity with that row's ids and this
			// screen's title; aid comes from Utility, not from this view's own aid field.
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent mIntent1 = new Intent(_context,
							MessageReplyActivity.class);
					mIntent1.putExtra("aid", Utility.getAID());
					mIntent1.putExtra("moid", messageList.get(pos).moid);
					mIntent1.putExtra("apid", messageList.get(pos).apid);
					mIntent1.putExtra("cid", messageList.get(pos).cid);
					mIntent1.putExtra("ct_id", messageList.get(pos).ct_id);
					mIntent1.putExtra("title", mTitle.getText());
					_context.startActivity(mIntent1);
					((Activity) _context).overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});

			return convertView;
		}

	}

	/**
	 * The offset string for the next page request; it is reset to "0" before every full reload.
	 */
	private String start = "0";

	/*
	 * Authorizes with Baidu, then fetches the user's info, shows the comment
	 * controls and sends the user's profile to the server.
	 */
	void syncWithBaidu() {
		// Uses the saved account when one exists (isForceLogin false) and shows a confirm dialog
		// (isConfirmLogin true). The exception, cancel and error callbacks do nothing, so the
		// comment controls stay hidden in those cases.
		baidu.authorize((Activity) _context, isForceLogin, isConfirmLogin,
				new BaiduDialog.BaiduDialogListener() {

					@Override
					public void onBaiduException(BaiduException e) {

					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(Bundle values) {
					
						AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
						// Once authorized, POSTs to users/getInfo with no extra parameters to read
						// the user's profile.
						runner.request(url, null, "POST",
								new AsyncBaiduRunner.RequestListener() {

									@Override
									public void onIOException(IOException e) {

									}

									@Override
									public void onComplete(String response) {
										// View changes are posted through UIHanlder, the Handler
										// created with this view, rather than made directly inside
										// the runner's callback. They are queued before the JSON
										// is parsed, so a parse failure still leaves the comment
										// box shown.
										UIHanlder.post(new Runnable() {

											@Override
											public void run() {
												mEdit.setVisibility(View.VISIBLE);
												mComment
														.setVisibility(View.VISIBLE);
												mLogin
														.setVisibility(View.GONE);

											}
										});
										try {
											JSONObject obj = new JSONObject(
													response);
											// The portrait value serves both as the user id and as
											// the icon name, giving Baidu icon base + portrait +
											// ".jpg".
											String userID = obj
													.getString("portrait");
											String userName = obj
													.getString("username");
											String userIcon = obj
													.getString("portrait");
											String usersSex = obj
													.getString("sex");
											userIcon =Utility.getBaiduIconUrl()+userIcon+".jpg";
											// The profile update is queued without a handler, so
											// its result is not observed here.
											UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
													_context, Utility.getAID(),
													Utility.getWMID(), userID,
													userName,usersSex,
													"test@baidu.cn", userIcon);
											ConnectionService.getInstance()
													.addAction(fbEvent);

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onBaiduException(
											BaiduException e) {

									}
								});

					}

					@Override
					public void onError(BaiduDialogError e) {

					}
				});

	}

}
