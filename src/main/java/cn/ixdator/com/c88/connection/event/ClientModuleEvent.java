/*
 * Uses the inherited httpPost rather than carHttpPost and sends no auth_id; the request holds only
 * the order name and an aid. Reply handling matches the car events: 10001 with the reply and class
 * name on success, 10004 for the literal "Error", and mSubEvent chained only on success.
 */
package cn.ixdator.com.c88.connection.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClientModuleEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    /**
     * Here the order value is a text name rather than a numeric code, but it is sent under the
     * same "order" parameter.
     */
    private String  API_TYPE = "get_client_module_list";
	
	public ClientModuleEvent(Context context, String aid){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
	}

    @Override
    public void post() {
        // httpPost is a separate inherited method from carHttpPost; this class does not choose the
        // endpoint.
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", ClientModuleEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // As in the other events, chaining is skipped entirely when the reply is "Error".
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", ClientModuleEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
