/*
 * Sends order code "3", a product id and the API key to the server and hands the reply to the
 * inherited handler. Success posts what 10001 and then runs the chained sub-event on this thread.
 * An "Error" reply posts what 10004, and nothing further runs.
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

public class CarGetLocationEvent extends ConnectionEvent {
	
	private String API_TYPE = "3";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetLocationEvent(Context context, String projID){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		nameValuePairs.add(new BasicNameValuePair("product_id", projID));
		nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
	}
	
	@Override
	public void post() {
		String resp = carHttpPost(nameValuePairs, mContext);
		if(resp.compareTo("Error") != 0){

			// With no handler set, a success is silently dropped, but the sub-event below still
			// runs.
			if(mHandler!= null){
				Message msg = Message.obtain(mHandler);
				msg.what = 10001;
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", CarGetLocationEvent.class.getName());
				msg.setData(bundler);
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
				// msg.obj is always the string "Error" here, because that is the only value that
				// reaches this branch.
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", CarGetLocationEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
