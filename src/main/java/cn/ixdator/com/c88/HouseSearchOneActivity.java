/*
 * Builds a house-search filter by walking a three-level region list that is loaded from the server
 * step by step. Every lookup is a BranchGetAreaEvent whose info type says what to fetch. mHandler
 * parses each reply and either stores the county, fills one level's rows or reads the area's
 * position. Choosing a row resets the levels below it and requests the next one, and OK ends in
 * done(), which writes the filter into Utility.
 */
package cn.ixdator.com.c88;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchGetAreaEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.object.AreaObject;
import cn.ixdator.com.c88.tool.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The house search: a text and a choice of state, city and area from the region set sl_id, whose
 * levels come as the branch shop gets them (the county is the set's country). OK stores the
 * filter, with the chosen area's position, in Utility and returns RESULT_OK; back returns none.
 */
public class HouseSearchOneActivity extends BaseActivity implements OnClickListener {

	private String aid, cid, sl_id;
	/**
	 * These stay empty until a reply sets them; with no area chosen, no position is fetched and
	 * done() stores them as they stand.
	 */
	private String county = "", lat = "", lng = "";
	private EditText mText;
	private Button[] mPickers;
	/** The rows of the state, city and area levels, and the row chosen at each level, or null. */
	private final List<List<AreaObject>> mLevels = new ArrayList<List<AreaObject>>();
	/**
	 * Index 0 is the state, 1 the city and 2 the area, matching mPickers, mLevels and mLabels.
	 */
	private final AreaObject[] mChosen = new AreaObject[3];
	private final int[] mLabels = {R.string.branch_state, R.string.branch_city, R.string.branch_area};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_search_one);
		((TextView) findViewById(R.id.module_2_title_name)).setText(R.string.house_search);
		mText = (EditText) findViewById(R.id.search_text);
		mPickers = new Button[] {(Button) findViewById(R.id.search_state), (Button) findViewById(R.id.search_city),
				(Button) findViewById(R.id.search_area)};
		for (Button picker : mPickers) {
			picker.setOnClickListener(this);
			// Adding one row list per picker keeps mLevels index-aligned with mPickers.
			mLevels.add(new ArrayList<AreaObject>());
		}
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		aid = getIntent().getStringExtra("aid");
		cid = getIntent().getStringExtra("cid");
		sl_id = getIntent().getStringExtra("sl_id");
		// as in the branch shop: the set's country id first, then its states
		request(0);
	}

	/** Asks for the level below the ids chosen so far (info type 0-3), or for the chosen area (4). */
	private void request(int infoType) {
		// All three chosen ids go with every request, and levels not chosen yet are sent as empty.
		BranchGetAreaEvent event = new BranchGetAreaEvent(this, aid, sl_id, cid, county, id(0), id(1), id(2));
		event.setInfoType(infoType);
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	private String id(int level) {
		AreaObject a = mChosen[level];
		// Each level's row is identified by its own field: smsid for a state, smcid for a city,
		// smaid for an area.
		return a == null ? "" : level == 0 ? a.smsid : level == 1 ? a.smcid : a.smaid;
	}

	private static String name(AreaObject a, int level) {
		return level == 0 ? a.state : level == 1 ? a.city : a.area;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_ok:
				// the chosen area's position comes with its record
				if (mChosen[2] != null) {
					request(4);
				} else {
					done();
				}
				break;
			default:
				// A picker click is mapped to its level by finding the button in mPickers.
				for (int level = 0; level < mPickers.length; level++) {
					if (v == mPickers[level]) {
						choose(level);
					}
				}
		}
	}

	private void choose(final int level) {
		final List<AreaObject> rows = mLevels.get(level);
		// A level whose rows have not arrived yet opens a dialog with no items.
		String[] names = new String[rows.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = name(rows.get(i), level);
		}
		new AlertDialog.Builder(this).setTitle(mLabels[level]).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen row is kept by reference, and its ids are read when the next request
				// or done() runs.
				mChosen[level] = rows.get(which);
				mPickers[level].setText(name(rows.get(which), level));
				// a choice clears the levels below it and loads the next one
				for (int below = level + 1; below < mPickers.length; below++) {
					mChosen[below] = null;
					mLevels.get(below).clear();
					mPickers[below].setText(mLabels[below]);
				}
				// Example: choosing a state (level 0) sends info type 2, whose reply fills the
				// cities; a city sends type 3 for the areas; an area sends nothing.
				if (level < 2) {
					request(level + 2);
				}
			}
		}).show();
	}

	private void done() {
		Utility.setSearchFilter(mText.getText().toString(), county, id(0), id(1), id(2), lat, lng);
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private static String text(Element root, String tag) {
		Node node = root.getElementsByTagName(tag).item(0);
		return node == null ? "" : node.getTextContent();
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(BranchGetAreaEvent.class.getName()) && msg.what == 10001) {
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
							new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))).getDocumentElement();
					NodeList items = root.getElementsByTagName("list");
					// arg1 is compared with the info types request() sends: 0 gives the county, 4
					// the position, and 1 to 3 fill level arg1 - 1 (1 states, 2 cities, 3 areas).
					switch (msg.arg1) {
						case 0:
							county = text(root, "smcoid");
							// The county must be known before states are asked for, since every
							// request carries it.
							request(1);
							break;
						case 4:
							lat = text(root, "lat");
							lng = text(root, "lng");
							// OK waited for this reply, so the filter is saved only once the
							// position is in.
							done();
							break;
						default:
							List<AreaObject> rows = mLevels.get(msg.arg1 - 1);
							// Clearing first makes a repeated reply replace the rows instead of
							// adding to them; the picker's label is left as it is.
							rows.clear();
							for (int i = 0; i < items.getLength(); i++) {
								AreaObject row = new AreaObject();
								row.setAreaData(items.item(i).getChildNodes());
								rows.add(row);
							}
					}
				} catch (SAXException | IOException | ParserConfigurationException e) {
					// A reply that fails to parse leaves the level as it was, and for type 4 it
					// never reaches done().
					e.printStackTrace();
				}
			}
		}
	};
}
