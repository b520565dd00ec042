/*
 * Sends a get_shopcar3_area request built from the constructor's ids and reports the reply to the
 * inherited mHandler. Unlike the other events, it also copies mInfoType into arg1 of both the
 * success and the error message. Because every level of the region lookup arrives under the same
 * what codes, that label is the only thing that tells replies for different levels apart. As
 * elsewhere, mSubEvent is posted only after a non-"Error" reply.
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
 * Fetches one level of a region set: the country id (no ids given), the states of a country, the
 * cities of a state, the areas of a city, or, with all four ids, the names of that area's state,
 * city and area. The reply carries the info type in arg1.
 */
public class BranchGetAreaEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_shopcar3_area";
    /**
     * Starts at 0 and stays 0 unless setInfoType is called before post().
     */
    private int mInfoType = 0;

	public BranchGetAreaEvent(Context context, String aid, String sl_id, String cid, String smcoid,
			String smsid, String smcid, String smaid){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("sl_id", sl_id));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("smcoid", smcoid));
        nameValuePairs.add(new BasicNameValuePair("smsid", smsid));
        nameValuePairs.add(new BasicNameValuePair("smcid", smcid));
        nameValuePairs.add(new BasicNameValuePair("smaid", smaid));
	}

	/**
	 * Must be called before post() to have any effect, since post() reads the field when it builds
	 * the messages; for example, a type set to 2 comes back to the handler as arg1 2.
	 */
	public void setInfoType(int type) {
		mInfoType = type;
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                // The info type travels in arg1 rather than the Bundle, so the handler can read it
                // without unpacking the data.
                msg.arg1 = mInfoType;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", BranchGetAreaEvent.class.getName());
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
                // arg1 is set on the error message too, so the handler can tell which level of the
                // lookup failed.
                msg.arg1 = mInfoType;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", BranchGetAreaEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
