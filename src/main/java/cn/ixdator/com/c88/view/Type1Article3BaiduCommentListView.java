/*
 * Shows a full-screen list of comments for one article and lets a signed-in Baidu user post new
 * ones. Construction inflates the layout, queues a first list request from offset 0 and, if a
 * stored Baidu session is still valid, authorizes again at once. Every list or post request goes
 * to ConnectionService with mHttpHandler attached, and that handler parses XML replies into mList,
 * which ReplyAdapter renders. The start offset and the addReply flag are shared by the refresh
 * listener, the comment button and the handler: a successful post resets both so the next reply
 * replaces the list instead of extending it. The hosting Context must be an Activity, since login,
 * logout and the back button cast it.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import cn.ixdator.com.c88.connection.event.AddArticle3TopicCommentEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetArticle3CommentListEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.Article3ListTopicCommentObject;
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
 * 点击评论后弹出新窗口的实现
 */
public class Type1Article3BaiduCommentListView extends RelativeLayout implements View.OnClickListener {
    /**
     * Set after a post succeeds; the next list reply then clears mList before adding rows and sets
     * this back to false.
     */
    private boolean addReply = false;
    private FacebookLoginReplyView view_login;
    private Context _context;
    private RefreshListView mListView;
    private ReplyAdapter mReplyAdapter;
    private Button mBack, mRefresh, mComment, mLogin;
    private EditText mEdit;
    private RelativeLayout mNoReply;
    private TextView mTitle;
    private List<Article3ListTopicCommentObject> mList = new ArrayList<Article3ListTopicCommentObject>();
    private String pageCount;
    /**
     * Offset of the next page to request, held as a string because the request events take it that
     * way; each parsed list reply advances it by the number of rows received.
     */
    private String start = "0";
    /**
     * Filled in init from Utility.getBaiduAPIKey() and used to build the Baidu client.
     */
    private String clientId = "";
    private final String url="https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
    private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
    private String aid;
    private String moid;
    private String apid;
    private String cid;
    private String cl_id;
    private Baidu baidu = null;
    /**
     * Passed together with isConfirmLogin to Baidu.authorize on every login attempt.
     */
    private boolean isForceLogin = false;

    private boolean isConfirmLogin = true;
    /**
     * The identifiers are stored before init runs, because init builds the first list request from
     * them.
     */
    public Type1Article3BaiduCommentListView(Context context, AttributeSet attrs, String aid, String moid, String apid, String cid, String cl_id) {
        super(context, attrs);
        _context = context;
        this.aid = aid;
        this.moid = moid;
        this.apid = apid;
        this.cid = cid;
        this.cl_id = cl_id;
        init(_context);
    }

    /**
     * Same setup as the attribute constructor, for creating the view from code.
     */
    public Type1Article3BaiduCommentListView(Context context, String aid, String moid, String apid, String cid, String cl_id) {
        super(context);
        _context = context;
        this.aid = aid;
        this.moid = moid;
        this.apid = apid;
        this.cid = cid;
        this.cl_id = cl_id;
        init(_context);

    }

    public void updateView() {
        // Only a screen that holds a Facebook login widget has one to update.
        if (view_login != null) {
            view_login.updateView();
        }
    }

    /**
     * Builds the screen in a fixed order: background, first request, view lookup, listeners, then
     * Baidu session state. The edit box and post button start hidden and are shown only once the
     * user's profile has been fetched after login.
     */
    private void init(Context context) {
        _context = context;
        clientId= Utility.getBaiduAPIKey();

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_type1_baidu_reply_list, this, true);
        // The background image loads asynchronously and is applied only on LOAD_SUCCESS; otherwise
        // the layout's own background stays.
        if (Utility.getAPPLayoutData().inside != null) {
            ImageLoader.getPicBitmap(_context, Utility.getAPPLayoutData().inside, new LoadCallback() {

                @Override
                public void result(int status, String url, Object object) {
                    if (status == LOAD_SUCCESS) {
                        Drawable drawable = new BitmapDrawable(getResources(),
                                (Bitmap)object);
                        setBackgroundDrawable(drawable);
                    }
                }
            });
        }
 

        GetArticle3CommentListEvent mReplyEvent = new GetArticle3CommentListEvent(_context, aid, moid, apid, cid, cl_id, start);
        // mHttpHandler is a field initializer, so it is already assigned here even though init
        // runs from inside the constructor.
        mReplyEvent.setHandler(mHttpHandler);
        ConnectionService.getInstance().addAction(mReplyEvent);


        mTitle = (TextView) findViewById(R.id.module_2_title_name);
        mBack = (Button) findViewById(R.id.btn_back);
        mRefresh = (Button) findViewById(R.id.btn_refresh);
        mListView = (RefreshListView) findViewById(R.id.reply_list);
        mNoReply = (RelativeLayout) findViewById(R.id.no_reply_layout);
        mEdit = (EditText) findViewById(R.id.edit_comment);
        mComment = (Button) findViewById(R.id.sina_comment);
        mLogin = (Button) findViewById(R.id.sina_login);
        mReplyAdapter = new ReplyAdapter(context);
        mListView.setAdapter(mReplyAdapter);
        mListView.setDivider(null);
        // Pull-to-refresh asks for the page at the current start offset, so each pull appends the
        // next page rather than reloading the first; e.g. after 10 rows have arrived, start is
        // "10".
        mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                GetArticle3CommentListEvent mMessageEvent = new GetArticle3CommentListEvent(_context, aid, moid, apid, cid, cl_id, start);
                mMessageEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(mMessageEvent);
            }
        });

        mBack.setOnClickListener(this);
        mComment.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mRefresh.setOnClickListener(this);
        mEdit.setVisibility(GONE);
        mComment.setVisibility(GONE);
        // A valid saved session triggers syncWithBaidu at once and shows the refresh button, which
        // on this screen logs out; with no session only the login button leads anywhere.
        baidu = new Baidu(clientId, _context);
        if (baidu.isSessionValid()) {
            syncWithBaidu();
            mRefresh.setVisibility(VISIBLE);
        }else{
            mRefresh.setVisibility(GONE);
        }
    }


    /**
     * Runs the Baidu authorize dialog, then fetches the user's profile; only when that profile
     * arrives does the screen switch to posting mode and send the user's details to the backend
     * through UpdateFBInfoEvent. Errors and cancellation are ignored, so the screen keeps its
     * logged-out state.
     */
    void syncWithBaidu() {
        baidu.authorize((Activity) _context, isForceLogin, isConfirmLogin,
                new BaiduDialog.BaiduDialogListener() {
                    @Override
                    public void onComplete(Bundle values) {

                        AsyncBaiduRunner asyncBaiduRunner = new AsyncBaiduRunner(
                                baidu);
                         
                        // 获取用户的信息
                        asyncBaiduRunner.request(
                                url, null,
                                "POST", new AsyncBaiduRunner.RequestListener() {
                                    @Override
                                    public void onIOException(IOException e) {
                                    }

                                    @Override
                                    public void onBaiduException(BaiduException e) {
                                    }

                                    // The request completes asynchronously, so view changes are
                                    // posted to the UI thread; they are posted before the JSON is
                                    // parsed, so posting mode turns on even if the response cannot
                                    // be read.
                                    @Override
                                    public void onComplete(final String response) {

                                        ((Activity) _context)
                                                .runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mEdit.setVisibility(VISIBLE);
                                                        mComment.setVisibility(VISIBLE);
                                                        mLogin.setVisibility(GONE);
                                                        mRefresh.setVisibility(VISIBLE);
                                                    }
                                                });

                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // The "portrait" field supplies both the user id and
                                            // the icon name.
                                            String userID = jsonObject.getString("portrait");
                                            String userName = jsonObject.getString("username");
                                            String userIcon= jsonObject.getString("portrait");
                                            String usersSex = jsonObject.getString("sex");
                                            // The icon URL is the base from Utility plus the
                                            // portrait and ".jpg"; e.g. a portrait of "abc" gives
                                            // the base followed by "abc.jpg".
                                            userIcon=Utility.getBaiduIconUrl()+userIcon+".jpg";
                                            // The event is queued without a handler, so its reply
                                            // is not observed on this screen.
                                            UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
                                                    _context,
                                                    Utility.getAID(),
                                                    Utility.getWMID(),
                                                    userID,
                                                    userName,
                                                    usersSex,
                                                    "test@baidu.cn",
                                                    userIcon);
                                            ConnectionService.getInstance()
                                                    .addAction(fbEvent);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                    }

                    @Override
                    public void onBaiduException(BaiduException e) {
                    }

                    @Override
                    public void onError(BaiduDialogError e) {
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
        // Back closes the hosting Activity with a slide-to-the-right animation.
        if (view.getId() == R.id.btn_back) {
            ((Activity) _context).finish();
            ((Activity) _context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else if(view.getId() == R.id.btn_refresh){
            // The refresh button acts as logout: it expires the server session and, only when that
            // call completes, drops the local token and returns the views to the login state; an
            // IO or Baidu error changes nothing.
            AsyncBaiduRunner  asyncBaiduRunner = new AsyncBaiduRunner(baidu);
            asyncBaiduRunner.request(logoutUrl, null, "POST", new AsyncBaiduRunner.RequestListener() {
                @Override
                public void onIOException(IOException e) {
                }

                @Override
                public void onBaiduException(BaiduException e) {
                }

                @Override
                public void onComplete(String response) {
                    baidu.clearAccessToken();
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEdit.setVisibility(GONE);
                            mComment.setVisibility(GONE);
                            mLogin.setVisibility(VISIBLE);
                            mRefresh.setVisibility(GONE);
                        }
                    });
                }
            });

        } else if (view.getId() == R.id.sina_comment) {
            // Empty text sends nothing; any non-empty text, whitespace included, is posted. The
            // box is cleared only when the post reply arrives, so the text survives a failed post.
            if (mEdit.getText().length() > 0) {
                String message = mEdit.getText().toString();
                
                AddArticle3TopicCommentEvent replyEvent = new AddArticle3TopicCommentEvent(_context,aid, Utility.getWMID(),
                        apid, moid, cid,
                        cl_id, message);
                replyEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(replyEvent);
            }
        } else if(view.getId() == R.id.sina_login){
            // Login runs the same flow that a valid stored session starts during init.
            syncWithBaidu();
        }
    }

    /**
     * Each row reads mList by position and the row count follows mList.size(), so any change to
     * mList must be followed by notifyDataSetChanged.
     */
    class ReplyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ReplyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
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
            // A recycled view that is a plain TextView carries no ViewHolder tag, so it is
            // inflated afresh just like a missing one.
            if (convertView == null || convertView instanceof TextView) {
                convertView = mInflater.inflate(R.layout.view_type1_sina_reply_item, null);
                holder = new ViewHolder();
                holder.userPic = (PicImageView) convertView.findViewById(R.id.reply_user_icon);
                holder.userName = (TextView) convertView.findViewById(R.id.reply_user_name);
                holder.content = (TextView) convertView.findViewById(R.id.reply_user_contet);
                holder.time = (TextView) convertView.findViewById(R.id.reply_user_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Article3ListTopicCommentObject mReplyData = mList.get(position);
            try {
                // Name and text arrive URL-encoded and are decoded as UTF-8; e.g. "a%20b" shows as
                // "a b". Time and icon URL are used as given.
                holder.userName.setText(URLDecoder.decode(mReplyData.user_name, "UTF-8"));
                holder.content.setText(URLDecoder.decode(mReplyData.user_memo, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.time.setText(mReplyData.user_time);
            holder.userPic.setPic(mReplyData.user_icon);
            return convertView;
        }
    }

    /**
     * Caches a row's child views in the row's tag so findViewById runs once per inflated row.
     */
    public class ViewHolder {
        TextView userName;
        TextView time;
        TextView content;
        PicImageView userPic;
    }

    /**
     * Routes replies by the class name of the event that produced them: list replies are parsed
     * into rows, and post replies trigger a reload from offset 0. A list reply with any other what
     * code goes straight to the base handling.
     */
    EventHandler mHttpHandler = new EventHandler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (getClassName(msg).equals(GetArticle3CommentListEvent.class.getName())) {
                // Whatever the result, the list may ask for a page again.
                mListView.onRefreshComplete();
                switch (msg.what) {
                    case 10001:

                        if (addReply) { // 如果是包含了新增，就去掉旧数据
                            // Old rows are dropped only once the new reply arrives, so the
                            // previous comments stay visible while the reload is in flight.
                            if (!mList.isEmpty()) {
                                mList.clear();
                            }
                            addReply = false;
                        }
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder;
                        String content_message = (String) msg.obj;
                        try {
                            builder = factory.newDocumentBuilder();
                            org.w3c.dom.Document document;

                            document = builder.parse(new InputSource(new ByteArrayInputStream(content_message.getBytes("utf-8"))));

                            Element root = document.getDocumentElement();
                            // Every "list" element under the root becomes one comment object built
                            // from its child nodes and is appended after the rows already held.
                            NodeList item_node = root.getElementsByTagName("list");

                            for (int i = 0; i < item_node.getLength(); i++) {
                                Element item_element = (Element) item_node.item(i);
                                Article3ListTopicCommentObject mMessageObject = new Article3ListTopicCommentObject();
                                mMessageObject.setArticle3ListTopicCommentData(item_element.getChildNodes());
                                mList.add(mMessageObject);
                            }
                            // 更新分页标志
                            int mCount = item_node.getLength();
                            // If the "page" element is missing or not a number, mPage stays 0, so
                            // mCount < mPage is false and the list stays refreshable.
                            int mPage = 0;
                            try {
                                mPage = Integer.valueOf(((Element) (root.getElementsByTagName("page")).item(0)).getFirstChild().getNodeValue());

                            } catch (Exception ex) {

                            }
                            // 验证是不允许再次刷新
                            if (mCount < mPage) {
                                // Worked case: page 20 with 10 rows received gives 10 < 20, so
                                // further pulls are disabled; 20 rows keep them enabled.
                                mListView.setRefreshable(false);
                            } else {
                                mListView.setRefreshable(true);
                            }
                            // Advances the offset by the rows just parsed; e.g. start "10" plus 5
                            // rows becomes "15". A parse exception skips this step and leaves
                            // start unchanged.
                            start = Integer.toString(Integer.valueOf(start) + mCount);
                        } catch (SAXException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        }

                        // Runs even when parsing failed, so the list redraws with whatever mList
                        // currently holds.
                        mReplyAdapter.notifyDataSetChanged();

                        // The empty placeholder is hidden once any row exists.
                        if (mList.size() != 0) {
                            mNoReply.setVisibility(View.GONE);
                        }
                    // The 10001 case has no break, so it falls through and the base
                    // dispatchMessage also receives the message.
                    default:
                        super.dispatchMessage(msg);
                        break;

                }
            } else if (getClassName(msg).equals(AddArticle3TopicCommentEvent.class.getName())) {
                switch (msg.what) {
                    case 10001:
                        // After a post, the box is cleared and a "refresh" flag is committed to
                        // the "refresh" shared preferences; start and addReply are then reset so
                        // the reload from offset 0 replaces the current rows. A post reply with
                        // any other what code is ignored.
                        mEdit.setText("");
                        _context.getSharedPreferences("refresh", Context.MODE_PRIVATE).edit().putBoolean("refresh",
                                true).commit();
                        addReply = true;
                        start = "0";
                        GetArticle3CommentListEvent mReplyEvent = new GetArticle3CommentListEvent(_context, aid, moid, apid, cid, cl_id, start);
                        mReplyEvent.setHandler(mHttpHandler);
                        ConnectionService.getInstance().addAction(mReplyEvent);
                        break;
                }
            }

        }
    };
}
