/*
 * Shows one of three per-user lists for a shop (orders, favourite goods or asked questions),
 * picked by the "type" intent extra, and identifies the user through a Baidu login or a Facebook
 * session depending on Utility.isTaiwan() and Utility.getLoginSwitch(). Every list load is an
 * event queued on ConnectionService with mHttpHandler as its handler. The handler parses the XML
 * reply, fills the shared list the matching adapter reads, and advances start_count, the paging
 * offset the next pull-to-refresh sends. Login, logout, onRestart and updateView reset start_count
 * to "0" and requery, so the next reply replaces the list instead of appending. Row clicks open
 * detail screens and set mBackFromDetail so that one return does not reload.
 */
package cn.ixdator.com.c88;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchGetMyQuestionEvent;
import cn.ixdator.com.c88.connection.event.BranchGoodsDelFavorEvent;
import cn.ixdator.com.c88.connection.event.BreanchInquireOrderEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetMyFavorGoodsEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BranchOrderInfoObject;
import cn.ixdator.com.c88.object.BranchQuestionObject;
import cn.ixdator.com.c88.object.MyFavorGoodsObject;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements OnClickListener for the back button and the Baidu login/logout button; list rows
 * install their own listeners in the adapters. updateView overrides the parent's hook and always
 * ends by calling super.updateView().
 */
public class BranchGoodsMoreAcivity extends AppMakerFacebookActivity implements OnClickListener {

    /**
     * Values of the "type" intent extra, stored in mViewType; every switch in this class branches
     * on them. MORE_INFO is the default when the extra is absent and hides all three lists and the
     * blank layout.
     */
    public final static int MORE_INFO = 0;
    public final static int MORE_ORDER = 1;
    public final static int MORE_FAVOR = 2;
    public final static int MORE_QA = 3;

    private RelativeLayout mBack;
    private RefreshListView mFavorList;
    private RefreshListView mOrderList;
    private RefreshListView mQAList;
    private TextView mTitle;
    private MyFavorAdapter mMyFavorAdapter;
    private OrderAdapter mOrderAdapter;
    private QuestionAdapter mQAAdapter;
    private FacebookShopLoginView mLogin;
    /**
     * Intent values passed on to the request events and forwarded to the detail screens; the
     * favourite and question requests also send cid and cps_id.
     */
    private String apid;
    private String moid;
    private String cid;
    private String cps_id;
    /**
     * Paging offset kept as a decimal string; each reply adds its count to it, and "0" tells the
     * handler to clear the list before adding rows.
     */
    private String start_count = "0";
    /**
     * User id sent with every list and delete request: the Facebook user id or the Baidu "userid",
     * and empty until one of the login paths sets it.
     */
    private String fb_id = "";
    private Context mContext;
    /**
     * Holds one of the MORE_* constants and decides which request each login path queues and which
     * list clearData empties.
     */
    private int mViewType = 0;
    /**
     * Rows of the three lists, filled by mHttpHandler and read by position in the adapters'
     * getView.
     */
    private List<MyFavorGoodsObject> mFavorGoods = new ArrayList<MyFavorGoodsObject>();
    private List<BranchOrderInfoObject> mOrders = new ArrayList<BranchOrderInfoObject>();
    private List<BranchQuestionObject> mQuestions = new ArrayList<BranchQuestionObject>();
    /**
     * sg_id of the favourite whose delete was confirmed, kept so the delete reply can find and
     * remove that row.
     */
    private String mDelId;
    private RelativeLayout mOrderLayot;
    private RelativeLayout mFavorLayot;
    private RelativeLayout mQALayot;
    /**
     * Shown in place of a list when it has no rows or no one is logged in; mBlankMsg holds the
     * matching message.
     */
    private RelativeLayout mBlankLayot;
    private TextView mBlankMsg;
    /**
     * Created in onCreate as an unshown dialog so the isShowing() checks in the callbacks and in
     * mHttpHandler have an object even when no load was started; ProgressDialog.show replaces it
     * when a load begins.
     */
    private ProgressDialog payDialog;

    private TextView mSinaLogin;
    /**
     * Baidu API key, filled in onCreate only when the login switch is on outside Taiwan; every
     * Baidu object here is built from it.
     */
    private String clientId = "";
    private Baidu baidu = null;

    /**
     * Passed unchanged to baidu.authorize in syncWithBaidu.
     */
    private boolean isForceLogin = false;
    private boolean isConfirmLogin = true;
    /**
     * Baidu endpoints: user info, POSTed after authorisation, and session expiry, POSTed on
     * logout.
     */
    private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
    private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
    // set when a detail screen is opened, so updateView skips reloading on return
    private boolean mBackFromDetail = false;

    @Override
    protected void onRestart() {
        // Redraws the favourite rows from mFavorGoods as they are; this does not refetch them.
        if (this.mViewType == MORE_FAVOR) {
            mMyFavorAdapter.notifyDataSetChanged();
        }
        // Outside Taiwan a still-valid Baidu session is resynced, which fetches the user again and
        // requeries the current list from offset "0".
        if (!Utility.isTaiwan()) {
            baidu = new Baidu(clientId, this);
            if (baidu.isSessionValid()) {

                syncWithBaidu();
            }

        }
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent, wires the three lists to their adapters and refresh listeners, shows
        // the layout for the chosen type, and sets up the login control; a load starts here only
        // when a Baidu session is already valid.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_goods_more_detail);

        mContext = this;
        this.moid = this.getIntent().getStringExtra("moid");
        this.apid = this.getIntent().getStringExtra("apid");
        this.cid = this.getIntent().getStringExtra("cid");
        this.cps_id = this.getIntent().getStringExtra("cps_id");

        mTitle = (TextView)this.findViewById(R.id.shop_title);
        mFavorList = (RefreshListView) this.findViewById(R.id.branch_forvar_list);
        mOrderList = (RefreshListView) this.findViewById(R.id.branch_order_list);
        mQAList = (RefreshListView) this.findViewById(R.id.branch_qa_list);
        mBack = (RelativeLayout)this.findViewById(R.id.btn_back);
        mSinaLogin = (TextView)this.findViewById(R.id.btn_sina_login);
        mOrderLayot = (RelativeLayout)this.findViewById(R.id.order_layout);
        mFavorLayot = (RelativeLayout)this.findViewById(R.id.favor_layout);
        mQALayot = (RelativeLayout)this.findViewById(R.id.qa_layout);
        mBlankLayot = (RelativeLayout)this.findViewById(R.id.blank_layout);
        mBlankMsg = (TextView)this.findViewById(R.id.blank_msg);
        mLogin = (FacebookShopLoginView)this.findViewById(R.id.btn_login);

        mBack.setOnClickListener(this);

        // The screen title comes from the "title" intent extra.
        mTitle.setText(this.getIntent().getStringExtra("title"));

        mMyFavorAdapter = new MyFavorAdapter(this);
        mQAAdapter = new QuestionAdapter(this);
        mOrderAdapter = new OrderAdapter(this);

        mFavorList.setAdapter(mMyFavorAdapter);
        mQAList.setAdapter(mQAAdapter);
        mOrderList.setAdapter(mOrderAdapter);

        // Must exist before any callback or reply that calls payDialog.isShowing().
        payDialog = new ProgressDialog(mContext);

        // Pull-to-refresh sends the current start_count, so after a first page of, for example, 10
        // rows the next refresh asks for offset "10"; the reply then appends instead of replacing.
        mOrderList.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            public void onRefresh() {

                BreanchInquireOrderEvent inquireEvent = new BreanchInquireOrderEvent(
                        BranchGoodsMoreAcivity.this, Utility.getAID(), cid
                                , Utility.getWMID(),
                        fb_id, start_count, null, apid);
                inquireEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(inquireEvent);
            }
        });

        // Same paging scheme for favourites, keyed by cid, cps_id and fb_id.
        mFavorList.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            public void onRefresh() {

                GetMyFavorGoodsEvent mGetFavorGoodsEvent = new GetMyFavorGoodsEvent(
                        BranchGoodsMoreAcivity.this, Utility.getAID(), cid, cps_id, null,
                        start_count, fb_id);
                mGetFavorGoodsEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(mGetFavorGoodsEvent);
            }
        });

        // Same paging scheme for questions, keyed by cid, the value of Utility.getWMID() and
        // fb_id.
        mQAList.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            public void onRefresh() {

                BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(
                        BranchGoodsMoreAcivity.this, cid, Utility.getWMID(), fb_id, start_count,
                                                                                            null, null, "0");
                mQuestionEvent.setHandler(mHttpHandler);
                ConnectionService.getInstance().addAction(mQuestionEvent);
            }
        });

        // Absent "type" falls back to MORE_INFO.
        mViewType = this.getIntent().getIntExtra("type", MORE_INFO);

        switch (mViewType) {

            case MORE_INFO:
                mOrderLayot.setVisibility(View.GONE);
                mFavorLayot.setVisibility(View.GONE);
                mQALayot.setVisibility(View.GONE);
                mBlankLayot.setVisibility(View.GONE);
                break;
            case MORE_ORDER:
                // Each list type shows its own layout and loads its "no rows" text into mBlankMsg
                // for when a reply comes back empty; the blank layout's visibility is left as the
                // layout file sets it.
                mOrderLayot.setVisibility(View.VISIBLE);
                mFavorLayot.setVisibility(View.GONE);
                mQALayot.setVisibility(View.GONE);
                mBlankMsg.setText(this.getResources().getString(R.string.no_order));
                break;
            case MORE_FAVOR:
                mOrderLayot.setVisibility(View.GONE);
                mFavorLayot.setVisibility(View.VISIBLE);
                mQALayot.setVisibility(View.GONE);
                mBlankMsg.setText(this.getResources().getString(R.string.shop2_moreno_favor));
                break;
            case MORE_QA:
                mOrderLayot.setVisibility(View.GONE);
                mFavorLayot.setVisibility(View.GONE);
                mQALayot.setVisibility(View.VISIBLE);
                mBlankMsg.setText(this.getResources().getString(R.string.shop2_moreno_qa));
                break;
            default:
                break;
        }

        mSinaLogin.setOnClickListener(this);

        // With the login switch off nothing is set up here; Taiwan then loads through updateView
        // without a login.
        if (Utility.getLoginSwitch()){

            // Outside Taiwan the Baidu login button replaces the Facebook login view.
            if (!Utility.isTaiwan()) {
                mSinaLogin.setVisibility(View.VISIBLE);
                mLogin.setVisibility(View.GONE);
                clientId = Utility.getBaiduAPIKey();
                baidu = new Baidu(clientId, this);
                // A saved valid session loads at once behind a cancelable progress dialog, and the
                // button switches to its logout text.
                if (baidu.isSessionValid()) {
                    payDialog = ProgressDialog.show(mContext, "", mContext
                            .getResources().getString(R.string.shop2_loading), true, true);
                    syncWithBaidu();

                    mSinaLogin.setText(getString(R.string.shop2_more_logout));
                }
                else {
                    // Without a session the blank area asks the user to log in, and no request is
                    // queued.
                    mBlankMsg.setText(this.getResources().getString(R.string.shop2_more_login_msg));
                }
            } 
            else {
                mSinaLogin.setVisibility(View.GONE);
                mLogin.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Authorises with Baidu, POSTs the user-info request, and on success makes the Baidu "userid"
     * the fb_id, resets the offset, sends the user's profile and queues the request for the
     * current list type. The callbacks run off the UI thread, which is why the button text and
     * most dialog changes go through runOnUiThread. Every failure path closes payDialog; most also
     * show the login prompt.
     */
    void syncWithBaidu() {

        // A new Baidu object is built on each call from clientId, so an empty clientId here means
        // onCreate skipped the Baidu setup.
        baidu = new Baidu(clientId, mContext);
        baidu.authorize((Activity)mContext, isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
            public void onComplete(Bundle values) {
                AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
                runner.request(url, null, "POST", new AsyncBaiduRunner.RequestListener() {
                    public void onComplete(String response) {
                        try {
                            // All four keys are read with getString, so a reply missing any of
                            // them throws JSONException and nothing after it runs: no fb_id, no
                            // list request, and the dialog is dismissed in the catch.
                            JSONObject obj = new JSONObject(response);
                            String userID = obj.getString("userid");
                            String userName = obj.getString("username");
                            String portrait = obj.getString("portrait");
                            String usersSex = obj.getString("sex");
                            // The icon URL joins the configured prefix, the portrait value and
                            // ".jpg"; a portrait of "p1" yields prefix + "p1.jpg".
                            String userIcon = Utility.getBaiduIconUrl() + portrait + ".jpg";

                            // fb_id is set before the list request so the favourite and question
                            // events below, which read the field, carry the new user; the order
                            // event is passed userID directly.
                            fb_id = userID;
                            // A fresh login starts at offset "0" so the reply replaces any rows of
                            // an earlier user.
                            BranchGoodsMoreAcivity.this.start_count = "0";

                            // No handler is set on this event, so its reply does not reach the
                            // branches of mHttpHandler.
                            UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
                                    BranchGoodsMoreAcivity.this, Utility.getAID(),
                                                                        Utility.getWMID(), userID,
                                                                        userName, usersSex, null,
                                                                        userIcon);
                            ConnectionService.getInstance().addAction(fbEvent);

                            // Only the list shown on this screen is requested; MORE_INFO queues
                            // nothing.
                            switch (mViewType) {

                                case MORE_ORDER:
                                    BreanchInquireOrderEvent inquireEvent = new BreanchInquireOrderEvent(
                                            BranchGoodsMoreAcivity.this, Utility.getAID(), cid
                                                                                                    , Utility.getWMID(),
                                            userID, start_count, null, apid);
                                    inquireEvent.setHandler(mHttpHandler);
                                    ConnectionService.getInstance().addAction(inquireEvent);
                                    break;

                                case MORE_FAVOR:
                                    GetMyFavorGoodsEvent mGetFavorGoodsEvent = new GetMyFavorGoodsEvent(
                                            BranchGoodsMoreAcivity.this, Utility.getAID(), cid,
                                                                                      cps_id, null,
                                            start_count, fb_id);
                                    mGetFavorGoodsEvent.setHandler(mHttpHandler);
                                    ConnectionService.getInstance().addAction(mGetFavorGoodsEvent);
                                    break;

                                case MORE_QA:
                                    BranchGetMyQuestionEvent mQuestionEvent = new BranchGetMyQuestionEvent(
                                            BranchGoodsMoreAcivity.this, cid, Utility.getWMID(),
                                            fb_id, start_count, null, null, "0");
                                    mQuestionEvent.setHandler(mHttpHandler);
                                    ConnectionService.getInstance().addAction(mQuestionEvent);
                                    break;
                                default:
                                    break;
                            }

                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                // Runs on the UI thread because this listener is called from the
                                // request thread.
                                public void run() {
                                    mSinaLogin.setText(getString(R.string.shop2_more_logout));
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payDialog.dismiss();
                        }
                    }

                    @Override
                    public void onIOException(IOException e) {
                        // Dialog.dismiss() may be called from this request thread
                        payDialog.dismiss();
                    }

                    // A Baidu error on the user-info call closes the dialog and shows the login
                    // prompt, both on the UI thread.
                    @Override
                    public void onBaiduException(BaiduException e) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                if (payDialog.isShowing()) {
                                    payDialog.dismiss();
                                }
                                mBlankMsg.setText(BranchGoodsMoreAcivity.this.getResources().getString(R.string.shop2_more_login_msg));
                            }
                        });
                    }
                });
            }

            // Authorisation failure, dialog error and cancel all close the dialog and show the
            // login prompt; fb_id and the lists keep their previous values.
            @Override
            public void onBaiduException(BaiduException e) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                    }
                });
                mBlankMsg.setText(BranchGoodsMoreAcivity.this.getResources().getString(R.string.shop2_more_login_msg));
            }


            @Override
            public void onError(BaiduDialogError e) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                    }
                });
                mBlankMsg.setText(BranchGoodsMoreAcivity.this.getResources().getString(R.string.shop2_more_login_msg));
            }

            @Override
            public void onCancel() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (payDialog.isShowing()) {
                            payDialog.dismiss();
                        }
                    }
                });
                mBlankMsg.setText(BranchGoodsMoreAcivity.this.getResources().getString(R.string.shop2_more_login_msg));

            }
        });
    }
    /**
     * Returns the screen to its logged-out state: offset "0", the blank layout with the login
     * prompt, and the current type's rows removed and its layout hidden. Called after a Baidu
     * logout and when no Facebook session is open.
     */
    public void clearData() {

        this.start_count = "0";
        mBlankLayot.setVisibility(View.VISIBLE);
        mBlankMsg.setText(this.getResources().getString(R.string.shop2_more_login_msg));

        switch (mViewType) {

            case MORE_INFO:
                // MORE_INFO has no list, so only the blank layout and its message change.
                break;
            case MORE_ORDER:
                // notifyDataSetChanged after clearing keeps the adapter's count in step with the
                // now-empty list.
                mOrders.clear();
                mOrderAdapter.notifyDataSetChanged();
                mOrderLayot.setVisibility(View.GONE);
                break;
            case MORE_FAVOR:
                mFavorGoods.clear();
                mMyFavorAdapter.notifyDataSetChanged();
                mFavorLayot.setVisibility(View.GONE);
                break;
            case MORE_QA:
                mQuestions.clear();
                mQAAdapter.notifyDataSetChanged();
                mQALayot.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    @Override
    protected void updateView() {
        if (!mBackFromDetail) {
            if (Utility.isTaiwan() && Utility.getLoginSwitch()) {
                mLogin.updateView();
                // Reset before the request so its reply replaces the rows instead of appending to
                // them.
                start_count = "0";
                YoliBLog.e("FACEBOOK UPDATE VIEW");
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    Request request = Request.newMeRequest(session,
                            new Request.GraphUserCallback() {

                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    // A reply for a session that is no longer the active one is
                                    // ignored, so a user switch during the request cannot set
                                    // fb_id to the old user.
                                    if (session == Session.getActiveSession()) {
                                        // A null user, such as when the request failed, leaves
                                        // fb_id and the list unchanged.
                                        if (user != null) {

                                            fb_id = user.getId();
                                            BreanchInquireOrderEvent inquireEvent = null;
                                            GetMyFavorGoodsEvent mGetFavorGoodsEvent = null;
                                            BranchGetMyQuestionEvent mQuestionEvent = null;

                                            switch (mViewType) {

                                                case MORE_ORDER:
                                                    inquireEvent = new BreanchInquireOrderEvent(
                                                            BranchGoodsMoreAcivity.this,
                                                            Utility.getAID(), cid,
                                                            Utility.getWMID(), user.getId(),
                                                            start_count, null, apid);
                                                    inquireEvent.setHandler(mHttpHandler);
                                                    ConnectionService.getInstance().addAction(
                                                                                inquireEvent);
                                                    break;

                                                case MORE_FAVOR:

                                                    mGetFavorGoodsEvent = new GetMyFavorGoodsEvent(
                                                                                    BranchGoodsMoreAcivity.this,
                                                                                    Utility.getAID(),
                                                                                    cid, cps_id, null,
                                                            start_count, fb_id);
                                                    mGetFavorGoodsEvent.setHandler(mHttpHandler);
                                                    ConnectionService.getInstance()
                                                            .addAction(mGetFavorGoodsEvent);
                                                    break;

                                                case MORE_QA:
                                                    mQuestionEvent = new BranchGetMyQuestionEvent(
                                                            BranchGoodsMoreAcivity.this, cid, Utility
                                                            .getWMID(), fb_id, start_count, null,
                                                            null, "0");
                                                    mQuestionEvent.setHandler(mHttpHandler);
                                                    ConnectionService.getInstance().addAction(
                                                            mQuestionEvent);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }

                            });
                    // Runs the me-request asynchronously; the callback above does the loading.
                    Request.executeBatchAsync(request);
                } 
                else {
                    clearData();
                }
            } 
            else if (Utility.isTaiwan() && !Utility.getLoginSwitch()) {
                BreanchInquireOrderEvent inquireEvent = null;
                GetMyFavorGoodsEvent mGetFavorGoodsEvent = null;
                BranchGetMyQuestionEvent mQuestionEvent = null;

                switch (mViewType) {

                    case MORE_ORDER:
                        inquireEvent = new BreanchInquireOrderEvent(
                                BranchGoodsMoreAcivity.this, Utility
                                .getAID(), cid, Utility.getWMID(), null,
                                start_count, null, apid);
                        inquireEvent.setHandler(mHttpHandler);
                        ConnectionService.getInstance()
                                .addAction(inquireEvent);
                        break;

                    case MORE_FAVOR:

                        mGetFavorGoodsEvent = new GetMyFavorGoodsEvent(
                                BranchGoodsMoreAcivity.this, Utility
                                        .getAID(), cid, cps_id, null,
                                start_count, fb_id);
                        mGetFavorGoodsEvent.setHandler(mHttpHandler);
                        ConnectionService.getInstance().addAction(
                                mGetFavorGoodsEvent);
                        break;

                    case MORE_QA:
                        mQuestionEvent = new BranchGetMyQuestionEvent(
                                BranchGoodsMoreAcivity.this, cid, Utility
                                .getWMID(), fb_id, start_count, null,
                                null, "0");
                        mQuestionEvent.setHandler(mHttpHandler);
                        ConnectionService.getInstance().addAction(
                                mQuestionEvent);
                        break;
                    default:
                        break;
                }
            }
        } 
        else {
            // The flag is consumed here, so only the first updateView after a detail screen skips
            // the reload.
            mBackFromDetail = false;
        }
        // Runs on every path, including the skipped reload.
        super.updateView();
    }

    /**
     * Row view holders, stored with setTag so getView looks child views up only when a row is
     * inflated.
     */
    class ViewHolder {
        PicImageView img1;
        TextView title;
        TextView price;
        ImageView deletel;
    }

    /**
     * Child views of one order row, filled from the matching BranchOrderInfoObject.
     */
    class ViewHolderOrder {
        TextView date;
        TextView number;
        TextView status;
        TextView total;
        ImageView arrow;
    }

    class ViewHolderSina {
        PicImageView img1;
        TextView userName;
        TextView questionTime;
        LinearLayout mAnswerLayout;
        TextView userQuestion;
        TextView answer;
        TextView answerTime;
    }

    /**
     * Child views of one question row: goods name, branch title and formatted time.
     */
    class ViewQAHolder {
        TextView goodsName;
        TextView branchName;
        TextView goodTime;
    }

    /**
     * Adapter over the activity's mFavorGoods; getItem returns null and getItemId 0, so row data
     * is always read from the list by position.
     */
    class MyFavorAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        int showType = 0;

        public MyFavorAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setShowType(int type) {
            showType = type;
        }

        @Override
        public int getCount() {
            return mFavorGoods.size();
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
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder holder = null;

            // A recycled row is reused only when it is not a plain TextView, because only inflated
            // rows carry a ViewHolder tag for the cast.
            if (convertView != null && !(convertView instanceof TextView)) {
                holder = (ViewHolder)convertView.getTag();
            } 
            else {
                convertView = mInflater.inflate(R.layout.view_myfavor_list_item, null);
                holder = new ViewHolder();

                holder.img1 = (PicImageView)convertView.findViewById(R.id.shop_item_img);
                holder.title = (TextView)convertView.findViewById(R.id.item_module_name1);
                holder.price = (TextView)convertView.findViewById(R.id.item_price);
                holder.deletel = (ImageView)convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
            }
            // Each bind rewrites all fields, so a recycled row shows nothing of the goods it
            // showed before.
            holder.img1.setPic(mFavorGoods.get(position).icon);
            holder.title.setText(mFavorGoods.get(position).sg_name);
            // The price is the money-sign string, a space and sg_price as the server sent it.
            holder.price.setText(getResources().getString(R.string.money_sign) + " "
                    + mFavorGoods.get(position).sg_price);

            // The listener is replaced on every bind, so the captured position is the row
            // currently shown.
            holder.deletel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(mContext).setTitle("刪除商品").setMessage("確定刪除此商品？")
                            .setNegativeButton(mContext.getResources()
                                            .getString(R.string.dialog_cancel), null)
                            .setPositiveButton(mContext.getResources()
                                            .getString(R.string.dialog_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // mDelId is stored at confirmation, before the
                                                    // request, so the reply handler can match the row;
                                                    // the event carries the row's own cid and cps_id
                                                    // rather than the activity's.
                                                    mDelId = mFavorGoods.get(position).sg_id;
                                                    BranchGoodsDelFavorEvent delEvent = new BranchGoodsDelFavorEvent(
                                                            mContext, Utility.getAID(),
                                                                mFavorGoods.get(position).cid,
                                                                mFavorGoods.get(position).cps_id,
                                                                mFavorGoods.get(position).sg_id,
                                                                fb_id);
                                                    delEvent.setHandler(mHttpHandler);
                                                    ConnectionService.getInstance().addAction(
                                                            delEvent);
                                                }
                                            }).show();
                }
            });

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the list and its offset as they are when this activity comes back from
                    // the goods screen.
                    mBackFromDetail = true;
                    
                    Intent mIntent1 = null;
                    // Taiwan opens BranchGoodsInfoActivity and other builds open
                    // BranchGoodsInfoSinaActivity; both get the same extras.
                    if (Utility.isTaiwan()) {
                        
                        mIntent1 = new Intent(mContext, BranchGoodsInfoActivity.class);
                    }
                    else {
                        
                        mIntent1 = new Intent(mContext, BranchGoodsInfoSinaActivity.class);
                    }
                    mIntent1.putExtra("aid", Utility.getAID());
                    mIntent1.putExtra("moid", moid);
                    mIntent1.putExtra("apid", apid);
                    // cid, cps_id and sg_id come from the favourite row, since a favourite may
                    // belong to another branch than the one this screen was opened for.
                    mIntent1.putExtra("cid", mFavorGoods.get(position).cid);
                    mIntent1.putExtra("cps_id", mFavorGoods.get(position).cps_id);
                    mIntent1.putExtra("sg_id", mFavorGoods.get(position).sg_id);
                    mContext.startActivity(mIntent1);

                    ((Activity)mContext).overridePendingTransition(
                                            R.anim.push_left_in, R.anim.push_left_out);

                }
            });
            return convertView;
        }
    }

    /**
     * Adapter over mOrders; each row shows the order date, number, shipping status and total, and
     * becomes clickable only when the order has an oid.
     */
    class OrderAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;

        public OrderAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mOrders.size();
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
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolderOrder holder = null;

            if (convertView != null && !(convertView instanceof TextView)) {
                holder = (ViewHolderOrder)convertView.getTag();
            } 
            else {
                convertView = mInflater.inflate(R.layout.view_branch_order_info_item, null);
                holder = new ViewHolderOrder();

                holder.date = (TextView)convertView.findViewById(R.id.order_date);
                holder.number = (TextView)convertView.findViewById(R.id.order_number);
                holder.status = (TextView)convertView.findViewById(R.id.order_status);
                holder.total = (TextView)convertView.findViewById(R.id.order_total);
                holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);

                convertView.setTag(holder);
            }

            // rdt is in seconds, corrected by the server time difference
            Calendar cal = Calendar.getInstance();
            // Example: rdt "1700000000" with a time difference of 100 gives 1699999900 seconds,
            // times 1000 for milliseconds. Long.decode also accepts a "0x" prefix and throws
            // NumberFormatException on text that is not a number.
            cal.setTimeInMillis((Long.decode(mOrders.get(position).rdt) - Utility.getTimeDiff()) * 1000);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1; the fields are not zero-padded, so 9:05
            // on 3 May prints as "2024.5.3 9:5"-style text with single digits.
            int mounth = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            holder.date.setText(year + "." + mounth + "." + day + " " + hour + ":" + minute);
            holder.number.setText(mOrders.get(position).order_number);

            // A shipping value of exactly "0" selects status text 0 in grey; any other value,
            // including an empty string, selects status text 1 in green.
            if (mOrders.get(position).shipping.equals("0")) {
                holder.status.setText(mContext.getResources().getString(R.string.order_status_0));
                holder.status.setTextColor(Color.parseColor("#7d7d7d"));
            }
            else {
                holder.status.setText(mContext.getResources().getString(R.string.order_status_1));
                holder.status.setTextColor(Color.parseColor("#548412"));
            }
            holder.total.setText(getResources().getString(R.string.money_sign) + " "
                    + mOrders.get(position).total);

            // Only orders with a non-empty oid show the arrow and open BranchInquireOrderActivity
            // for that oid.
            if (!mOrders.get(position).oid.equals("")) {
                holder.arrow.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBackFromDetail = true;
                        Intent mIntent1 = new Intent(mContext, BranchInquireOrderActivity.class);

                        mIntent1.putExtra("aid", Utility.getAID());
                        mIntent1.putExtra("moid", moid);
                        mIntent1.putExtra("cid", cid);
                        mIntent1.putExtra("apid", apid);
                        mIntent1.putExtra("oid", mOrders.get(position).oid);

                        mContext.startActivity(mIntent1);
                        ((Activity)mContext).overridePendingTransition(R.anim.push_left_in,
                                                                             R.anim.push_left_out);
                    }
                });
            }
            else {
                // a recycled row keeps no arrow or click of the order it showed before
                holder.arrow.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
            }
            return convertView;
        }
    }

    /**
     * Adapter over mQuestions; each row opens the question screen for that goods item.
     */
    class QuestionAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        int showType = 0;

        public QuestionAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mQuestions.size();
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
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewQAHolder holder = null;
            // Copied into a final local for the click listener below, which reads the row again at
            // click time.
            final int pos = position;
            if (convertView != null && !(convertView instanceof TextView)) {
                holder = (ViewQAHolder)convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.view_more_question_list_item, null);
                holder = new ViewQAHolder();

                holder.goodsName = (TextView)convertView.findViewById(R.id.good_name);
                holder.branchName = (TextView)convertView.findViewById(R.id.good_branch);
                holder.goodTime = (TextView)convertView.findViewById(R.id.good_time);
                convertView.setTag(holder);
            }
            holder.goodsName.setText(mQuestions.get(position).cpg_name);
            holder.branchName.setText(mQuestions.get(position).cps_title);
            // pdt is formatted by Utility.getTimeFormat with this adapter's context.
            holder.goodTime.setText(Utility.getTimeFormat(mContext, mQuestions.get(position).pdt));

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the question list and its offset as they are on return.
                    mBackFromDetail = true;
                    Intent intent = new Intent(BranchGoodsMoreAcivity.this,
                                                BranchMyQuestionActivity.class);
                    // cid and cps_id are this screen's own values, while sg_id, cpq_id, name,
                    // branch and icon come from the question row; fb_id passes on the current
                    // user.
                    intent.putExtra("cid", cid);
                    intent.putExtra("cps_id", cps_id);
                    intent.putExtra("sg_id", mQuestions.get(pos).sg_id);
                    intent.putExtra("cpq_id", mQuestions.get(pos).cpq_id);
                    intent.putExtra("moid", moid);
                    intent.putExtra("apid", apid);
                    intent.putExtra("name", mQuestions.get(pos).cpg_name);
                    intent.putExtra("branch", mQuestions.get(pos).cps_title);
                    intent.putExtra("icon", mQuestions.get(pos).wm_pic);
                    intent.putExtra("fb_id", fb_id);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_back:
                this.finish();
                // The right-slide animation mirrors the left-slide used when detail screens open.
                overridePendingTransition(
                                    R.anim.push_right_in, R.anim.push_right_out);
                break;

            case R.id.btn_sina_login:

                // The session check decides what the button does: valid means logout, otherwise
                // login.
                baidu = new Baidu(clientId, mContext);
                if (baidu.isSessionValid()) {
                    // Cancelable progress dialog shown while the session-expiry request runs.
                    payDialog = ProgressDialog.show(mContext, "",
                              mContext.getResources().getString(R.string.shop2_loading), true, true);
                    AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
                    runner.request(logoutUrl, null, "POST", new AsyncBaiduRunner.RequestListener() {

                        // An I/O failure only closes the dialog; the token is kept, so the session
                        // stays valid and the screen keeps its rows.
                        @Override
                        public void onIOException(IOException e) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    if (payDialog.isShowing()) {
                                        payDialog.dismiss();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onBaiduException(BaiduException e) {

                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    if (payDialog.isShowing()) {
                                        payDialog.dismiss();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onComplete(String response) {
                            // The access token is cleared on the request thread before the UI
                            // update, so a later isSessionValid() check sees no session.
                            baidu.clearAccessToken();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (payDialog.isShowing()) {
                                        payDialog.dismiss();
                                    }
                                    // clearData empties the list and resets the offset, and the
                                    // button goes back to the login text.
                                    clearData();
                                    mSinaLogin.setText(getString(R.string.shop2_more_login));
                                }
                            });
                        }
                    });
                } 
                else {

                    // With no valid session the button starts the login flow; no progress dialog
                    // is shown on this path.
                    syncWithBaidu();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Receives the replies of the delete, order, favourite and question events; getClassName(msg)
     * tells which event produced msg, and msg.obj holds the XML reply as a String, encoded to
     * UTF-8 bytes for the parser.
     */
    EventHandler mHttpHandler = new EventHandler() {

        public void dispatchMessage(Message msg) {

            // Every reply closes the progress dialog, whichever event sent it.
            if (payDialog.isShowing()) {
                payDialog.dismiss();
            }

            // Delete reply: a "message" element means the server answered; its text is shown in a
            // toast and the row with mDelId is removed from mFavorGoods.
            if (getClassName(msg).equals(BranchGoodsDelFavorEvent.class.getName())) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                try {
                    builder = factory.newDocumentBuilder();
                    Element rootElement = builder.parse(
                                new InputSource(new ByteArrayInputStream(
                                            ((String)msg.obj).getBytes("utf-8")))).getDocumentElement();

                    NodeList node = rootElement.getElementsByTagName("message");
                    YoliBLog.e("in: ");
                    // Without a "message" element the favourites layout is hidden and the empty
                    // text shown, though mFavorGoods keeps its rows.
                    if (node.getLength() > 0) {

                        mFavorLayot.setVisibility(View.VISIBLE);
                        mBlankLayot.setVisibility(View.GONE);

                        mFavorList.onRefreshComplete();

                        Element item = (Element)node.item(0);
                        String message = item.getFirstChild().getNodeValue();
                        Toast.makeText(BranchGoodsMoreAcivity.this, message, Toast.LENGTH_SHORT)
                                .show();

                        // Removes the first row whose sg_id equals mDelId and stops, so of two
                        // entries with the same sg_id only one is removed.
                        for (int i = 0; i < mFavorGoods.size(); i++) {

                            if (mDelId.equals(mFavorGoods.get(i).sg_id)) {
                                mFavorGoods.remove(i);
                                mMyFavorAdapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        int mCount = 0;
                        int mPage = 0;
                        // A missing "count" or "page" element leaves that value at 0.
                        if (rootElement.getElementsByTagName("count").item(0) != null) {
                            mCount = Integer.valueOf(((Element)rootElement.getElementsByTagName("count")
                                    .item(0)).getFirstChild().getNodeValue());
                        }
                        if (rootElement.getElementsByTagName("page").item(0) != null) {
                            mPage = Integer.valueOf(((Element)rootElement.getElementsByTagName("page")
                                    .item(0)).getFirstChild().getNodeValue());
                        }

                        // Example: count 4 and page 10 turn pull-to-refresh off; count 10 and page
                        // 10 also turn it off; count 12 and page 10 leave it on.
                        if (mCount <= mPage) {

                            mFavorList.setRefreshable(false);
                        } 
                        else {

                            mFavorList.setRefreshable(true);
                        }
                        // The offset grows by the reply's count; "10" plus a count of 4 becomes
                        // "14".
                        int count = Integer.valueOf(start_count);
                        start_count = Integer.toString(count + mCount);
                        mMyFavorAdapter.notifyDataSetChanged();
                    } 
                    else {

                        mFavorLayot.setVisibility(View.GONE);
                        mBlankLayot.setVisibility(View.VISIBLE);
                        mBlankMsg.setText(getResources().getString(R.string.shop2_moreno_favor));
                    }
                } 
                catch (SAXException e) {
                    e.printStackTrace();
                } 
                catch (IOException e) {
                    e.printStackTrace();
                } 
                catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } 
            else if (getClassName(msg).equals(BreanchInquireOrderEvent.class.getName())) {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                try {
                    builder = factory.newDocumentBuilder();
                    Element rootElement = builder.parse(
                                new InputSource(new ByteArrayInputStream(
                                        ((String)msg.obj).getBytes("utf-8"))))
                                        .getDocumentElement();

                    NodeList node = rootElement.getElementsByTagName("list");
                    YoliBLog.e("in: ");

                    // Offset "0" marks a fresh load, so old rows are dropped before the new ones
                    // are added; with a larger offset the rows are appended.
                    if (start_count.equals("0") && !mOrders.isEmpty()) {
                        mOrders.clear();
                    }
                    // Ends the pull-to-refresh animation before parsing rows, so an empty reply
                    // also ends it.
                    mOrderList.onRefreshComplete();

                    if (node.getLength() > 0) {

                        mBlankLayot.setVisibility(View.GONE);
                        mOrderLayot.setVisibility(View.VISIBLE);

                        for (int i = 0; i < node.getLength(); i++) {
                            Element item = (Element)node.item(i);

                            BranchOrderInfoObject contentObject = new BranchOrderInfoObject();
                            // Each "list" element's child nodes are handed to the order object to
                            // fill its fields.
                            contentObject.setData(item.getChildNodes());
                            mOrders.add(contentObject);

                            YoliBLog.e("count: " + node.getLength());
                        }
                        int mCount = 0;
                        int mPage = 0;
                        if (rootElement.getElementsByTagName("count").item(0) != null) {
                            mCount = Integer.valueOf(((Element)rootElement.getElementsByTagName("count").item(0)).getFirstChild().getNodeValue());
                        }
                        if (rootElement.getElementsByTagName("page").item(0) != null) {
                            mPage = Integer.valueOf(((Element)rootElement.getElementsByTagName("page").item(0)).getFirstChild().getNodeValue());
                        }

                        // Orders use a strict comparison: count 10 and page 10 keep refresh on
                        // here, where the favourite and question branches turn it off.
                        if (mCount < mPage) {

                            mOrderList.setRefreshable(false);
                        } 
                        else {

                            mOrderList.setRefreshable(true);
                        }

                        int count = Integer.valueOf(start_count);
                        start_count = Integer.toString(count + mCount);

                    } 
                    else if (node.getLength() == 0) {
                        // An empty page turns refresh off and leaves start_count unchanged.
                        mOrderList.setRefreshable(false);
                    }

                    mOrderAdapter.notifyDataSetChanged();
                    // The blank message appears only when no rows remain; an empty later page
                    // keeps the rows already loaded on screen.
                    if (mOrders.size() == 0) {

                        mBlankLayot.setVisibility(View.VISIBLE);
                        mOrderLayot.setVisibility(View.GONE);
                        mBlankMsg.setText(getResources().getString(R.string.no_order));
                    }
                } 
                catch (SAXException e) {
                    e.printStackTrace();
                    // Malformed XML still ends the refresh animation.
                    mOrderList.onRefreshComplete();
                } 
                catch (IOException e) {
                    e.printStackTrace();
                } 
                catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } 
            else if (getClassName(msg).equals(GetMyFavorGoodsEvent.class.getName())) {
                // Favourite list reply: same parsing, paging and offset steps as the order branch,
                // filling mFavorGoods through setFavorData.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                try {
                    builder = factory.newDocumentBuilder();
                    Element rootElement = builder.parse(
                            new InputSource(new ByteArrayInputStream(
                                    ((String)msg.obj).getBytes("utf-8"))))
                            .getDocumentElement();

                    NodeList node = rootElement.getElementsByTagName("list");

                    // Offset "0" replaces the favourite rows; otherwise new rows are appended.
                    if (start_count.equals("0") && !mFavorGoods.isEmpty()) {
                        mFavorGoods.clear();
                    }
                    mFavorList.onRefreshComplete();

                    if (node.getLength() > 0) {

                        mBlankLayot.setVisibility(View.GONE);
                        mFavorLayot.setVisibility(View.VISIBLE);

                        for (int i = 0; i < node.getLength(); i++) {
                            Element item = (Element)node.item(i);

                            MyFavorGoodsObject contentObject = new MyFavorGoodsObject();
                            contentObject.setFavorData(item.getChildNodes());
                            mFavorGoods.add(contentObject);

                            YoliBLog.e("count: " + node.getLength());
                        }
                        int mCount = 0;
                        int mPage = 0;
                        if (rootElement.getElementsByTagName("count").item(0) != null) {
                            mCount = Integer.valueOf(((Element)rootElement.getElementsByTagName("count").item(0)).getFirstChild().getNodeValue());
                        }
                        if (rootElement.getElementsByTagName("page").item(0) != null) {
                            mPage = Integer.valueOf(((Element)rootElement.getElementsByTagName("page").item(0)).getFirstChild().getNodeValue());
                        }

                        // Turns pull-to-refresh off when count is not above page, as in the delete
                        // branch.
                        if (mCount <= mPage) {

                            mFavorList.setRefreshable(false);
                        } 
                        else {

                            mFavorList.setRefreshable(true);
                        }
                        // Adds the reply's count to the offset for the next pull-to-refresh.
                        int count = Integer.valueOf(start_count);
                        start_count = Integer.toString(count + mCount);
                        mMyFavorAdapter.notifyDataSetChanged();

                    } 
                    else {

                        // Any reply without "list" elements hides the favourites layout and shows
                        // the empty text, whatever the offset; rows loaded earlier stay in
                        // mFavorGoods.
                        mBlankLayot.setVisibility(View.VISIBLE);
                        mFavorLayot.setVisibility(View.GONE);
                        mBlankMsg.setText(getResources().getString(R.string.shop2_moreno_favor));
                    }
                } 
                catch (SAXException e) {
                    e.printStackTrace();
                    mFavorList.onRefreshComplete();
                } 
                catch (IOException e) {
                    e.printStackTrace();
                } 
                catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } 
            else if (getClassName(msg).equals(BranchGetMyQuestionEvent.class.getName())) {

                // Question list reply: same parsing, paging and offset steps, filling mQuestions
                // through setQuestionData.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                try {
                    builder = factory.newDocumentBuilder();
                    Element rootElement = builder.parse(
                                new InputSource(new ByteArrayInputStream(
                                        ((String)msg.obj).getBytes("utf-8"))))
                                        .getDocumentElement();

                    NodeList node = rootElement.getElementsByTagName("list");

                    // Offset "0" replaces the question rows; otherwise new rows are appended.
                    if (start_count.equals("0") && !mQuestions.isEmpty()) {
                        mQuestions.clear();
                    }
                    mQAList.onRefreshComplete();

                    if (node.getLength() > 0) {

                        mQALayot.setVisibility(View.VISIBLE);
                        mBlankLayot.setVisibility(View.GONE);

                        for (int i = 0; i < node.getLength(); i++) {
                            Element item = (Element)node.item(i);

                            BranchQuestionObject contentObject = new BranchQuestionObject();
                            contentObject.setQuestionData(item.getChildNodes());
                            mQuestions.add(contentObject);

                            YoliBLog.e("count: " + node.getLength());
                        }
                        int mCount = 0;
                        int mPage = 0;
                        if (rootElement.getElementsByTagName("count").item(0) != null) {
                            mCount = Integer.valueOf(((Element)rootElement.getElementsByTagName("count").item(0)).getFirstChild().getNodeValue());
                        }
                        if (rootElement.getElementsByTagName("page").item(0) != null) {
                            mPage = Integer.valueOf(((Element)rootElement.getElementsByTagName("page").item(0)).getFirstChild().getNodeValue());
                        }

                        // Turns pull-to-refresh off when count is not above page; count 5 and page
                        // 10 give false.
                        if (mCount <= mPage) {

                            mQAList.setRefreshable(false);
                        } 
                        else {

                            mQAList.setRefreshable(true);
                        }
                        // Adds the reply's count to the offset for the next pull-to-refresh.
                        int count = Integer.valueOf(start_count);
                        start_count = Integer.toString(count + mCount);
                        mQAAdapter.notifyDataSetChanged();

                    } 
                    else {

                        // An empty reply shows the "no questions" text in place of the list,
                        // whatever the offset.
                        mQALayot.setVisibility(View.GONE);
                        mBlankLayot.setVisibility(View.VISIBLE);
                        mBlankMsg.setText(getResources().getString(R.string.shop2_moreno_qa));
                    }
                } 
                catch (SAXException e) {
                    e.printStackTrace();
                    // Malformed XML still ends the refresh animation of the question list.
                    mQAList.onRefreshComplete();
                } 
                catch (IOException e) {
                    e.printStackTrace();
                } 
                catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
