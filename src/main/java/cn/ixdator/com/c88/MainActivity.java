/*
 * Fetches the app's module list from the server and shows each module's title in a list. The reply
 * reaches mHandler, and showModules turns each list element into a map of its child tags. Each map
 * is kept in mModules at the same index as its title in the adapter. A tap looks up the screen for
 * the module's code and starts it with the module's fields as string extras.
 */
package cn.ixdator.com.c88;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.ClientModuleEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The launcher: lists the app's modules by title; a module opens the screen its code names, with
 * the module's fields as extras.
 */
public class MainActivity extends BaseActivity {
	/** The screen of each module code (the code the screen sends to Analytics). */
	private static final Map<String, Class<?>> SCREENS = new HashMap<String, Class<?>>();
	static {
		SCREENS.put("M001", ArticleActivity.class);
		SCREENS.put("M002", ArticleListActivity.class);
		SCREENS.put("M004", AlbumActivity.class);
		SCREENS.put("M003", CommodityActivity.class);
		SCREENS.put("M008", MessageListActivity.class);
		SCREENS.put("M015", Article3TypeListActivity.class);
		SCREENS.put("M016", BookingMainActivity.class);
		SCREENS.put("M022-1", NewShoppingCartActivity.class);
		SCREENS.put("M023", HouseBaiduActivity.class);
	}

	/**
	 * The order matches mAdapter's rows, so a tapped position indexes straight into this list.
	 */
	private final List<Map<String, String>> mModules = new ArrayList<Map<String, String>>();
	private ArrayAdapter<String> mAdapter;

	private EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 10001 && getClassName(msg).equals(ClientModuleEvent.class.getName())) {
				showModules((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ListView list = (ListView) findViewById(R.id.module_list);
		// The adapter starts empty, and rows are added as modules arrive.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openModule(mModules.get(position));
			}
		});
		ClientModuleEvent event = new ClientModuleEvent(this, Utility.getAID());
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
		// a push that AutoStartNotifyReceiver handed on while the app was not in front opens what it names
		if (!Utility.getPushCSPMID(this).equals("")) {
			// The receiver is handed an intent whose action is only the package name.
			new AutoStartNotifyReceiver().onReceive(this, new Intent(getPackageName()));
		}
	}

	@Override
	protected void onResume() {
		// Registering before super.onResume makes this screen the target for connection errors
		// while it is in front.
		ConnectionService.getInstance().setErrorMsg(this);
		super.onResume();
	}

	private void showModules(String xml) {
		try {
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("list");
			for (int i = 0; i < items.getLength(); i++) {
				Map<String, String> module = new HashMap<String, String>();
				NodeList fields = items.item(i).getChildNodes();
				for (int f = 0; f < fields.getLength(); f++) {
					// Only element children count, so whitespace text nodes between tags are
					// skipped; a repeated tag keeps its last value.
					if (fields.item(f).getNodeType() == Node.ELEMENT_NODE) {
						module.put(((Element) fields.item(f)).getTagName(), fields.item(f).getTextContent());
					}
				}
				mModules.add(module);
				mAdapter.add(module.get("title"));
			}
		} catch (Exception e) {
			// A parse failure is logged, and modules added before it stay listed.
			YoliBLog.e("module list: " + e);
		}
	}

	private void openModule(Map<String, String> module) {
		Class<?> screen = SCREENS.get(module.get("code"));
		// M017 has no fixed entry: it opens MapViewActivity when Utility.isTaiwan() is true, else
		// BaiduMapViewActivity.
		if ("M017".equals(module.get("code"))) screen = Utility.isTaiwan() ? MapViewActivity.class : BaiduMapViewActivity.class;
		if (screen == null) {
			// A code with no screen makes the tap do nothing.
			return;
		}
		Intent intent = new Intent(this, screen);
		intent.putExtra("aid", Utility.getAID());
		for (Map.Entry<String, String> field : module.entrySet()) {
			// Fields are put after aid, so a module field named aid replaces it.
			intent.putExtra(field.getKey(), field.getValue());
		}
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
