/*
 * Sends an order id and a retcode, with the key from Utility.getCarAPIKey(), via carHttpPost, and
 * posts the reply string to the Handler. Any reply but "Error" becomes message 10001, and "Error"
 * becomes 10004. The Bundle names this class under "class", and mSubEvent is posted only in the
 * success case.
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

public class CarReturnPayInfo extends ConnectionEvent {
    private List<NameValuePair> nameValuePairs;
    private Context mContext;
    private String  API_TYPE = "12";

    /**
     * Both values are passed on unchanged; retcode is sent as a string, so the caller must supply
     * any code already in text form.
     */
    public CarReturnPayInfo(Context context, String order_id, String retcode){
        this.mContext = context;
        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("order", API_TYPE));
        nameValuePairs.add(new BasicNameValuePair("order_id", order_id));
        nameValuePairs.add(new BasicNameValuePair("retcode", retcode));
        nameValuePairs.add(new BasicNameValuePair("auth_id", Utility.getCarAPIKey()));
    }

    @Override
    public void post() {
        String resp = carHttpPost(nameValuePairs, mContext);

        // An exact "Error" is the only failure signal checked; any other body is forwarded as a
        // success.
        if (!resp.equals("Error")){//符合条件的返回
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10001;
                msg.obj = resp;

                Bundle bundler = new Bundle();
                bundler.putString("class", CarReturnPayInfo.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }

            // Chaining waits until after the success message has been sent, so the Handler gets
            // this reply before the sub-event begins.
            if (mSubEvent != null) {
                mSubEvent.post();
            }
        } else {//不符合条件的
            if (mHandler != null) {
                Message msg = Message.obtain(mHandler);
                msg.what = 10004;
                msg.obj = resp;
                Bundle bundler = new Bundle();
                bundler.putString("class", CarReturnPayInfo.class.getName());
                msg.setData(bundler);
                mHandler.sendMessage(msg);
            }
        }
    }
}
