/*
 * The no-argument Handler constructor binds to the Looper of the constructing thread. getClassName
 * yields "" for a message with no "class" entry, so comparisons never meet null.
 */
package cn.ixdator.com.c88.connection.event;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the replies of ConnectionEvents on the UI thread. Each reply carries the sending
 * event's class name in its "class" entry.
 */
public class EventHandler extends Handler {

	public EventHandler() {
		super();
	}

	public String getClassName(Message msg) {
		String name = msg.getData().getString("class");
		return name == null ? "" : name;
	}
}
