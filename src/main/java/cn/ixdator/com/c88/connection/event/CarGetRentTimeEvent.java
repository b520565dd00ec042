/*
 * Asks the server for order code "5" with only the API key and no user input, and forwards the
 * reply to the inherited handler. The reply is posted as what 10001 and followed by the chained
 * sub-event, or posted as what 10004 when it is exactly "Error".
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

public class CarGetRentTimeEvent extends ConnectionEvent {
	
	private String API_TYPE = "5";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetRentTimeEvent(Context context){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		
		// The key is captured here, so posting the same event again reuses it.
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
				bundler.putString("class", CarGetRentTimeEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
			if(mSubEvent != null){
				// This call is made inline, so post() returns only after the sub-event's post()
				// returns.
				mSubEvent.post();
			}
		}else{
			//fail
			if(mHandler != null){
				Message msg = Message.obtain(mHandler);
				msg.what = 10004;
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", CarGetRentTimeEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
