/*
 * Lists the topics of a topic type that match a search text. Passing a non-null search makes the
 * parent request GetArticle3SearchListEvent pages instead of plain topic pages.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;

/** The topics of a topic type whose title or text holds the search text, shown as the topic list shows them. */
public class Type1Article3SearchListView extends Type1Article3TopicListView {

	public Type1Article3SearchListView(Context context, String aid, String moid, String apid, String cid,
			String clt_id, String search) {
		super(context, aid, moid, apid, cid, clt_id, search);
	}
}
