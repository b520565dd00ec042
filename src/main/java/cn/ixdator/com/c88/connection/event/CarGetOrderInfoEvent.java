/*
 * Sends a login id and password with order code "13" and the API key, then reports the server's
 * reply through the inherited handler. The reply is posted with what 10001 unless it is exactly
 * "Error", which is posted with what 10004. Only the first case goes on to the chained sub-event.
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

public class CarGetOrderInfoEvent extends ConnectionEvent {
	
	private String API_TYPE = "13";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetOrderInfoEvent(Context context , String loginID, String loginPWD){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		nameValuePairs.add(new BasicNameValuePair("login_id", loginID));
		// Both credentials are sent as given, and the parameters go out in the order order,
		// login_id, login_pwd, auth_id.
		nameValuePairs.add(new BasicNameValuePair("login_pwd", loginPWD));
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
				bundler.putString("class", CarGetOrderInfoEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
			// A failed request never reaches this, so chained events run only after a good reply.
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
				bundler.putString("class", CarGetOrderInfoEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
