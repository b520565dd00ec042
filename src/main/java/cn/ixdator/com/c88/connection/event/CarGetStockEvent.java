/*
 * Sends pickup and return dates and times, a car model id and a location id with order code "7"
 * and the API key, then reports the reply to the inherited handler. All six values are stored at
 * construction. When the reply is not "Error", post() sends them, posts what 10001 and runs the
 * chained sub-event; otherwise it posts what 10004.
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

public class CarGetStockEvent extends ConnectionEvent {
	private String API_TYPE = "7";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetStockEvent(Context context, String pickup_date,
			String pickup_time, String return_date, String return_time,
			String carmodel_id, String location_id){

		mContext = context;
		
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		// Dates and times travel as separate strings exactly as passed, and nothing here checks
		// their format or whether return comes after pickup.
		nameValuePairs.add(new BasicNameValuePair("pickup_date", pickup_date));
		nameValuePairs.add(new BasicNameValuePair("pickup_time", pickup_time));
		nameValuePairs.add(new BasicNameValuePair("return_date", return_date));
		nameValuePairs.add(new BasicNameValuePair("return_time", return_time));
		nameValuePairs.add(new BasicNameValuePair("carmodel_id", carmodel_id));
		nameValuePairs.add(new BasicNameValuePair("location_id", location_id));
		nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
	}
	
	@Override
	public void post() {

		String resp = carHttpPost(nameValuePairs, mContext);
		if(resp.compareTo("Error") != 0){

			if(mHandler!= null){
				Message msg = Message.obtain(mHandler);
				msg.what = 10001;
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", CarGetStockEvent.class.getName());
				msg.setData(bundler);
				// The reply is queued before the sub-event runs, so the handler's message is
				// already in its queue when any chained request starts.
				mHandler.sendMessage(msg);
			}
			if(mSubEvent != null){
				mSubEvent.post();
			}
		}else{
			//fail
			if(mHandler != null){
				Message msg = Message.obtain(mHandler);
				msg.what = 10004;
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", CarGetStockEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
