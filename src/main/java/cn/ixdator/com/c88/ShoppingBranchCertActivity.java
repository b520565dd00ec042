package cn.ixdator.com.c88;

import android.os.Bundle;
import android.widget.TextView;

/**
 * A branch's goods and cart, opened by the branch shop with the chosen branch's cps_id. For now it
 * only takes its extras and shows the title; the branch goods issue fills it in.
 */
public class ShoppingBranchCertActivity extends BaseActivity {
	private String aid = "";
	private String moid = "";
	private String apid = "";
	private String cid = "";
	private String title = "";
	private String cps_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aid = getIntent().getStringExtra("aid");
		moid = getIntent().getStringExtra("moid");
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		title = getIntent().getStringExtra("title");
		cps_id = getIntent().getStringExtra("cps_id");
		TextView titleView = new TextView(this);
		titleView.setText(title);
		setContentView(titleView);
	}
}
