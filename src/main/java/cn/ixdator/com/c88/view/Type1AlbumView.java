/*
 * Shows an album as a grid of pictures with titles, loaded once from the server when the view is
 * built. init inflates the layout, wires the grid, back button and enlarged-picture panel, then
 * queues a GetAlbumListEvent whose reply reaches mHandler. The handler parses the XML reply into
 * mList and refreshes AlbumAdapter, which reads mList for every cell. A grid tap fills the
 * enlarged panel from the same list entry, and onClick handles both leaving the screen and closing
 * that panel.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.content.Context;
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
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetAlbumListEvent;
import cn.ixdator.com.c88.object.AlbumObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * An album: its pictures with their titles in a grid. Tapping one shows it large over the grid;
 * tapping the large picture closes it.
 */
public class Type1AlbumView extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle, mBigTitle;
	private Button mBack;
	private GridView mGrid;
	private RelativeLayout mBig;
	private PicImageView mBigPic;
	private AlbumAdapter mAdapter;
	/**
	 * Filled only by mHandler and read by the adapter and the grid click; entries are appended and
	 * never removed.
	 */
	private List<AlbumObject> mList = new ArrayList<AlbumObject>();
	/**
	 * Must be an Activity, since the back button casts it to finish the screen.
	 */
	private Context _context;
	private String aid, moid, apid;

	public Type1AlbumView(Context context, String aid, String moid, String apid) {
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
		LayoutInflater.from(getContext()).inflate(R.layout.view_type1_album, this, true);
		// When the app-wide inside picture is set, it is loaded asynchronously and becomes the
		// background only on success; otherwise the layout's own background stays.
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
		mGrid = (GridView) findViewById(R.id.album_grid);
		mBig = (RelativeLayout) findViewById(R.id.album_big_layout);
		mBigPic = (PicImageView) findViewById(R.id.album_big_pic);
		mBigTitle = (TextView) findViewById(R.id.album_big_title);
		// The adapter is attached before the request is queued, so an empty grid shows until the
		// reply arrives.
		mAdapter = new AlbumAdapter();
		mGrid.setAdapter(mAdapter);
		mBack.setOnClickListener(this);
		mBig.setOnClickListener(this);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mBigPic.setPic(mList.get(position).pic);
				mBigTitle.setText(mList.get(position).title);
				mBig.setVisibility(VISIBLE);
			}
		});

		// mHandler is an instance field, initialized before the constructor body calls init, so it
		// is already set here.
		GetAlbumListEvent event = new GetAlbumListEvent(_context, aid, moid, apid);
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Replies from other event types, and results other than 10001, are ignored.
			if (getClassName(msg).equals(GetAlbumListEvent.class.getName()) && msg.what == 10001) {
				try {
					NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))
							.getDocumentElement().getElementsByTagName("list");
					for (int i = 0; i < list.getLength(); i++) {
						AlbumObject picture = new AlbumObject();
						// The child nodes of each list element fill one AlbumObject, in reply
						// order.
						picture.setAlbumData(list.item(i).getChildNodes());
						mList.add(picture);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even after a parse failure, so pictures parsed before the failure still
				// appear.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	class AlbumAdapter extends BaseAdapter {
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
			// Recycled cells are reused as they are. Title and picture are always reset, so a
			// recycled cell never shows an earlier entry.
			if (convertView == null) {
				convertView = LayoutInflater.from(_context).inflate(R.layout.view_type1_album_item, null);
			}
			((TextView) convertView.findViewById(R.id.album_item_title)).setText(mList.get(position).title);
			((PicImageView) convertView.findViewById(R.id.album_item_pic)).setPic(mList.get(position).pic);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (v.getId() == R.id.album_big_layout) {
			// Tapping anywhere on the enlarged panel hides it and shows the grid again.
			mBig.setVisibility(GONE);
		}
	}
}
