/*
 * Sends order get_shopcar3_branch_list with the module ids, lat, lng and the four area ids smcoid,
 * smsid, smcid and smaid. It reports the body to mHandler as what 10001, or 10004 for "Error".
 * Unlike the other events, both replies also carry mGetBranchType in arg1, which the caller sets
 * through setGetBranchType before post().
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
 * Fetches a branch shop's branches: those of an area (the four area ids), or, with lat and lng,
 * those nearest that position, nearest first. The reply carries the branch type in arg1 (0 by
 * area, 1 by location).
 */
public class GetBranchEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_shopcar3_branch_list";
    /**
     * Defaults to 0, so an event whose type is never set reports 0 in arg1.
     */
    private int mGetBranchType = 0;

	/**
	 * The four values after apid are null at every call in the app and nothing tells what they
	 * would carry, so they are not sent.
	 */
	public GetBranchEvent(Context context, String aid, String moid, String apid, String unused1,
			String unused2, String unused3, String unused4, String lat, String lng, String smcoid,
			String smsid, String smcid, String smaid){
        // All six location pairs are sent every time. A null lat and lng go out as "lat=&lng=",
        // and absent area ids likewise.
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("moid", moid));
        nameValuePairs.add(new BasicNameValuePair("apid", apid));
        nameValuePairs.add(new BasicNameValuePair("lat", lat));
        nameValuePairs.add(new BasicNameValuePair("lng", lng));
        nameValuePairs.add(new BasicNameValuePair("smcoid", smcoid));
        nameValuePairs.add(new BasicNameValuePair("smsid", smsid));
        nameValuePairs.add(new BasicNameValuePair("smcid", smcid));
        nameValuePairs.add(new BasicNameValuePair("smaid", smaid));
	}

	/**
	 * Call before post(); the value is copied into arg1 of whichever reply is sent.
	 */
	public void setGetBranchType(int type) {
		mGetBranchType = type;
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                // arg1 is set on success and failure alike, so a receiver can tell which kind of
                // branch request failed.
                msg.arg1 = mGetBranchType;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", GetBranchEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // Chained only after success, after the reply with its arg1 is queued.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.arg1 = mGetBranchType;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", GetBranchEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
