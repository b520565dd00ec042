/*
 * Requests order code "2" with a member flag and the API key, then reports the reply to the
 * inherited handler. The flag is picked from the stored username at construction time. post()
 * sends the fixed list, posting what 10001 and running the chained sub-event on success, or
 * posting what 10004 when the reply is "Error".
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

public class CarGetProjectEvent extends ConnectionEvent {
	
	private String API_TYPE = "2";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;

	
	public CarGetProjectEvent(Context context){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		
		// "2" when no user is logged in, "1" otherwise
		if(Utility.carGetUsername().equals(""))
		{
			nameValuePairs.add(new BasicNameValuePair("member", "2"));
		}
		else
		{
			nameValuePairs.add(new BasicNameValuePair("member", "1"));
		}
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
				bundler.putString("class", CarGetProjectEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
			// The sub-event runs only when this reply succeeded.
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
				bundler.putString("class", CarGetProjectEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
