/*
 * Drives MainActivity under Robolectric against the test server from ServerTestCase. It checks
 * that the module list fills from the server's module rows, that a request to an unreachable API
 * address reports an error both to its handler and as a toast, and that tapping the message board
 * row starts MessageListActivity with that module's ids. Each test builds a fresh activity and
 * waits for asynchronous loading with waitFor before asserting.
 */
package cn.ixdator.com.c88;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.widget.ListView;

import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.ClientModuleEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTestCase {

	@Test
	public void listsTheModulesOfTheAppId() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.module_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The expected row count is the number of module rows with aid 1 in the server's store, so
		// the list must show every one of them.
		assertEquals(server.store.select("module", "aid", "1").size(), list.getAdapter().getCount());
		assertEquals("Message board", list.getAdapter().getItem(0));
	}

	@Test
	public void withNoServerTheHandlerGetsAnErrorAndTheScreenInFrontSaysSo() throws Exception {
		// Port 0 asks the system for a free port, and closing the socket right after leaves an
		// address where nothing listens, so the request must fail to connect.
		ServerSocket free = new ServerSocket(0);
		settings().edit().putString("api_url", "http://127.0.0.1:" + free.getLocalPort() + "/").commit();
		free.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Message[] reply = new Message[1];
		ClientModuleEvent event = new ClientModuleEvent(activity, "1");
		event.setHandler(new EventHandler() {
			@Override
			public void dispatchMessage(Message msg) {
				// A copy is kept because Android may recycle the dispatched Message once handling
				// returns.
				reply[0] = Message.obtain(msg);
			}
		});
		ConnectionService.getInstance().addAction(event);
		waitFor(() -> reply[0] != null);
		// These are the code and text the failing request must deliver, and the toast check below
		// shows that the screen in front reports the failure too.
		assertEquals(10004, reply[0].what);
		assertEquals("Error", reply[0].obj);
		assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMessageBoardModuleOpensTheBoardWithTheModulesFields() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.module_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		int position = 0;
		while (!"Message board".equals(list.getAdapter().getItem(position))) position++;
		list.performItemClick(null, position, 0);
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), board.getComponent().getClassName());
		assertEquals("1", board.getStringExtra("aid"));
		assertEquals("8", board.getStringExtra("moid"));
		assertEquals("1", board.getStringExtra("apid"));
		assertEquals("Message board", board.getStringExtra("title"));
	}
}
