/*
 * Sends one form-encoded request through the inherited carHttpPost and reports the reply to a
 * Handler. The request carries a product, pickup and return dates and times, a car model and a
 * location. The constructor builds the parameter list once, and post() sends it. The reply is
 * tagged with this class name so that a shared Handler can tell replies apart. A chained sub-event
 * runs only when the reply is anything other than the literal "Error".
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

public class CarGetTotalEvent extends ConnectionEvent {
	/**
	 * Filled only in the constructor, so every post() call resends the same parameters in the same
	 * order, with "order" first and "auth_id" last.
	 */
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "6";

    public CarGetTotalEvent(Context context, String product_id, String pickup_date, String pickup_time,
                            String return_date, String return_time, String carmodel_id, String location_id){
        this.mContext = context;
        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("product_id", product_id));
        nameValuePairs.add(new BasicNameValuePair("pickup_date", pickup_date));
        nameValuePairs.add(new BasicNameValuePair("pickup_time", pickup_time));
        nameValuePairs.add(new BasicNameValuePair("return_date", return_date));
        nameValuePairs.add(new BasicNameValuePair("return_time", return_time));
        nameValuePairs.add(new BasicNameValuePair("carmodel_id", carmodel_id));
        nameValuePairs.add(new BasicNameValuePair("location_id", location_id));
        // The key is read from Utility.getCarAPIKey() once, when the object is built, not each
        // time post() runs.
        nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
    }

    @Override
    public void post() {
        // resp must not be null, since equals is called on it right away.
        String resp = carHttpPost(nameValuePairs, mContext);

        // Only an exact, case-sensitive match with "Error" counts as failure, so an empty reply or
        // "error" still takes the success path.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", CarGetTotalEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // Chaining happens only after a non-"Error" reply; on failure the sub-event is never
            // posted.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", CarGetTotalEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
