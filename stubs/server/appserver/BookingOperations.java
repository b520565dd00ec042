// Part of the app server stand-in (see StubServer): booking modules, their stores, the stores' free
// time slots and the bookings made.
package appserver;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class BookingOperations {
	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_booking_store_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("booking_store", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"), "apid", StubServer.need(r, "apid"))).toString();
			}
		});
		server.operations.put("get_booking_top", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("icon", booking(store, r).get("icon")).toString();
			}
		});
		server.operations.put("get_booking_info", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("cus_message", booking(store, r).get("cus_message")).toString();
			}
		});
		// the store's slots on that weekday (Monday=1 .. Sunday=7), less those booked on the next
		// date falling on it (the request names no date)
		server.operations.put("get_booking_time_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String bsid = StubServer.need(r, "bsid");
				int weekday = Integer.parseInt(StubServer.need(r, "weekday"));
				Calendar day = Calendar.getInstance();
				int today = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
				day.add(Calendar.DAY_OF_MONTH, (weekday - today + 7) % 7);
				String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
				Xml xml = new Xml();
				int open = 0, free = 0;
				for (Map<String, String> slot : store.select("booking_time", "bsid", bsid)) {
					if (!Arrays.asList(slot.get("weekdays").split(" ")).contains(String.valueOf(weekday))) {
						continue;
					}
					open++;
					if (store.select("booking_record", "bsid", bsid, "time", epoch(date + " " + slot.get("time"))).isEmpty()) {
						Map<String, String> item = new LinkedHashMap<String, String>();
						item.put("time", slot.get("time"));
						xml.record("list", item);
						free++;
					}
				}
				if (open > 0 && free == 0) {
					xml.value("message", "All times on " + date + " are booked.");
				}
				return xml.toString();
			}
		});
		// a booking of a store at a time (epoch seconds); a slot already booked is refused
		server.operations.put("add_booking", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> shop = store.one("booking_store", "bsid", StubServer.need(r, "bsid"));
				String time = StubServer.need(r, "time");
				StubServer.need(r, "name");
				StubServer.need(r, "tel");
				Map<String, String> booking = new LinkedHashMap<String, String>();
				for (String f : new String[] {"aid", "cid", "wmid", "bsid", "name", "tel", "mail", "time", "people", "memo"}) {
					booking.put(f, r.get(f) == null ? "" : r.get(f));
				}
				String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(time) * 1000));
				synchronized (store) {
					if (!store.select("booking_record", "bsid", shop.get("bsid"), "time", time).isEmpty()) {
						return new Xml().value("error", shop.get("title") + " is already booked at " + when + ".").toString();
					}
					store.add("booking_record", "bkid", booking);
				}
				return new Xml().value("message", "Booked for " + booking.get("name") + ": " + shop.get("title")
						+ ", " + when + ", party of " + booking.get("people") + ".").toString();
			}
		});
	}

	private static Map<String, String> booking(Store store, Map<String, String> r) {
		return store.one("booking", "aid", StubServer.need(r, "aid"), "cid", StubServer.need(r, "cid"));
	}

	private static String epoch(String dateTime) {
		try {
			return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime).getTime() / 1000);
		} catch (java.text.ParseException e) {
			throw new Store.Refused(400, "bad time " + dateTime);
		}
	}
}
