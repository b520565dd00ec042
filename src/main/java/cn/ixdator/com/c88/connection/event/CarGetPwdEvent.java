/*
 * Sends a login id with order code "18" and the API key and relays the server's reply to the
 * inherited handler. post() reports a reply other than "Error" as what 10001 and then runs the
 * chained sub-event. An "Error" reply is reported as what 10004.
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

public class CarGetPwdEvent extends ConnectionEvent {

	private String API_TYPE = "18";// 发送密码API值 
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	public CarGetPwdEvent(Context context, String login_id){
	
		mContext = context;
		
		nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		// login_id is the only user value sent, and it is passed through unchanged.
		nameValuePairs.add(new BasicNameValuePair("login_id", login_id));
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
				// The class name in the data identifies this event to a handler that is shared
				// with other events.
				bundler.putString("class", CarGetPwdEvent.class.getName());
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
				bundler.putString("class", CarGetPwdEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
