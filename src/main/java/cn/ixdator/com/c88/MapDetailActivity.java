/*
 * Fills the detail screen from three intent extras, title, path and content, with no server call;
 * back closes it with a slide to the right.
 */
package cn.ixdator.com.c88;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ixdator.com.c88.pic.PicImageView;

/**
 * The detail page of a place on the map: its picture ("path"), title and text ("content").
 */
public class MapDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_detail);
		((TextView) findViewById(R.id.module_2_title_name)).setText(getIntent().getStringExtra("title"));
		((PicImageView) findViewById(R.id.map_detail_pic)).setPic(getIntent().getStringExtra("path"));
		((TextView) findViewById(R.id.map_detail_content)).setText(getIntent().getStringExtra("content"));
		// The right-slide pair reverses the left slide that the app's screens use when they open
		// another one.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}
}
