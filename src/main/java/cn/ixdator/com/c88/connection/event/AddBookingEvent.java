/*
 * Sends a booking request for one store as a form post and passes the server's reply to the
 * handler. The constructor builds all the parameters, with order naming the server operation and
 * the rest passed through as given. post() sends them from the calling thread, which is
 * ConnectionService's worker when the event is queued there.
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
 * Books a store for a time (epoch seconds); the server answers a message, or an error when the
 * slot is taken.
 */
public class AddBookingEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "add_booking";

	public AddBookingEvent(Context context, String aid, String cid, String wmid, String bsid,
			String name, String tel, String mail, String time, String people, String memo){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        // The parameters go in this fixed order, and their values are sent as given with no checks
        // here.
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("wmid", wmid));
        nameValuePairs.add(new BasicNameValuePair("bsid", bsid));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("tel", tel));
        nameValuePairs.add(new BasicNameValuePair("mail", mail));
        nameValuePairs.add(new BasicNameValuePair("time", time));
        nameValuePairs.add(new BasicNameValuePair("people", people));
        nameValuePairs.add(new BasicNameValuePair("memo", memo));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        // Any reply other than the exact text "Error" takes the success path with what 10001.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", AddBookingEvent.class.getName());
                msg.setData(bundler);
                // Because it goes through the handler, the reply is handled on the handler's
                // thread, not on this worker thread.
                mHandler.sendMessage(msg);
            }

            if (mSubEvent != null) {
                // The chained event follows only a successful booking and runs inline before
                // post() returns.
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                // On failure the handler gets what 10004 with the reply text, and no chained event
                // runs.
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", AddBookingEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
