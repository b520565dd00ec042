/*
 * Sends each car-rental event through ConnectionService to the StubServer and checks the raw reply
 * text. One shared EventHandler records a copy of every Message it gets. send queues an event and
 * returns the first reply past those already recorded; reply also demands code 10001 and the
 * sending event's class name from getClassName, and returns the body in obj. Refused requests come
 * back as 10004 with "Error".
 */
package cn.ixdator.com.c88.connection.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import cn.ixdator.com.c88.ServerTestCase;
import cn.ixdator.com.c88.connection.ConnectionService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CarEventsTest extends ServerTestCase {
	private final List<Message> replies = new ArrayList<Message>();
	private final EventHandler handler = new EventHandler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Message.obtain(msg) keeps a copy, so reuse of the dispatched instance after
			// dispatchMessage returns cannot change what is recorded.
			replies.add(Message.obtain(msg));
		}
	};

	private Message send(ConnectionEvent event) throws Exception {
		// Returns the first reply after this index; later ones, such as from a chained sub-event,
		// stay in the list for the caller.
		final int before = replies.size();
		event.setHandler(handler);
		ConnectionService.getInstance().addAction(event);
		waitFor(() -> replies.size() > before);
		return replies.get(before);
	}

	private String reply(ConnectionEvent event) throws Exception {
		Message msg = send(event);
		assertEquals(10001, msg.what);
		// The reply names the event class that produced it, so an answer belonging to another
		// event fails here.
		assertEquals(event.getClass().getName(), handler.getClassName(msg));
		return (String) msg.obj;
	}

	@Test
	public void eachCarEventGetsTheServersReply() throws Exception {
		android.content.Context c = RuntimeEnvironment.getApplication();
		assertTrue(reply(new CarGetTimeEvent(c)).contains("<time>"));
		assertTrue(reply(new CarLoginEvent(c, "amy", "secret")).contains("<member_name>Amy Lin</member_name>"));
		String everyone = reply(new CarGetProjectEvent(c));
		// With nobody signed in, the project list leaves out the member-only project.
		assertTrue(everyone.contains("City rental") && !everyone.contains("Member weekend"));
		assertTrue(reply(new CarGetLocationEvent(c, "1")).contains("Airport"));
		assertTrue(reply(new CarGetCarTypeEvent(c, "2")).contains("Convertible"));
		assertTrue(reply(new CarGetRentTimeEvent(c)).contains("13:00"));
		// two days and an hour count as three days of the model's 1500
		assertTrue(reply(new CarGetTotalEvent(c, "1", "2026-12-01", "09:00", "2026-12-03", "10:00", "1", "1")).contains("<total>4500</total>"));
		// two compacts at the station, one taken by the stored order over those dates
		assertTrue(reply(new CarGetStockEvent(c, "2026-12-25", "09:00", "2026-12-27", "09:00", "1", "1")).contains("<stock>1</stock>"));
		assertTrue(reply(new CarGetPointEvent(c, "amy", "secret")).contains("<point>120</point>"));
		assertTrue(reply(new CarGetPointDiscriptEvent(c)).contains("<message>"));
		assertTrue(reply(new CarGetPointDiscountEvent(c)).contains("<discount>25</discount>"));
		assertTrue(reply(new CarGerMemRuleEvent(c)).contains("<message>"));
		assertTrue(reply(new CarGetAttachmentEvent(c)).contains("Child seat"));
		assertTrue(reply(new CarSignInEvent(c, "bob", "pw", "Bob", "0900", "bob@example.com")).contains("<login_id>bob</login_id>"));
		assertTrue(reply(new CarGetPwdEvent(c, "bob")).contains("bob@example.com"));
		// Only the code's form, four digits, is checked, not its value.
		assertTrue(reply(new CarGetVerifyCodeEvent(c, "bob")).matches(".*<verify_code>\\d{4}</verify_code>.*"));
		String order = reply(new CarNotMemberAddOrderEvent(c, "1", "2026-12-25", "09:00", "2026-12-27", "09:00",
				"1", "1", "1", "Cy", "0911", "cy@example.com", "2"));
		// The store already holds order 1, so this becomes order 2; 3000 is two full days at the
		// 1500 rate the total check above used.
		assertTrue(order.contains("<order_id>2</order_id>") && order.contains("<total>3000</total>"));
		// the new order takes the last compact for those dates
		assertTrue(reply(new CarGetStockEvent(c, "2026-12-25", "10:00", "2026-12-25", "18:00", "1", "1")).contains("<stock>0</stock>"));
		assertTrue(reply(new CarReturnPayInfo(c, "2", "0000")).contains("<order_id>2</order_id>"));
		// The payment's return code is checked in the store as well as in the reply.
		assertEquals("0000", server.store.one("car_order", "order_id", "2").get("retcode"));
		assertTrue(reply(new CarGetOrderInfoEvent(c, "amy", "secret")).contains("<order_id>1</order_id>"));
	}

	@Test
	public void refusedRequestsComeBackAsErrorAndStopTheChain() throws Exception {
		android.content.Context c = RuntimeEnvironment.getApplication();
		CarLoginEvent login = new CarLoginEvent(c, "amy", "wrong");
		// This sub-event gets no handler, so nothing it sent would be recorded.
		login.mSubEvent = new CarGetTimeEvent(c);
		Message refused = send(login);
		assertEquals(10004, refused.what);
		assertEquals("Error", refused.obj);
		Message unknown = send(new CarGetPwdEvent(c, "nobody"));
		assertEquals(10004, unknown.what);

		CarLoginEvent ok = new CarLoginEvent(c, "amy", "secret");
		ok.mSubEvent = new CarGetTimeEvent(c);
		ok.mSubEvent.setHandler(handler);
		send(ok);
		// Four replies by now: the refused login, the unknown user, the good login, and the time
		// event chained after it, which has its own handler and arrives last.
		waitFor(() -> replies.size() == 4);
		assertEquals(CarGetTimeEvent.class.getName(), handler.getClassName(replies.get(3)));
	}
}
