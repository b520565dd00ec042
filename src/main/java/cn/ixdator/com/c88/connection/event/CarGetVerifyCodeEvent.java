/*
 * Posts a login id and the key from Utility.getCarAPIKey() through carHttpPost. The reply goes to
 * the Handler as message 10001, or as 10004 when it is the literal "Error". The Bundle stores this
 * class name under "class" so one Handler can serve several event types.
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

public class CarGetVerifyCodeEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "20";
	
	public CarGetVerifyCodeEvent(Context context, String id){
		this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        // The id argument is sent under the name "login_id"; null or empty values are added
        // unchanged, as nothing here checks them.
        nameValuePairs.add(new BasicNameValuePair("login_id", id));
        nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
	}

    @Override
    public void post() {
        String resp = carHttpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", CarGetVerifyCodeEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // The follow-up event runs only after a successful reply, and only after the success
            // message has been handed to the Handler.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                // The failure message has the same shape as the success message; msg.obj still
                // holds resp, which on this path is always "Error".
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", CarGetVerifyCodeEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
