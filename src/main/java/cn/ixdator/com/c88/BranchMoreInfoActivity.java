/*
 * Shows a titled block of text passed in through the "title" and "info" intent extras, with a back
 * button that closes the screen using the right-slide animation.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BranchMoreInfoActivity extends BaseActivity {

	private RelativeLayout mBack;
	private RelativeLayout mInfoLayot;

	private TextView mTitle;
	private TextView mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_branch_more_info);
		mTitle = (TextView) findViewById(R.id.shop_title);
		mInfo = (TextView) findViewById(R.id.branch_info);
		mBack = (RelativeLayout) findViewById(R.id.btn_back);
		mInfoLayot = (RelativeLayout) findViewById(R.id.info_layout);
		// A missing extra yields null, which setText shows as empty text.
		mInfo.setText(getIntent().getStringExtra("info"));
		mTitle.setText(getIntent().getStringExtra("title"));
		
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				
			}
		});

	}

}
