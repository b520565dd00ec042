/*
 * Lists a branch's goods page by page and hosts the cart drawer and the Facebook login. loadGoods
 * sends a GetBranchGoodsListEvent carrying start_count. mHttpHandler appends the parsed goods to
 * mGoods, advances start_count by the number received and refreshes GoodsAdapter. updateView(),
 * called by the Facebook base class, reloads the cart in the way the login switch and the region
 * call for.
 */
package cn.ixdator.com.c88;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetBranchGoodsListEvent;
import cn.ixdator.com.c88.object.BranchGoodsObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;
import cn.ixdator.com.c88.view.BranchCertSlidingDrawer;
import cn.ixdator.com.c88.view.FacebookShopLoginView;
import cn.ixdator.com.c88.view.RefreshListView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A branch's goods and cart, opened by the branch shop with the chosen branch's cps_id: the goods
 * (name, price, picture), paged, each opening its detail (BranchGoodsInfoActivity in Taiwan,
 * BranchGoodsInfoSinaActivity elsewhere), and the user's cart at the branch in the drawer.
 */
public class ShoppingBranchCertActivity extends AppMakerFacebookActivity {
	private String aid = "";
	private String moid = "";
	private String apid = "";
	private String cid = "";
	private String title = "";
	private String cps_id = "";
	/**
	 * The offset of the next page: "0" means the first load, which clears mGoods, and each reply
	 * adds its count.
	 */
	private String start_count = "0";
	/**
	 * GoodsAdapter and the item click listener share this list, so a row position is an index into
	 * it.
	 */
	private List<BranchGoodsObject> mGoods = new ArrayList<BranchGoodsObject>();
	private RefreshListView mGoodsList;
	private GoodsAdapter mAdapter = new GoodsAdapter();
	private BranchCertSlidingDrawer mShoppingCert;
	private FacebookShopLoginView mLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_branch_cert);
		aid = getIntent().getStringExtra("aid");
		moid = getIntent().getStringExtra("moid");
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		title = getIntent().getStringExtra("title");
		cps_id = getIntent().getStringExtra("cps_id");
		if (Utility.getAPPLayoutData().inside != null) {
			String bg_url = Utility.getAPPLayoutData().inside;
			// Only the part from "/files" on is passed, without the leading slash: "a/files/b.png"
			// becomes "files/b.png"; without "/files" the index is -1 and the whole string is
			// kept.
			ImageLoader.getPicBitmap(this, bg_url.substring(bg_url.lastIndexOf("/files") + 1), new LoadCallback() {
				public void result(int status, String url, Object objData) {
					if (status == LOAD_SUCCESS) {
						// Only a successful load changes the background; otherwise the window
						// keeps the one it has.
						getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) objData));
					}
				}
			});
		}
		((TextView) findViewById(R.id.module_2_title_name)).setText(title);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		mShoppingCert = (BranchCertSlidingDrawer) findViewById(R.id.slidingDrawer1);
		// The drawer needs the ids before the first updateView(), which the base class runs after
		// onCreate.
		mShoppingCert.setCID(moid, apid, cid);
		mLogin = (FacebookShopLoginView) findViewById(R.id.btn_login);
		mLogin.setDrawer(mShoppingCert);
		// The login button shows only in Taiwan with the login switch on, the same case in which
		// updateView() refreshes it.
		mLogin.setVisibility(Utility.isTaiwan() && Utility.getLoginSwitch() ? View.VISIBLE : View.GONE);
		mGoodsList = (RefreshListView) findViewById(R.id.goods_list);
		mGoodsList.setAdapter(mAdapter);
		mGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ShoppingBranchCertActivity.this,
						Utility.isTaiwan() ? BranchGoodsInfoActivity.class : BranchGoodsInfoSinaActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("moid", moid);
				intent.putExtra("apid", apid);
				intent.putExtra("cid", cid);
				intent.putExtra("cps_id", cps_id);
				// The goods id comes from the row's object in mGoods; the other ids are this
				// screen's own.
				intent.putExtra("sg_id", mGoods.get(position).sg_id);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		mGoodsList.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling to refresh asks for the page at start_count, so it appends the next page
				// rather than reloading the first.
				loadGoods();
			}
		});
		loadGoods();
	}

	/** Reloads the cart of the user: after onCreate, on a Facebook session change and back in front. */
	@Override
	protected void updateView() {
		// There are three cases: with the switch off the cart is reloaded directly; with it on in
		// Taiwan the login view and the cart refresh from the session; with it on elsewhere the
		// cart syncs through Baidu.
		if (!Utility.getLoginSwitch()) {
			mShoppingCert.updateCert();
		} else if (Utility.isTaiwan()) {
			mLogin.updateView();
			mShoppingCert.updateView(this);
		} else {
			mShoppingCert.syncBaidu();
		}
	}

	@Override
	protected void onResume() {
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}

	private void loadGoods() {
		GetBranchGoodsListEvent event = new GetBranchGoodsListEvent(this, aid, moid, apid, cid, cps_id, start_count);
		event.setHandler(mHttpHandler);
		ConnectionService.getInstance().addAction(event);
	}

	private EventHandler mHttpHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// This runs for every message, failures included, so the refresh indicator always
			// stops.
			mGoodsList.onRefreshComplete();
			if (!getClassName(msg).equals(GetBranchGoodsListEvent.class.getName()) || msg.what != 10001) {
				return;
			}
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))).getDocumentElement();
				// Only the first page replaces the list; later pages append to it.
				if (start_count.equals("0")) {
					mGoods.clear();
				}
				NodeList items = root.getElementsByTagName("list");
				for (int i = 0; i < items.getLength(); i++) {
					BranchGoodsObject goods = new BranchGoodsObject();
					goods.setGoodsData(items.item(i).getChildNodes());
					mGoods.add(goods);
				}
				int count = Integer.parseInt(root.getElementsByTagName("count").item(0).getTextContent());
				int page = Integer.parseInt(root.getElementsByTagName("page").item(0).getTextContent());
				// Loading more stays on only while a reply's count reaches the page value: with
				// page 20, a count of 20 keeps it on and a count of 7 turns it off.
				mGoodsList.setRefreshable(count >= page);
				// Example: a start_count of "20" and a count of 20 give "40" for the next request.
				start_count = String.valueOf(Integer.parseInt(start_count) + count);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				// Any failure, such as a missing count or page tag, is logged, and start_count
				// then stays where it was.
				YoliBLog.e("branch goods: " + e);
			}
		}
	};

	class GoodsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mGoods.size();
		}

		@Override
		public Object getItem(int position) {
			return mGoods.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Rows are inflated once and then reused, and each reuse overwrites all three
				// fields.
				view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.view_branch_goods_item, null);
			}
			BranchGoodsObject goods = mGoods.get(position);
			((PicImageView) view.findViewById(R.id.goods_pic)).setPic(goods.icon);
			((TextView) view.findViewById(R.id.goods_name)).setText(goods.title);
			((TextView) view.findViewById(R.id.goods_price)).setText(goods.price);
			return view;
		}
	}
}
