/*
 * Sends a login id and password along with order code "8" and the API key, then forwards the reply
 * to the inherited handler. An exact "Error" reply is reported with what 10004 and stops there.
 * Any other reply is reported with what 10001, and then the chained sub-event is posted.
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

public class CarGetPointEvent extends ConnectionEvent {
	private String API_TYPE = "8";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetPointEvent(Context context, String login_id , String login_pwd){
		mContext = context;
		
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		nameValuePairs.add(new BasicNameValuePair("login_id", login_id));
		nameValuePairs.add(new BasicNameValuePair("login_pwd", login_pwd));
		// The API key is appended last, after the credentials, and is read only once, at
		// construction.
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
				bundler.putString("class", CarGetPointEvent.class.getName());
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
				bundler.putString("class", CarGetPointEvent.class.getName());
				msg.setData(bundler);
				// With no handler, a failure leaves no trace, since nothing else is done in this
				// branch.
				mHandler.sendMessage(msg);
			}
		}
	}

}
