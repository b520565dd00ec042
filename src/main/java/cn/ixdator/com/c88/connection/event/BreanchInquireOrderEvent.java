/*
 * Sends a get_content_shopcar3_order_find request from pairs fixed in the constructor and reports
 * the reply to the inherited mHandler. post() sends the pairs with the stored context through
 * httpPost. A reply other than "Error" is delivered as what 10001 and is followed by posting
 * mSubEvent. An "Error" reply is delivered as 10004, and no chained event runs.
 */
package cn.ixdator.com.c88.connection.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches the user's orders at the shop, a page from start, or with oid the one order with its goods
 * and their options.
 */
public class BreanchInquireOrderEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_content_shopcar3_order_find";

	public BreanchInquireOrderEvent(Context context, String aid, String cid, String wmid, String fb_id, String start, String oid, String apid){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("wmid", wmid));
        nameValuePairs.add(new BasicNameValuePair("fb_id", fb_id));
        // start and oid are both always sent, so a caller wanting one order still passes some
        // start value, and a caller wanting a page still passes some oid.
        nameValuePairs.add(new BasicNameValuePair("start", start));
        nameValuePairs.add(new BasicNameValuePair("oid", oid));
        nameValuePairs.add(new BasicNameValuePair("apid", apid));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        // Whether the list or the single order came back is not known here; the handler gets the
        // raw text under 10001 either way.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", BreanchInquireOrderEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                // The class name is spelled as it stands, with "Breanch", so a handler matching on
                // the "class" string must use that exact name.
                bundler.putString("class", BreanchInquireOrderEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
