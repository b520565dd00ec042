/*
 * Shows one house fetched from the server and starts a route to it. onCreate sends a
 * GetHouseInfoEvent through ConnectionService's queue. Its reply arrives in mHandler, which parses
 * the XML and fills the name, address, description and picture. The route button reads the user's
 * position and the house's coordinates from the starting intent.
 */
package cn.ixdator.com.c88;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetHouseInfoEvent;
import cn.ixdator.com.c88.object.HouseObject;
import cn.ixdator.com.c88.pic.PicImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One house (ho_id): its picture, name, address and description, and a driving route to it
 * (latDes/lngDes). The user's position comes as lat/lng, a double with a fix, else the text "0"
 * or "-1".
 */
public class HouseDetailActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_detail);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.module_2_title_name)).setText(intent.getStringExtra("title"));
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_route).setOnClickListener(this);

		// The five ids from the starting intent go to the server unchanged; the title extra is
		// only shown.
		GetHouseInfoEvent event = new GetHouseInfoEvent(this, intent.getStringExtra("aid"),
				intent.getStringExtra("apid"), intent.getStringExtra("moid"), intent.getStringExtra("cid"),
				intent.getStringExtra("ho_id"));
		event.setHandler(mHandler);
		ConnectionService.getInstance().addAction(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_route:
				// Any value that is not a Double, the text forms included, means there is no fix,
				// so no route is started.
				if (!(getIntent().getExtras().get("lat") instanceof Double)) {
					Toast.makeText(this, R.string.gps_error, Toast.LENGTH_SHORT).show();
					break;
				}
				// BaiduRouteActivity takes the destination in microdegrees
				Intent route = new Intent(this, BaiduRouteActivity.class);
				// Example: a latDes of "25.5" is put as the double 2.55E7.
				route.putExtra("enlat", Double.parseDouble(getIntent().getStringExtra("latDes")) * 1E6);
				route.putExtra("enlon", Double.parseDouble(getIntent().getStringExtra("lngDes")) * 1E6);
				startActivity(route);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
		}
	}

	EventHandler mHandler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Only a successful reply (what 10001) of this event is handled; all other messages
			// are ignored.
			if (getClassName(msg).equals(GetHouseInfoEvent.class.getName()) && msg.what == 10001) {
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
							new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8")))).getDocumentElement();
					// Only the first list2 element is read; with none, the screen keeps its empty
					// fields.
					Node item = root.getElementsByTagName("list2").item(0);
					if (item != null) {
						HouseObject house = new HouseObject();
						house.setHouseData(item.getChildNodes());
						((TextView) findViewById(R.id.house_name)).setText(house.ho_name);
						((TextView) findViewById(R.id.house_address)).setText(house.ho_address);
						((TextView) findViewById(R.id.house_intro)).setText(house.intro);
						((PicImageView) findViewById(R.id.house_pic)).setPic(house.icon);
					}
				} catch (SAXException | IOException | ParserConfigurationException e) {
					// A malformed reply is only logged, and the fields stay blank.
					e.printStackTrace();
				}
			}
		}
	};
}
