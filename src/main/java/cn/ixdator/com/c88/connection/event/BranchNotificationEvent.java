/*
 * Sends a get_content_send_push_message request carrying only cspm_id and reports the reply to the
 * inherited mHandler. post() calls httpPost with the two pairs and the stored context. It queues
 * what 10001 with the reply unless the reply is "Error", which gives 10004. mSubEvent is posted
 * only after success.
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
 * Fetches the push message cspm_id: the question or the order it is about.
 */
public class BranchNotificationEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_content_send_push_message";

	public BranchNotificationEvent(Context context, String cspm_id){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        // The request carries no user or app ids; cspm_id alone picks the message.
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("cspm_id", cspm_id));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        // The reply is passed on as raw text, so telling a question from an order is left to the
        // handler that parses it.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", BranchNotificationEvent.class.getName());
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
                bundler.putString("class", BranchNotificationEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
