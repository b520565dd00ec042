/*
 * Shows a remote picture, fetched through ImageLoader, in a full-size child ImageView; mUrl holds
 * the latest request so that answers to earlier requests are dropped.
 */
package cn.ixdator.com.c88.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.ixdator.com.c88.R;

/** A picture loaded from a URL into its ImageView pic_imageView. */
public class PicImageView extends FrameLayout {
	private ImageView mImage;
	private Bitmap mBitmap;
	private String mUrl;

	public PicImageView(Context context) {
		this(context, null);
	}

	public PicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImage = new ImageView(context);
		mImage.setId(R.id.pic_imageView);
		addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setPic(String url) {
		// Recorded even for null or "", so a load still in flight for the old url no longer
		// matches and is ignored, while the shown picture stays.
		mUrl = url;
		if (url == null || url.length() == 0) {
			return;
		}
		ImageLoader.getPicBitmap(getContext(), url, new LoadCallback() {
			@Override
			public void result(int status, String resultUrl, Object obj) {
				// Failures and answers for an older url leave the current picture unchanged.
				if (status == LOAD_SUCCESS && resultUrl.equals(mUrl)) {
					setImageByBitmap((Bitmap) obj);
				}
			}
		});
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setImageByBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImage.setImageBitmap(bitmap);
	}
}
