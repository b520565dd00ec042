/*
 * Sends a request carrying only order code "0", with no API key, and passes the reply to the
 * inherited handler. A reply other than "Error" is posted with what 10001, and then the chained
 * sub-event runs. "Error" is posted with what 10004.
 */
package cn.ixdator.com.c88.connection.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CarGetTimeEvent extends ConnectionEvent {

	private String API_TYPE = "0";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetTimeEvent(Context context){
		
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		// No auth_id is added, so the list holds just this one pair and the class needs no Utility
		// import.
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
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
				bundler.putString("class", CarGetTimeEvent.class.getName());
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
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", CarGetTimeEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
