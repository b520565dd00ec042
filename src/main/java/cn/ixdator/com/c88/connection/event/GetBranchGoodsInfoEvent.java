/*
 * Sends one form POST for a single goods item and passes the raw reply text to a handler. The
 * constructor builds the parameter list once, with "order" first. post() then sends it and marks
 * the reply as success (what 10001) or failure (what 10004). Only on success does it start the
 * chained event. mHandler and mSubEvent are read only inside post(), so they must be set before it
 * runs.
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
 * Fetches one goods item (sg_id) of a branch (cps_id) with its spec groups and their options.
 */
public class GetBranchGoodsInfoEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    /**
     * Sent as the first "order" value of every request this class makes.
     */
    private String  API_TYPE = "get_shopcar3_goods_info";

	public GetBranchGoodsInfoEvent(Context context, String aid, String moid, String apid, String cid, String cps_id,
			String sg_id){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("moid", moid));
        nameValuePairs.add(new BasicNameValuePair("apid", apid));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("cps_id", cps_id));
        nameValuePairs.add(new BasicNameValuePair("sg_id", sg_id));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        // Only the exact, case-sensitive text "Error" counts as failure, so any other reply goes
        // to the handler as success.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                // Message.obtain reuses a pooled Message whose target is already mHandler, which
                // is why sendMessage below needs no other handler reference.
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", GetBranchGoodsInfoEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // The chained event runs only after a successful reply, so a failure here stops the
            // whole chain.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", GetBranchGoodsInfoEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
