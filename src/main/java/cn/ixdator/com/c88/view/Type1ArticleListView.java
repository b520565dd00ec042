/*
 * Lists a module's articles, loaded from the server one page at a time. loadPage queues a
 * GetArticleListEvent with the current offset. mHandler appends the parsed page to mList, advances
 * start and tells the RefreshListView whether more may follow, and ArticleAdapter draws mList. The
 * refresh listener calls loadPage again, so each later page starts where the last one ended. A
 * tapped row opens ArticleActivity with the module ids and the article's cid.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.ArticleActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetArticleListEvent;
import cn.ixdator.com.c88.object.ArticleObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A module's articles, a page at a time: a scroll to the last row loads the next page, until a
 * page comes back shorter than the page size. A row opens the article in ArticleActivity.
 */
public class Type1ArticleListView extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle;
	private Button mBack;
	private RefreshListView mListView;
	private ArticleAdapter mAdapter;
	/**
	 * Only grows: each reply's rows are appended after the earlier pages, so adapter positions
	 * stay stable across loads.
	 */
	private List<ArticleObject> mList = new ArrayList<ArticleObject>();
	private Context _context;
	private String aid, moid, apid;
	/** Paging offset sent with each list request. */
	private String start = "0";

	public Type1ArticleListView(Context context, String aid, String moid, String apid) {
		super(context);
		_context = context;
		this.aid = aid;
		this.moid = moid;
		this.apid = apid;
		init();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	@SuppressWarnings("deprecation")
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_type1_article_list, this, true);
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
		mListView = (RefreshListView) findViewById(R.id.article_list);
		mAdapter = new ArticleAdapter();
		mListView.setAdapter(mAdapter);
		mBack.setOnClickListener(this);
		// Each refresh asks for the page after the rows already held, since start was advanced by
		// the previous reply.
		mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPage();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(_context, ArticleActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("moid", moid);
				intent.putExtra("apid", apid);
				// Only the article's cid varies per row; the header text is passed as the next
				// screen's title.
				intent.putExtra("cid", mList.get(position).cid);
				intent.putExtra("title", mTitle.getText().toString());
				_context.startActivity(intent);
				((Activity) _context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		// The first page is requested at offset "0". mHandler is a field initializer, so it is
		// already set when init runs from the constructor.
		loadPage();
	}

	private void loadPage() {
		GetArticleListEvent event = new GetArticleListEvent(_context, aid, moid, apid, start);
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (!getClassName(msg).equals(GetArticleListEvent.class.getName())) {
				return;
			}
			// Runs for every GetArticleListEvent reply, failed ones included, before the result is
			// checked.
			mListView.onRefreshComplete();
			if (msg.what != 10001) {
				return;
			}
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))
						.getDocumentElement();
				NodeList list = root.getElementsByTagName("list");
				for (int i = 0; i < list.getLength(); i++) {
					ArticleObject article = new ArticleObject();
					article.setArticleData(list.item(i).getChildNodes());
					mList.add(article);
				}
				// A reply without a numeric page element throws here: rows added so far stay, but
				// start and the refresh state are left as they were.
				int page = Integer.valueOf(root.getElementsByTagName("page").item(0).getTextContent());
				// a short page is the last one
				mListView.setRefreshable(list.getLength() >= page);
				// Worked example: start "20" with a page size of 20 and a reply of 5 rows gives
				// start "25" and turns paging off, since 5 is below 20.
				start = Integer.toString(Integer.valueOf(start) + list.getLength());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after a parse failure too, so any rows read before it still show.
			mAdapter.notifyDataSetChanged();
		}
	};

	class ArticleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(_context).inflate(R.layout.view_type1_article_list_item, null);
			}
			// Title, time and picture are set on every call, so a recycled row shows only this
			// article.
			ArticleObject article = mList.get(position);
			((TextView) convertView.findViewById(R.id.article_item_title)).setText(article.title);
			((TextView) convertView.findViewById(R.id.article_item_time)).setText(article.time);
			((PicImageView) convertView.findViewById(R.id.article_item_pic)).setPic(article.pic);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		// The context must be an Activity, cast here to finish the screen and slide it out to the
		// right.
		if (v.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
}
