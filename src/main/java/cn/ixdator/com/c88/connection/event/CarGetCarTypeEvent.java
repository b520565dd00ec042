/*
 * Asks the server for the results tied to one product id, sending order code "4", that id and the
 * API key. The reply string is posted to the inherited handler with what 10001, or with 10004 when
 * it equals "Error". The chained sub-event runs only after a success.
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

public class CarGetCarTypeEvent extends ConnectionEvent {
	
	private String API_TYPE = "4";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	
	public CarGetCarTypeEvent(Context context , String projID){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
		// projID is sent unchanged as product_id, and like the rest of the list it is fixed at
		// construction.
		nameValuePairs.add(new BasicNameValuePair("product_id", projID));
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
				// The class name lets one handler tell apart replies that share the same what
				// codes.
				bundler.putString("class", CarGetCarTypeEvent.class.getName());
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
				bundler.putString("class", CarGetCarTypeEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
