/*
 * Adds no behaviour to FacebookLoginView; it only gives layouts a separate class name to declare.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Facebook login widget of a reply screen: FacebookLoginView under the name the comment views
 * declare it by.
 */
public class FacebookLoginReplyView extends FacebookLoginView {

	public FacebookLoginReplyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
