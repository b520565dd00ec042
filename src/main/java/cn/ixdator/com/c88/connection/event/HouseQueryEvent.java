/*
 * Runs a filtered house search and returns the raw reply to a handler, tagged with a caller-chosen
 * int. The constructor fixes the search text, region ids, position, range and start in one
 * parameter list. setType stores a separate local value that post() copies into arg1 on both
 * outcomes. Each message therefore carries what 10001 or 10004, the reply text, this class name
 * and that tag. Only a successful reply starts the chained event.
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
 * Fetches the houses matching a search: text in the name or description and the county, state,
 * city and area ids ("" for any), nearest lat/lng first; one page from start for the list, or all
 * with no start for the map. Longitude comes before latitude. The reply carries the type set by
 * setType in arg1.
 */
public class HouseQueryEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "house_query";
    /**
     * Starts at 0 and is not sent to the server; it only labels the reply message.
     */
    private int mType = 0;

	/**
	 * With fourteen string arguments, a swap compiles silently; note that lng precedes lat here,
	 * the reverse of GetHouseListEvent.
	 */
	public HouseQueryEvent(Context context, String aid, String apid, String cid, String moid,
			String search_data, String county, String state, String city, String area, String lng,
			String lat, String range, String start){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("apid", apid));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("moid", moid));
        // An unmatched search_data leaves the filtering to the region ids and range; nothing here
        // checks that any filter is present.
        nameValuePairs.add(new BasicNameValuePair("search_data", search_data));
        nameValuePairs.add(new BasicNameValuePair("county", county));
        nameValuePairs.add(new BasicNameValuePair("state", state));
        nameValuePairs.add(new BasicNameValuePair("city", city));
        nameValuePairs.add(new BasicNameValuePair("area", area));
        nameValuePairs.add(new BasicNameValuePair("lng", lng));
        nameValuePairs.add(new BasicNameValuePair("lat", lat));
        nameValuePairs.add(new BasicNameValuePair("range", range));
        // Whether start is given decides between a page for the list and the full set for the map,
        // as the class comment says; the pair is added in both cases.
        nameValuePairs.add(new BasicNameValuePair("start", start));
	}

	/**
	 * Call this before post(); for example, a map search set to 2 and a list search left at 0 can
	 * share one handler and be told apart by arg1.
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
                // Both the list and the map requests use what 10001 and the same class tag, so
                // arg1 is the only field that routes the reply.
                msg.arg1 = mType;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", HouseQueryEvent.class.getName());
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
                // The tag is kept on failure too, so the handler can reset the right view when the
                // search fails.
                msg.arg1 = mType;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", HouseQueryEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
