/*
 * Builds an update_fb_info form from the account ids and profile fields passed to the constructor,
 * and post() sends it with the inherited httpPost. Any reply but "Error" reaches the inherited
 * mHandler as msg.obj under what 10001, and the chained mSubEvent then runs. "Error" arrives under
 * what 10004 and nothing follows. Without a handler the reply is dropped, but the sub-event still
 * runs on success.
 */
package cn.ixdator.com.c88.connection.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the signed-in user's profile (Facebook, Baidu or Weibo) to the server, which stores it.
 */
public class UpdateFBInfoEvent extends ConnectionEvent {
	/**
	 * Filled once by the constructor, so repeated posts resend identical values.
	 */
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "update_fb_info";

	public UpdateFBInfoEvent(Context context, String aid, String wmid, String user_id, String name,
			String sex, String email, String icon){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("wmid", wmid));
        nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("sex", sex));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("icon", icon));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                // obtain(mHandler) takes a pooled Message already aimed at mHandler, so
                // sendMessage queues it there for the handler's thread.
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", UpdateFBInfoEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // Runs on the calling thread after the message is queued, so chained requests go one
            // after another.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", UpdateFBInfoEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
