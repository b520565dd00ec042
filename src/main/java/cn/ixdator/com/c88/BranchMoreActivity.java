/*
 * Menu screen for a branch that opens list or info screens. onCreate reads the moid, apid, cid and
 * cps_id extras and, depending on Utility.getTicketSwitch(), shows either the ticket row or the
 * order row, never both. onClick passes those four ids, a title and a type on to
 * BranchTicketsMoreAcivity or BranchGoodsMoreAcivity, while the info row forwards only the
 * received "info" text to BranchMoreInfoActivity.
 */
package cn.ixdator.com.c88;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.ixdator.com.c88.tool.Utility;

public class BranchMoreActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * These empty defaults are overwritten in onCreate by getStringExtra, which gives null for any
	 * extra the intent lacks.
	 */
	private String apid = "";// APPID
	private String moid = "";
	private String cid = ""; // 客戶端ID
	private String cps_id = "";// 門市販售共享商品

	private RelativeLayout mTicketLayout;
	private RelativeLayout mOrderLayout;
	private RelativeLayout mInfoLayout;
	private RelativeLayout mFavorLayout;
	private RelativeLayout mQuestionLayout;
	private RelativeLayout mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_branch_more);
		mTicketLayout = (RelativeLayout) findViewById(R.id.more_ticket_layout);
		mOrderLayout = (RelativeLayout) findViewById(R.id.more_order_layout);
		mInfoLayout = (RelativeLayout) findViewById(R.id.more_info_layout);
		mFavorLayout = (RelativeLayout) findViewById(R.id.more_favor_layout);
		mQuestionLayout = (RelativeLayout) findViewById(R.id.more_qa_layout);
		mBack = (RelativeLayout) findViewById(R.id.btn_back);

		mTicketLayout.setOnClickListener(this);
		mOrderLayout.setOnClickListener(this);
		mInfoLayout.setOnClickListener(this);
		mFavorLayout.setOnClickListener(this);
		mQuestionLayout.setOnClickListener(this);
		mBack.setOnClickListener(this);

		moid = getIntent().getStringExtra("moid");
		apid = getIntent().getStringExtra("apid");
		cid = getIntent().getStringExtra("cid");
		cps_id = getIntent().getStringExtra("cps_id");

		// Any non-zero switch value selects the ticket entry, and zero selects the order entry.
		if (Utility.getTicketSwitch() != 0) {
			mTicketLayout.setVisibility(View.VISIBLE);
			mOrderLayout.setVisibility(View.GONE);
		} else {
			mTicketLayout.setVisibility(View.GONE);
			mOrderLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View view) {
		Intent mIntent;
		switch (view.getId()) {
		// Forward navigation uses the left-slide animation pair, and the back button uses the
		// right-slide pair right after finish.
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// The ticket list gets the literal type 1, whereas the goods rows use the
		// BranchGoodsMoreAcivity constants.
		case R.id.more_ticket_layout:
			mIntent = new Intent(this, BranchTicketsMoreAcivity.class);
			mIntent.putExtra("title",
					getResources().getString(R.string.more_order));
			mIntent.putExtra("type", 1);
			mIntent.putExtra("moid", moid);
			mIntent.putExtra("apid", apid);
			mIntent.putExtra("cid", cid);
			mIntent.putExtra("cps_id", cps_id);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.more_order_layout:
			mIntent = new Intent(this, BranchGoodsMoreAcivity.class);
			mIntent.putExtra("title",
					getResources().getString(R.string.more_order));
			mIntent.putExtra("type", BranchGoodsMoreAcivity.MORE_ORDER);
			mIntent.putExtra("moid", moid);
			mIntent.putExtra("apid", apid);
			mIntent.putExtra("cid", cid);
			mIntent.putExtra("cps_id", cps_id);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		// The info screen needs no ids, only the title, type 0 and the "info" string this activity
		// itself received.
		case R.id.more_info_layout:
			mIntent = new Intent(this, BranchMoreInfoActivity.class);
			mIntent.putExtra("title",
					getResources().getString(R.string.more_info));
			mIntent.putExtra("type", 0);
			mIntent.putExtra("info", getIntent().getStringExtra("info"));
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.more_favor_layout:
			mIntent = new Intent(this, BranchGoodsMoreAcivity.class);
			mIntent.putExtra("title",
					getResources().getString(R.string.more_favor));
			mIntent.putExtra("type", BranchGoodsMoreAcivity.MORE_FAVOR);
			mIntent.putExtra("moid", moid);
			mIntent.putExtra("apid", apid);
			mIntent.putExtra("cid", cid);
			mIntent.putExtra("cps_id", cps_id);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.more_qa_layout:
			mIntent = new Intent(this, BranchGoodsMoreAcivity.class);
			mIntent.putExtra("title",
					getResources().getString(R.string.more_qa));
			mIntent.putExtra("type", BranchGoodsMoreAcivity.MORE_QA);
			mIntent.putExtra("moid", moid);
			mIntent.putExtra("apid", apid);
			mIntent.putExtra("cid", cid);
			mIntent.putExtra("cps_id", cps_id);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}

	}

}
