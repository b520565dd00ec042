/*
 * Sends a favourites query whose meaning depends on which optional ids the caller fills in, and
 * hands the raw reply to a handler. All seven values are fixed in the constructor, and each is
 * always sent, even when a given mode does not use it. post() posts what 10001 or 10004 with the
 * reply and class name, and starts a chained event only after success.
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
 * With sg_id, asks whether that goods item is a favourite of the user (count 1 or 0); without it,
 * lists the user's favourite goods, a page from start.
 */
public class GetMyFavorGoodsEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_my_favor_goods";

	public GetMyFavorGoodsEvent(Context context, String aid, String cid, String cps_id, String sg_id, String start,
			String fb_id){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("cps_id", cps_id));
        // Whether sg_id is set decides the mode described in the class comment; the pair is added
        // either way, so the server, not this code, tells the two modes apart.
        nameValuePairs.add(new BasicNameValuePair("sg_id", sg_id));
        nameValuePairs.add(new BasicNameValuePair("start", start));
        // fb_id is sent last and identifies the user whose favourites are read.
        nameValuePairs.add(new BasicNameValuePair("fb_id", fb_id));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", GetMyFavorGoodsEvent.class.getName());
                msg.setData(bundler);
                // The handler receives either a count or a list in obj for the same what code, so
                // it must know which mode it asked for.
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
                bundler.putString("class", GetMyFavorGoodsEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
