/*
 * Posts a location-based house query and returns the raw reply to a handler, tagged with a
 * caller-chosen int. The constructor fixes the query parameters, including the string type sent to
 * the server. setType stores a separate local int that post() copies into arg1 of both the success
 * and the failure message. A handler that issues list and map requests can then route each reply.
 * On success only, a chained event follows.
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
 * Fetches the houses within range metres of lat/lng (decimal degrees), nearest first: type "1" one
 * page of the list from start, type "2" all of them for the map. The reply carries the type set by
 * setType in arg1.
 */
public class GetHouseListEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_house_list";
    /**
     * Defaults to 0, so a reply from an event whose setType was never called carries arg1 0;
     * nothing ties it to the type string sent to the server.
     */
    private int mType = 0;

	public GetHouseListEvent(Context context, String aid, String apid, String moid, String lat,
			String lng, String range, String type, String start){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("apid", apid));
        nameValuePairs.add(new BasicNameValuePair("moid", moid));
        nameValuePairs.add(new BasicNameValuePair("lat", lat));
        nameValuePairs.add(new BasicNameValuePair("lng", lng));
        nameValuePairs.add(new BasicNameValuePair("range", range));
        nameValuePairs.add(new BasicNameValuePair("type", type));
        nameValuePairs.add(new BasicNameValuePair("start", start));
	}

	/**
	 * Must be called before post(), because the value is read only when the message is built; for
	 * example, setType(2) makes both reply messages carry arg1 2.
	 */
	public void setType(int type) {
		mType = type;
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                // arg1 is the only field that tells a list reply from a map reply, since both
                // carry what 10001 and the same class name.
                msg.arg1 = mType;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", GetHouseListEvent.class.getName());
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
                // The type is echoed on failure too, so the handler can clear the right view when
                // the request fails.
                msg.arg1 = mType;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", GetHouseListEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
