/*
 * Fetches the questions for a goods item, either a page of them or one by id, and passes the raw
 * reply to a handler. The constructor always sends all eight values after "order", so the caller
 * leaves unused ones empty or null rather than omitting them. post() reports success or failure by
 * what code and class name, and chains the next event only after success.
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
 * Fetches the questions about a goods item at a branch, newest first, a page from start; or, with
 * cpq_id, that one question. A private question of someone other than fb_id comes without its text.
 */
public class GetQuestionListEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_question_list";

	/**
	 * There are nine string arguments in a row and the compiler cannot catch a swap, so keep the
	 * order cid, cps_id, wmid, sg_id, start, cpq_id, fb_id.
	 */
	public GetQuestionListEvent(Context context, String aid, String cid, String cps_id, String wmid, String sg_id,
			String start, String cpq_id, String fb_id){
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("aid", aid));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("cps_id", cps_id));
        nameValuePairs.add(new BasicNameValuePair("wmid", wmid));
        nameValuePairs.add(new BasicNameValuePair("sg_id", sg_id));
        nameValuePairs.add(new BasicNameValuePair("start", start));
        // cpq_id switches the server to the single-question mode, and start then has no effect on
        // the result.
        nameValuePairs.add(new BasicNameValuePair("cpq_id", cpq_id));
        // fb_id is sent so that the server can decide whose private questions come back with their
        // text.
        nameValuePairs.add(new BasicNameValuePair("fb_id", fb_id));
	}

    @Override
    public void post() {
        String resp = httpPost(nameValuePairs, mContext);

        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", GetQuestionListEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // The chained event sees only that this request succeeded; the reply itself reaches it
            // only through the handler.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", GetQuestionListEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
