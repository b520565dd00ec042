/*
 * Sends a get_my_question_list request from pairs fixed at construction and forwards the result to
 * the inherited mHandler. post() calls httpPost with those pairs and the stored context. It sends
 * what 10001 with the reply text unless that text is "Error", in which case it sends 10004. The
 * chained mSubEvent runs only on the success path. Every message names this class under "class".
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
 * Fetches the user's own questions: the thread of question cpq_id (the user's questions about that
 * goods item at that branch), or, with cpq_id "0", all of them, a page from start.
 */
public class BranchGetMyQuestionEvent extends ConnectionEvent {
	private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "get_my_question_list";

	public BranchGetMyQuestionEvent(Context context, String cid, String wmid, String fb_id, String start, String sg_id,
			String cps_id, String cpq_id){
        // Unlike most of these requests, this one carries no aid pair; cid, wmid and fb_id are its
        // only identifiers besides the question filters.
        this.mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("cid", cid));
        nameValuePairs.add(new BasicNameValuePair("wmid", wmid));
        nameValuePairs.add(new BasicNameValuePair("fb_id", fb_id));
        // start, sg_id, cps_id and cpq_id are always all sent, whatever mode is meant; choosing
        // the mode is left to the values given.
        nameValuePairs.add(new BasicNameValuePair("start", start));
        nameValuePairs.add(new BasicNameValuePair("sg_id", sg_id));
        nameValuePairs.add(new BasicNameValuePair("cps_id", cps_id));
        nameValuePairs.add(new BasicNameValuePair("cpq_id", cpq_id));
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
                bundler.putString("class", BranchGetMyQuestionEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // mSubEvent runs after the handler message is queued and before post() returns.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", BranchGetMyQuestionEvent.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
