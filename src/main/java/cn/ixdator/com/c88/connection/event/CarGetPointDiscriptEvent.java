/*
 * Requests order code "9" with the API key and passes the reply to the inherited handler. Both
 * branches build the same kind of message and differ only in the what code: 10001 for a reply
 * other than "Error" and 10004 for "Error". Only the former is followed by the chained sub-event.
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

public class CarGetPointDiscriptEvent extends ConnectionEvent {
	private String API_TYPE = "9";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetPointDiscriptEvent(Context context){
		mContext = context;
		
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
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
				// The "class" entry is the fully qualified class name, so renaming or moving this
				// class changes the value that a handler keyed on it must match.
				bundler.putString("class", CarGetPointDiscriptEvent.class.getName());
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
				bundler.putString("class", CarGetPointDiscriptEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
