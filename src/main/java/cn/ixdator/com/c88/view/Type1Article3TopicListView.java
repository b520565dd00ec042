/*
 * Lists the topics of one forum topic type, or only those matching a search text, page by page
 * from the server. loadPage queues a list or search event carrying the offset in start. mHandler
 * appends the parsed page to mList, advances start and tells the RefreshListView whether another
 * page may follow, and TopicAdapter draws mList. The refresh listener calls loadPage again, so
 * each page is requested as the user reaches it. Row taps and the search button build their
 * intents through topicIntent, so the forum ids travel with them.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.Article3SearchActivity;
import cn.ixdator.com.c88.ArticleActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.ConnectionEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetArticle3SearchListEvent;
import cn.ixdator.com.c88.connection.event.GetArticle3TopicListEvent;
import cn.ixdator.com.c88.object.Article3TopicObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.tool.Utility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The topics of one topic type (clt_id) of a forum, a page at a time: a scroll to the last row loads
 * the next page, until a page comes back shorter than the page size. A topic opens in ArticleActivity;
 * the search box opens the type's topics that hold its text in Article3SearchActivity.
 */
public class Type1Article3TopicListView extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle;
	private Button mBack, mSearch;
	private EditText mSearchEdit;
	private View mNoTopic;
	private RefreshListView mListView;
	private TopicAdapter mAdapter;
	private List<Article3TopicObject> mList = new ArrayList<Article3TopicObject>();
	private Context _context;
	/**
	 * Forum ids, passed unchanged to every request and every intent this view starts.
	 */
	private String aid, moid, apid, cid, clt_id;
	/** The search text the topics must hold; null lists them all. */
	private String search;
	/** Paging offset sent with each list request. */
	private String start = "0";

	public Type1Article3TopicListView(Context context, String aid, String moid, String apid, String cid, String clt_id) {
		// The public constructor always lists every topic. Only the package constructor, used by
		// the search subclass, sets a search text.
		this(context, aid, moid, apid, cid, clt_id, null);
	}

	Type1Article3TopicListView(Context context, String aid, String moid, String apid, String cid, String clt_id,
			String search) {
		super(context);
		_context = context;
		this.aid = aid;
		this.moid = moid;
		this.apid = apid;
		this.cid = cid;
		this.clt_id = clt_id;
		this.search = search;
		// init runs after all fields are set, since its first loadPage reads them.
		init();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	@SuppressWarnings("deprecation")
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_type1_article3_topic_list, this, true);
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
		mSearch = (Button) findViewById(R.id.btn_search);
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mNoTopic = findViewById(R.id.no_topic_layout);
		mListView = (RefreshListView) findViewById(R.id.topic_list);
		mAdapter = new TopicAdapter();
		mListView.setAdapter(mAdapter);
		mBack.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPage();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The topic's cl_id and the current header text go along with the type's ids, so
				// the opened screen gets the same title as this list.
				Intent intent = topicIntent(ArticleActivity.class);
				intent.putExtra("cl_id", mList.get(position).cl_id);
				intent.putExtra("title", mTitle.getText().toString());
				_context.startActivity(intent);
				((Activity) _context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		loadPage();
	}

	/** An intent for the screen with the type's aid, moid, apid, cid and clt_id. */
	private Intent topicIntent(Class<?> screen) {
		Intent intent = new Intent(_context, screen);
		intent.putExtra("aid", aid);
		intent.putExtra("moid", moid);
		intent.putExtra("apid", apid);
		intent.putExtra("cid", cid);
		intent.putExtra("clt_id", clt_id);
		return intent;
	}

	private void loadPage() {
		// The event follows search: null gives GetArticle3TopicListEvent, any text gives
		// GetArticle3SearchListEvent, and both carry the current start.
		ConnectionEvent event = search == null
				? new GetArticle3TopicListEvent(_context, aid, moid, apid, cid, clt_id, start)
				: new GetArticle3SearchListEvent(_context, aid, moid, apid, cid, clt_id, search, start);
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (!getClassName(msg).equals(GetArticle3TopicListEvent.class.getName())
					&& !getClassName(msg).equals(GetArticle3SearchListEvent.class.getName())) {
				return;
			}
			// onRefreshComplete runs for every reply of either event type, failed ones included,
			// before the result check.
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
					Article3TopicObject topic = new Article3TopicObject();
					topic.setArticle3TopicData(list.item(i).getChildNodes());
					mList.add(topic);
				}
				// The page element gives the page size. A missing or non-numeric one throws, which
				// keeps the rows already added but leaves start and the refresh state unchanged.
				int page = Integer.valueOf(root.getElementsByTagName("page").item(0).getTextContent());
				// a short page is the last one
				mListView.setRefreshable(list.getLength() >= page);
				// Worked example: start "0" with a page size of 20 and 20 rows gives start "20",
				// and paging stays on. A next reply of 7 rows gives "27", and paging stops.
				start = Integer.toString(Integer.valueOf(start) + list.getLength());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The empty notice depends on all rows so far, not on this page, so it shows only
			// while nothing at all has loaded.
			mNoTopic.setVisibility(mList.isEmpty() ? VISIBLE : GONE);
			mAdapter.notifyDataSetChanged();
		}
	};

	class TopicAdapter extends BaseAdapter {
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
				convertView = LayoutInflater.from(_context).inflate(R.layout.view_type1_article3_topic_item, null);
			}
			// Recycled rows always get both title and time reset, so no earlier topic's text
			// remains.
			Article3TopicObject topic = mList.get(position);
			((TextView) convertView.findViewById(R.id.topic_item_title)).setText(topic.title);
			((TextView) convertView.findViewById(R.id.topic_item_time)).setText(topic.time);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		// The context is cast to Activity to finish the screen and slide it out to the right.
		if (v.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (v.getId() == R.id.btn_search) {
			// Blank or whitespace-only text opens nothing. Otherwise the trimmed text opens
			// Article3SearchActivity with the type's ids.
			String text = mSearchEdit.getText().toString().trim();
			if (text.length() > 0) {
				Intent intent = topicIntent(Article3SearchActivity.class);
				intent.putExtra("search", text);
				_context.startActivity(intent);
				((Activity) _context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	}
}
