/*
 * Shows the topic types of one forum module, fetched once when the view is built. init wires the
 * list and back button and queues a GetArticle3TypeListEvent. mHandler parses the XML reply into
 * mList and refreshes TypeAdapter, which draws one title per type. A tapped type opens
 * Article3TopicListActivity with the module ids plus that type's cid, clt_id and title.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.Article3TopicListActivity;
import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetArticle3TypeListEvent;
import cn.ixdator.com.c88.object.Article3TypeObject;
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
 * A forum module's topic types. A type opens its topics in Article3TopicListActivity.
 */
public class Type1Article3TypeListView extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle;
	private Button mBack;
	private ListView mListView;
	private TypeAdapter mAdapter;
	/**
	 * Appended to only by mHandler and read by position in the adapter and the row click, so
	 * adapter positions match list indexes.
	 */
	private List<Article3TypeObject> mList = new ArrayList<Article3TypeObject>();
	/**
	 * Must be an Activity: row taps and the back button cast it to set transitions and finish.
	 */
	private Context _context;
	private String aid, moid, apid;

	public Type1Article3TypeListView(Context context, String aid, String moid, String apid) {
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
		LayoutInflater.from(getContext()).inflate(R.layout.view_type1_article3_type_list, this, true);
		// When the app layout has an inside picture, it becomes the background once loaded; a
		// failed load keeps the layout's own background.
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
		mListView = (ListView) findViewById(R.id.type_list);
		mAdapter = new TypeAdapter();
		mListView.setAdapter(mAdapter);
		mBack.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// cid and clt_id come from the tapped type, while aid, moid and apid are this
				// module's. The type's title becomes the next screen's header.
				Article3TypeObject type = mList.get(position);
				Intent intent = new Intent(_context, Article3TopicListActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("moid", moid);
				intent.putExtra("apid", apid);
				intent.putExtra("cid", type.cid);
				intent.putExtra("clt_id", type.clt_id);
				intent.putExtra("title", type.title);
				_context.startActivity(intent);
				((Activity) _context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		// Queued last, after the adapter and listeners are set, so the reply always finds them
		// ready. mHandler is a field initializer and is already set here.
		GetArticle3TypeListEvent event = new GetArticle3TypeListEvent(_context, aid, moid, apid);
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Only a GetArticle3TypeListEvent reply with result 10001 is parsed; anything else
			// leaves the list as it was.
			if (!getClassName(msg).equals(GetArticle3TypeListEvent.class.getName()) || msg.what != 10001) {
				return;
			}
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))
						.getDocumentElement();
				NodeList list = root.getElementsByTagName("list");
				for (int i = 0; i < list.getLength(); i++) {
					Article3TypeObject type = new Article3TypeObject();
					// The child nodes of each list element fill one Article3TypeObject, kept in
					// reply order.
					type.setArticle3TypeData(list.item(i).getChildNodes());
					mList.add(type);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Called even when parsing fails midway, so types read before the failure are still
			// shown.
			mAdapter.notifyDataSetChanged();
		}
	};

	class TypeAdapter extends BaseAdapter {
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
			// Rows are inflated only when there is none to recycle. The title is set every time,
			// so recycled rows show the right type.
			if (convertView == null) {
				convertView = LayoutInflater.from(_context).inflate(R.layout.view_type1_article3_type_item, null);
			}
			((TextView) convertView.findViewById(R.id.type_item_title)).setText(mList.get(position).title);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
}
