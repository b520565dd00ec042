/*
 * Shows a paged list of replies for the target named by aid, moid, apid and cid, and lets a user
 * signed in through Baidu post a new reply. init inflates the layout and queues a
 * ReplyContentEvent. mHttpHandler parses each XML response into mList, advances the start offset
 * and redraws ReplyAdapter, which renders mList. A successful AddReplyEvent resets start to 0 and
 * sets addReply, so the next page response replaces the list instead of extending it. The Baidu
 * session decides which controls show: syncWithBaidu signs in and reports the profile, and the
 * btn_refresh button ends the session.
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
import cn.ixdator.com.c88.connection.event.AddReplyEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.ReplyContentEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.ReplyContentObject;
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

public class Type1BaiduReplyListView extends RelativeLayout implements View.OnClickListener{

    /**
     * Renders mList. Every change to mList in mHttpHandler is followed by notifyDataSetChanged on
     * this adapter.
     */
    private ReplyAdapter mReplyAdapter;
    private TextView mTitle;
    private Button mBack, mRefresh, mComment, mLogin;
    private Context _context;
    private RefreshListView mListView;
    /**
     * Set after a reply is posted. The next ReplyContentEvent response then clears mList before
     * adding rows, and the flag is reset.
     */
    private boolean addReply = false;
    /**
     * Shared by mHttpHandler, which fills it, and ReplyAdapter, which reads it by position.
     */
    private List<ReplyContentObject> mList = new ArrayList<ReplyContentObject>();
    private RelativeLayout mNoReply;
    /**
     * Offset of the next page, kept as a decimal string. It grows by the row count of each parsed
     * response and goes back to "0" after a reply is posted.
     */
    private String start = "0";
    private EditText mEdit;
    private String aid, moid, apid, cid;
    private String pageCount;
    private String clientId = "";//应用的APIKey

    /**
     * Rebuilt in init and again in each syncWithBaidu call. The logout request and
     * clearAccessToken use whichever instance was set last.
     */
    private Baidu baidu = null;
    /**
     * Passed straight to Baidu.authorize in syncWithBaidu.
     */
    private boolean isForceLogin = false;	///< 是否强制登录
    private boolean isConfirmLogin = true;	///< 是否需要确认登录
    private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
    private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";

    /**
     * The ids are stored before init runs, because init uses them for the first reply request.
     */
    public Type1BaiduReplyListView(Context context, String _aid, String _moid, String _apid, String _cid) {
        super(context);

        _context = context;
        aid = _aid;
        moid = _moid;
        apid = _apid;
        cid = _cid;
        init(_context);
    }

    public Type1BaiduReplyListView(Context context, AttributeSet set, String _aid, String _moid, String _apid, String _cid) {
        super(context, set);

        _context = context;
        aid = _aid;
        moid = _moid;
        apid = _apid;
        cid = _cid;
        init(_context);
    }

    /**
     * Order matters here: the layout must be inflated before findViewById, and the adapter must be
     * set before a response can reach mHttpHandler. The context is cast to Activity elsewhere, so
     * it must be one.
     */
    private void init(Context context) {
        _context = context;

        clientId = Utility.getBaiduAPIKey();

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_type1_baidu_reply_list, this,
                true);

        // Uses the shared background image only when one is configured. A failed load leaves the
        // layout's own background in place.
        if (Utility.getAPPLayoutData().inside != null) {
            ImageLoader.getPicBitmap(_context, Utility.getAPPLayoutData()
                    .inside, new LoadCallback() {

                @SuppressWarnings("deprecation")
                @Override
                public void result(int status, String host, Object object) {
                    if (status == LOAD_SUCCESS) {
                        Drawable drawable = new BitmapDrawable(getResources(),
                                (Bitmap) object);
                        setBackgroundDrawable(drawable);
                    }

                }
            });
        }

        // First page request, sent with start still at "0".
        ReplyContentEvent mReplyEvent = new ReplyContentEvent(_context, aid,
                apid, moid, cid, start);
        mReplyEvent.setHandler(mHttpHandler);
        ConnectionService.getInstance().addAction(mReplyEvent);

        mTitle = ((TextView) findViewById(R.id.module_2_title_name));
        mBack = ((Button) findViewById(R.id.btn_back));
        mRefresh = ((Button) findViewById(R.id.btn_refresh));
        mListView = ((RefreshListView)findViewById(R.id.reply_list));
        mNoReply = (RelativeLayout) this.findViewById(R.id.no_reply_layout);

        mEdit = (EditText) findViewById(R.id.edit_comment);
        mComment = (Button) findViewById(R.id.sina_comment);
        mLogin = (Button) findViewById(R.id.sina_login);
        mReplyAdapter = new ReplyAdapter(context);
        mListView.setAdapter(mReplyAdapter);
        mListView.setDivider(null);

        // A pull on the list asks for the page at the current start offset. A full reload only
        // happens after a reply is posted.
        mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ReplyContentEvent mReplyEvent = new ReplyContentEvent(_context, aid,
                        apid, moid, cid, start);
                mReplyEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(mReplyEvent);
            }
        });

        mBack.setOnClickListener(this);
        mRefresh.setOnClickListener(this);
        mComment.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        // The input box and send button stay hidden until syncWithBaidu gets a profile response.
        mEdit.setVisibility(View.GONE);
        mComment.setVisibility(View.GONE);

        baidu = new Baidu(clientId, _context);
        // A stored valid session triggers syncWithBaidu right away, and btn_refresh, which acts as
        // the logout button, is shown. Otherwise only the login button is left for signing in.
        if (baidu.isSessionValid()) {
            syncWithBaidu();
            mRefresh.setVisibility(VISIBLE);
        }
        else {
            mRefresh.setVisibility(GONE);
        }
    }

    /**
     * Runs the Baidu authorize dialog. On completion it POSTs to the getInfo url. With the
     * response, it switches the controls to the signed-in state and queues an UpdateFBInfoEvent
     * built from the profile JSON. The error and cancel callbacks are empty, so a failed or
     * cancelled login changes nothing on screen.
     */
    void syncWithBaidu() {
        baidu = new Baidu(clientId, _context);//client_id填入之前申请的API key
        baidu.authorize(((Activity)_context), isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
            @Override
            public void onComplete(Bundle values) {

                AsyncBaiduRunner asyncRunner = new AsyncBaiduRunner(baidu);
                asyncRunner.request(url, null, "POST" , new AsyncBaiduRunner.RequestListener() {

                    @Override
                    public void onComplete(String response) {
                        ((Activity)_context).runOnUiThread(new Runnable() {
                            // Visibility changes go through runOnUiThread so they run on the UI
                            // thread.
                            public void run() {
                                mEdit.setVisibility(VISIBLE);
                                mComment.setVisibility(VISIBLE);
                                mLogin.setVisibility(GONE);
                                mRefresh.setVisibility(VISIBLE);
                            }
                        });
                        // The controls switch before parsing, so a response that fails to parse
                        // still shows the comment box.
                        String userID = null;
                        String userName = null;
                        String userIcon = null;
                        String usersSex = null;
                        // getString throws JSONException when a key is absent. Then no
                        // UpdateFBInfoEvent is queued at all.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            userID = jsonObject.getString("portrait");
                            userName = jsonObject.getString("username");
                            userIcon = jsonObject.getString("portrait");
                            usersSex = jsonObject.getString("sex");

                            // The portrait value becomes a file name under the base icon URL. For
                            // example, "abc" gives getBaiduIconUrl() + "abc.jpg".
                            userIcon = Utility.getBaiduIconUrl() + userIcon + ".jpg";

                            UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
                                    _context,
                                    Utility.getAID(),
                                    Utility.getWMID(),
                                    userID,
                                    userName,
                                    usersSex,
                                    "test@baidu.cn",
                                    userIcon);

                            ConnectionService.getInstance().addAction(fbEvent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onBaiduException(BaiduException arg0) {
                    }

                    @Override
                    public void onIOException(IOException arg0) {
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

        });
    }

    /**
     * Handles ReplyContentEvent and AddReplyEvent results. Other event types fall through with no
     * action. The message only counts as a success when msg.what is 10001.
     */
    EventHandler mHttpHandler = new EventHandler() {

        @SuppressWarnings("deprecation")
        @Override
        public void dispatchMessage(Message msg) {
            if (getClassName(msg).equals(ReplyContentEvent.class.getName())) {
                // Whatever the result, the list may ask for a page again.
                mListView.onRefreshComplete();
                // Anything other than 10001 leaves mList, start and the adapter untouched.
                if (msg.what == 10001) {

                    // After a post, the old rows are dropped here so the page from offset 0 does
                    // not repeat them.
                    if(addReply) {
                        if (!mList.isEmpty()) {
                            mList.clear();
                        }
                        addReply = false;
                    }

                    DocumentBuilderFactory factory = DocumentBuilderFactory
                            .newInstance();
                    try {
                        // Makes the parser reject any response that declares a DOCTYPE. The catch
                        // keeps parsing possible on parsers that lack the feature.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException e) {
                        // parser does not support this feature; keep its defaults
                    }
                    DocumentBuilder builder = null;
                    try {
                        builder = factory.newDocumentBuilder();
                        Document document = builder
                                .parse(new InputSource(
                                        new ByteArrayInputStream(
                                                ((String)msg.obj).getBytes("utf-8"))));

                        Element element = document.getDocumentElement();
                        // Each "list" element becomes one ReplyContentObject, appended after any
                        // rows already held.
                        NodeList nodelist = element.getElementsByTagName("list");
                        for (int i = 0; i < nodelist.getLength(); i++) {

                            Element item = (Element) nodelist.item(i);
                            ReplyContentObject node = new ReplyContentObject();
                            node.setReplyContentData(item.getChildNodes());
                            mList.add(node);
                        }

                        // This is the number of rows in this response, not a page count.
                        int pageCount = nodelist.getLength();

                        int allPageCount = 0;
                        // A missing or non-numeric "page" element is swallowed and leaves
                        // allPageCount at 0.
                        try {
                            Element pageItem = (Element)element.getElementsByTagName("page").item(0);
                            allPageCount = Integer.valueOf(pageItem.getFirstChild().getNodeValue());
                        }catch (Exception e) {

                        }

                        // Refreshing is switched off when this response held fewer rows than the
                        // "page" value. For example, 10 rows with page 20 gives false, while 20
                        // rows with page 20, or a missing page, gives true.
                        if (pageCount < allPageCount) {
                            mListView.setRefreshable(false);
                        } else {
                            mListView.setRefreshable(true);
                        }

                        // Moves the offset past the rows just added. For example, "10" plus 10
                        // rows gives "20".
                        start = Integer.toString(Integer.valueOf(start)+pageCount);

                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }

                    // Runs even after a parse error, so rows added before the failure still show.
                    mReplyAdapter.notifyDataSetChanged();
                    // The empty-state layout is hidden once there are rows. It is not touched when
                    // the list stays empty.
                    if(mList.size() != 0) {
                        mNoReply.setVisibility(View.GONE);
                    }
                }
                // The superclass handler is only called for reply-list messages.
                super.dispatchMessage(msg);
            } else if (getClassName(msg).equals(AddReplyEvent.class.getName())) {
                if (msg.what == 10001) {
                    mEdit.setText("");

                    // commit writes the flag synchronously before the reload is queued.
                    _context.getSharedPreferences("refresh", Context.MODE_PRIVATE)
                            .edit().putBoolean("refresh", true).commit();

                    // reload the reply list from the beginning
                    addReply = true;
                    // Both settings must be made before the request is queued, so the response
                    // clears mList and counts from 0.
                    start = "0";
                    ReplyContentEvent mReplyEvent = new ReplyContentEvent(_context, aid,
                            apid, moid, cid, start);
                    mReplyEvent.setHandler(mHttpHandler);
                    ConnectionService.getInstance().addAction(mReplyEvent);
                }
            }

        }
    };

    /**
     * Inner class that reads mList directly, so its count follows the outer list as mHttpHandler
     * changes it.
     */
    class ReplyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ReplyAdapter(Context context) {
            super();
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object or id. getView reads the data from mList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A recycled TextView has no ViewHolder tag, so it is replaced by a freshly inflated
            // row.
            if (convertView == null || convertView instanceof TextView) {
                convertView = mInflater.inflate(R.layout.view_type1_sina_reply_item,
                        null);

                holder = new ViewHolder();
                holder.userPic = (PicImageView)convertView.findViewById(R.id.reply_user_icon);
                holder.userName = (TextView) convertView.findViewById(R.id.reply_user_name);
                holder.content = (TextView) convertView.findViewById(R.id.reply_user_contet);
                holder.time = (TextView) convertView.findViewById(R.id.reply_user_time);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReplyContentObject mReplyData = mList.get(position);
            // The name and memo are stored URL-encoded and decoded as UTF-8. The time and icon are
            // used as stored.
            try {
                holder.userName.setText(URLDecoder.decode(mReplyData.user_name, "UTF-8"));
                holder.content.setText(URLDecoder.decode(mReplyData.user_memo, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.time.setText(mReplyData.user_time);
            // PicImageView takes the icon address and does its own loading.
            holder.userPic.setPic(mReplyData.user_icon);

            return convertView;
        }
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips findViewById.
     */
    public class ViewHolder {
        PicImageView userPic;	///< 用户图标
        TextView userName;	///< 用户名称
        TextView content;	///< 评论内容
        TextView time;	///< 评论时间
    }

    /**
     * Dispatches on the clicked view id. btn_refresh is the logout button, sina_comment sends a
     * reply and sina_login starts syncWithBaidu.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            ((Activity)_context).finish();
            ((Activity)_context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        else if(v.getId() == R.id.btn_refresh) { //baidu logout

            // Expires the session on the server first. The local token is cleared and the controls
            // reset only when that request completes, so an error leaves the user shown as signed
            // in.
            AsyncBaiduRunner asyncRunner = new AsyncBaiduRunner(baidu);
            asyncRunner.request(logoutUrl, null, "POST" , new AsyncBaiduRunner.RequestListener() {

                @Override
                public void onComplete(String response) {
                    baidu.clearAccessToken();

                    ((Activity)_context).runOnUiThread(new Runnable() {
                        public void run() {
                            mEdit.setVisibility(GONE);
                            mComment.setVisibility(GONE);
                            mLogin.setVisibility(VISIBLE);
                            mRefresh.setVisibility(GONE);
                        }
                    });
                }

                @Override
                public void onBaiduException(BaiduException arg0) {
                }

                @Override
                public void onIOException(IOException arg0) {
                }
            });
        }
        else if(v.getId() == R.id.sina_comment) { //add reply comment
            // Only empty text is skipped. Whitespace-only text is still sent, and the box is
            // cleared when the AddReplyEvent succeeds.
            if (mEdit.getText().length() > 0) {
                String message = mEdit.getText().toString();
                AddReplyEvent replyEvent = new AddReplyEvent(_context, aid, Utility.getWMID(), apid, moid, cid, message);
                replyEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(replyEvent);
            }
        }
        else if(v.getId() == R.id.sina_login) { //baidu login
            // Builds a new Baidu instance and starts the authorize dialog again.
            syncWithBaidu();
        }
    }
}
