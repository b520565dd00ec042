/*
 * Posts a login id and password, plus the key from Utility.getCarAPIKey(), through carHttpPost and
 * forwards the raw reply string to the Handler. Success and failure differ only in msg.what, 10001
 * versus 10004, and in whether mSubEvent is posted afterwards. Both messages carry this class name
 * under "class".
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

public class CarLoginEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "1";
	
	public CarLoginEvent(Context context, String loginID, String loginPWD){
        this.mContext = context;
        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("login_id", loginID));
        // The password is added exactly as given; this class applies no encoding to it.
        nameValuePairs.add(new BasicNameValuePair("login_pwd", loginPWD));
        nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
	}

    @Override
    public void post() {
        String resp = carHttpPost(nameValuePairs, mContext);

        // Failure means the reply equals "Error" exactly; any other text, empty included, is
        // passed on as a success.
        if (!resp.equals("Error")){//符合条件的返回
            // With no Handler set, the reply is dropped, but the sub-event below still runs on
            // success.
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", CarLoginEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", CarLoginEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
