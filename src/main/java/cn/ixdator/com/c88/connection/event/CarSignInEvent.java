/*
 * Sends account details through carHttpPost: a login id and password with a member name, mobile
 * number and email, plus the key from Utility.getCarAPIKey(). The reply string reaches the Handler
 * as message 10001, or as 10004 when it is exactly "Error". Both carry this class name under
 * "class", and only the first case goes on to post mSubEvent.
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

public class CarSignInEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "16";
	
	/**
	 * The five strings are stored as given, with no check for null, empty or format, and are sent
	 * under the names login_id, login_pwd, member_name, mobile_no and email.
	 */
	public CarSignInEvent(Context context, String loginID, String loginPWD, String member_name,
                          String mobile_no, String email){
        this.mContext = context;
        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("login_id", loginID));
        nameValuePairs.add(new BasicNameValuePair("login_pwd", loginPWD));
        nameValuePairs.add(new BasicNameValuePair("member_name", member_name));
        nameValuePairs.add(new BasicNameValuePair("mobile_no", mobile_no));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
	}

    @Override
    public void post() {
        String resp = carHttpPost(nameValuePairs, mContext);

        // Because equals is called directly on resp, a null reply would throw here rather than
        // take either branch.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", CarSignInEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // A follow-up event set on this object runs only after a successful reply.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                // The failure message keeps the same "class" tag, so the Handler tells events
                // apart the same way for both outcomes.
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", CarSignInEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
