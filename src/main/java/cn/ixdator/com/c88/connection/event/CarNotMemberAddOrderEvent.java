/*
 * Sends an order request with no member login. It carries the rental product, pickup and return
 * dates and times, a car model, separate pickup and return locations, and a contact name, phone,
 * email and attachment text. The constructor builds the full parameter list once; post() sends it
 * with carHttpPost and passes the reply string to the Handler, tagged with this class name. Any
 * reply other than "Error" becomes message 10001 and then posts mSubEvent; "Error" becomes 10004
 * with no chaining.
 */
package cn.ixdator.com.c88.connection.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import cn.ixdator.com.c88.tool.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CarNotMemberAddOrderEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "17";

	/**
	 * All twelve string arguments are added as given, with no null or empty check; the context is
	 * kept for the later post() call.
	 */
	public CarNotMemberAddOrderEvent(Context context, String product_id, String pickup_date, String pickup_time,
                                     String return_date, String return_time, String carmodel_id, String pickup_location_id,
                                     String return_location_id, String name, String phone_no, String email, String attachment){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("product_id", product_id));
        nameValuePairs.add(new BasicNameValuePair("pickup_date", pickup_date));
        nameValuePairs.add(new BasicNameValuePair("pickup_time", pickup_time));
        nameValuePairs.add(new BasicNameValuePair("return_date", return_date));
        nameValuePairs.add(new BasicNameValuePair("pickup_time", pickup_time));
        nameValuePairs.add(new BasicNameValuePair("return_date", return_date));
        nameValuePairs.add(new BasicNameValuePair("return_time", return_time));
        nameValuePairs.add(new BasicNameValuePair("carmodel_id", carmodel_id));
        // Pickup and return locations go out as two separate values, whereas CarGetTotalEvent
        // sends a single location_id.
        nameValuePairs.add(new BasicNameValuePair("pickup_location_id", pickup_location_id));
        nameValuePairs.add(new BasicNameValuePair("return_location_id", return_location_id));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("phone_no", phone_no));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("attachment", attachment));
        // auth_id is fixed when the object is built, so a key that changes later is not seen by
        // post().
        nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
    }

    @Override
    public void post() {
        // resp is compared with equals at once, so it must not be null.
        String resp = carHttpPost(nameValuePairs, mContext);

        // Only the literal, case-sensitive "Error" takes the failure branch.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", CarNotMemberAddOrderEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // The sub-event is posted only after a successful reply and after the success message
            // has been queued.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                // On failure msg.obj is the string "Error" itself, and no further event is posted.
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", CarNotMemberAddOrderEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
