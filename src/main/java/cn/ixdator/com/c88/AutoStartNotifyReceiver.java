/*
 * Reacts to broadcasts by starting the app or by fetching pending push content and opening the
 * matching branch screen. onReceive stores the context. On boot completed it calls startService.
 * On an action equal to the package name, it launches the app if the app is not on top; otherwise
 * it queues a BranchNotificationEvent for the stored cspm_id. The handler built in the constructor
 * parses the returned XML and starts the question or order screen.
 */
package cn.ixdator.com.c88;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.BranchNotificationEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.object.BranchPushObject;
import cn.ixdator.com.c88.tool.Utility;
import cn.ixdator.com.c88.tool.YoliBLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoStartNotifyReceiver extends BroadcastReceiver {
	/**
	 * Built once per receiver instance and attached to each queued BranchNotificationEvent.
	 */
	EventHandler mHandler;
	/**
	 * Set on each onReceive and read later by the handler to start activities, so the handler uses
	 * the latest broadcast's context.
	 */
	Context mContext;
	private final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";
	public AutoStartNotifyReceiver() {
		mHandler = new EventHandler() {

			@Override
			public void dispatchMessage(Message msg) {
				// Messages from any other event class, or with any other what value, are ignored.
				if (getClassName(msg).equals(BranchNotificationEvent.class.getName())) {
					// 10001: push message content was fetched successfully
					if (msg.what == 10001) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			            try {
							DocumentBuilder builder = factory.newDocumentBuilder();
							// msg.obj is taken as an XML String and encoded as UTF-8 bytes before
							// parsing.
							Document document = builder.parse(new InputSource(new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
							NodeList node = document.getDocumentElement().getElementsByTagName("get_content_send_push_message");
							
							// Only the first matching element is used; if there is none, nothing
							// starts.
							if (node.getLength()>0) {
								Element contentElement = (Element) node.item(0);
					            BranchPushObject contentObject = new BranchPushObject();
		                        
		                        contentObject.setBranchData(contentElement.getChildNodes());
		                        // A non-empty cpq_id opens the question screen even when oid is
		                        // also set; if both are empty, no activity starts.
		                        if (!contentObject.cpq_id.equals("")) {
								Intent intent = new Intent(mContext, BranchMyQuestionActivity.class);
								intent.putExtra("aid", Utility.getAID());
								intent.putExtra("moid", contentObject.moid);
								intent.putExtra("apid", contentObject.apid);
								intent.putExtra("cid", contentObject.cid);
								intent.putExtra("wmid", contentObject.wmid);
								intent.putExtra("cpq_id", contentObject.cpq_id);
								intent.putExtra("fb_id", contentObject.fb_id);
								intent.putExtra("name", contentObject.cpg_name);
								intent.putExtra("branch", contentObject.cps_title);
								intent.putExtra("mode", BranchMyQuestionActivity.MODE_PUSH);
								// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context
								// is not an Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
		                        } else if (!contentObject.oid.equals("")) {
									Intent mIntent1 = new Intent(mContext, BranchInquireOrderActivity.class);
									mIntent1.putExtra("aid", Utility.getAID());
									mIntent1.putExtra("moid", contentObject.moid);
									mIntent1.putExtra("cid", contentObject.cid);
									mIntent1.putExtra("fb_id", contentObject.fb_id);
									mIntent1.putExtra("oid", contentObject.oid);
									mIntent1.putExtra("apid", contentObject.apid);
									mIntent1.putExtra("mode", BranchInquireOrderActivity.MODE_PUSH);
									mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(mIntent1);
		                        }
							}
						} catch (SAXException e) {
							// Any parse failure is only printed, and no screen opens.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		YoliBLog.e("auto start notify");
		mContext = context;
		if(intent.getAction().equals(BOOT_COMPLETED_ACTION)) {
			
			Intent myIntent = new Intent(context, AutoStartNotifyReceiver.class);
			context.startService(myIntent);
			
		} else if(intent.getAction().equals(context.getPackageName())) {
			// When the app is not in front, the stored push value is copied through setPushData
			// before the launch intent starts.
			if (!Utility.isTopActivity(context)) {
				if (!Utility.getPushCSPMID(mContext).equals("")) {
					Utility.setPushData(context, Utility.getPushCSPMID(mContext));
				}
				PackageManager packageManager = context.getPackageManager();
				Intent mIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
				context.startActivity(mIntent);
			} else {
				if (!Utility.getPushCSPMID(mContext).equals("")) {
					try {
						// The stored value must be JSON; an invalid one throws JSONException,
						// which is printed and leaves the stored data uncleared.
						JSONObject customJson = new JSONObject(Utility.getPushCSPMID(mContext));
						if (!customJson.isNull("cspm_id")) {
							BranchNotificationEvent notify = new BranchNotificationEvent(context, customJson.getString("cspm_id"));
							notify.setHandler(mHandler);
							ConnectionService.getInstance().addAction(notify);
							// The data is cleared only after the event is queued and only when
							// cspm_id is present; otherwise it remains.
							Utility.clearPushData(mContext);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
	
	private void CallLog(String msg) {
		Log.i("info", msg);
	}

}
