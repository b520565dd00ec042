/*
 * Shows one article inside a RelativeLayout. Construction inflates the layout, loads an optional
 * background picture, finds the views and queues a GetArticleEvent on ConnectionService. mHandler
 * gets the XML answer, reads the first list element into an ArticleObject, and fills the title,
 * the picture and the WebView. When the view was built without cid, the handler also keeps the
 * article's cid, so what onClick later passes to the comment screen depends on that answer. The
 * hosting context must be an Activity, or the casts in onClick throw.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.Article3TopicCommentActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.ReplyListActivity;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetArticleEvent;
import cn.ixdator.com.c88.object.ArticleObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One article: its title, picture and HTML text. Without cid the server picks the page's article;
 * with cid, the article cid names; with clt_id and cl_id as well, it is a forum topic. The comment
 * button opens the article's replies (a forum topic's comments).
 */
public class Type1ArticleView extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle, mArticleTitle;
	private Button mBack, mComment;
	private PicImageView mPic;
	private WebView mWeb;
	private Context _context;
	/**
	 * aid, moid, apid, cid and cl_id go with the article request. clt_id is never sent and only
	 * picks the comment screen. cid may be replaced once, by the answer.
	 */
	private String aid, moid, apid, cid, clt_id, cl_id;

	/**
	 * Every id after apid stays null here, so the server picks the article and clt_id null sends
	 * the comment button to ReplyListActivity.
	 */
	public Type1ArticleView(Context context, String aid, String moid, String apid) {
		this(context, aid, moid, apid, null, null, null);
	}

	public Type1ArticleView(Context context, String aid, String moid, String apid, String cid) {
		this(context, aid, moid, apid, cid, null, null);
	}

	public Type1ArticleView(Context context, String aid, String moid, String apid, String cid,
			String clt_id, String cl_id) {
		super(context);
		_context = context;
		this.aid = aid;
		this.moid = moid;
		this.apid = apid;
		this.cid = cid;
		this.clt_id = clt_id;
		this.cl_id = cl_id;
		init();
	}

	/**
	 * Sets the header bar text only; the article's own title goes to mArticleTitle when the answer
	 * arrives.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	@SuppressWarnings("deprecation")
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_type1_article, this, true);
		// The background is loaded only when the app layout names an inside picture. It is applied
		// in the callback once the bitmap is ready; on any other status the default background
		// stays.
		if (Utility.getAPPLayoutData().inside != null) {
			ImageLoader.getPicBitmap(_context, Utility.getAPPLayoutData().inside, new LoadCallback() {
				@Override
				public void result(int statusCode, String picPath, Object object) {
					if (statusCode == LoadCallback.LOAD_SUCCESS) {
						Drawable drawable = new BitmapDrawable(getResources(), (Bitmap) object);
						setBackgroundDrawable(drawable);
					}
				}
			});
		}
		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mBack = (Button) findViewById(R.id.btn_back);
		mArticleTitle = (TextView) findViewById(R.id.article_title);
		mPic = (PicImageView) findViewById(R.id.article_pic);
		mWeb = (WebView) findViewById(R.id.article_webview);
		mComment = (Button) findViewById(R.id.btn_comment);
		mBack.setOnClickListener(this);
		mComment.setOnClickListener(this);

		// The request goes out last, after every view is found, because the handler writes into
		// those fields.
		GetArticleEvent event = new GetArticleEvent(_context, aid, moid, apid, cid, cl_id);
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Only answers from GetArticleEvent with what 10001 are handled; any other message on
			// this handler is ignored.
			if (getClassName(msg).equals(GetArticleEvent.class.getName()) && msg.what == 10001) {
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))
							.getDocumentElement();
					NodeList list = root.getElementsByTagName("list");
					// With no list element the view stays empty. A failure anywhere in parsing or
					// filling is printed, and filling stops at that point.
					if (list.getLength() == 0) {
						return;
					}
					ArticleObject article = new ArticleObject();
					article.setArticleData(list.item(0).getChildNodes());
					// without cid the server chose the article; its replies go by its own cid
					if (cid == null) {
						cid = article.cid;
					}
					mArticleTitle.setText(article.title);
					// An empty pic string gives GONE and any other string VISIBLE; setPic gets the
					// string in both cases.
					mPic.setVisibility(article.pic.length() > 0 ? VISIBLE : GONE);
					mPic.setPic(article.pic);
					// The article HTML is wrapped in a page that declares UTF-8 and is loaded with
					// the API URL as its base, so relative links and images resolve against that
					// server.
					mWeb.loadDataWithBaseURL(Utility.getAPIURL(), "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html charset=utf-8\" /></head><body>" + article.content + "</body></html>", "text/html", "utf-8", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The exit animation is set right after finish so that it applies to this close.
		if (v.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (v.getId() == R.id.btn_comment) {
			// a forum topic's comments, or an article's replies
			Intent intent = new Intent(_context, clt_id != null ? Article3TopicCommentActivity.class : ReplyListActivity.class);
			// Both screens get the same five extras; cid is the one filled in from the answer when
			// none was given.
			intent.putExtra("aid", aid);
			intent.putExtra("moid", moid);
			intent.putExtra("apid", apid);
			intent.putExtra("cid", cid);
			intent.putExtra("cl_id", cl_id);
			_context.startActivity(intent);
			((Activity) _context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
}
