// Part of the app server stand-in (see StubServer): the houses (M023). The houses within range
// metres of a position (a range of 0 or none sets no limit), nearest first; the houses matching a
// search (text in the name or description, region ids); one house. A list request (type 1, or a
// start given) gets one page from start, a map request all. Area levels: get_shopcar3_area.
package appserver;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class HouseOperations {
	/** Houses in one list page. */
	static final int PAGE = 5;

	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_house_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<Map<String, String>> houses = houses(store, r);
				double range = number(r.get("range"));
				if (nearestFirst(houses, r) && range > 0) {
					for (Iterator<Map<String, String>> i = houses.iterator(); i.hasNext();) {
						if (distance(r, i.next()) > range) i.remove();
					}
				}
				return reply(store, r, houses, "1".equals(r.get("type")));
			}
		});
		server.operations.put("house_query", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<Map<String, String>> houses = houses(store, r);
				String text = r.get("search_data") == null ? "" : r.get("search_data").trim().toLowerCase(Locale.ROOT);
				String[][] ids = {{"county", "smcoid"}, {"state", "smsid"}, {"city", "smcid"}, {"area", "smaid"}};
				for (Iterator<Map<String, String>> i = houses.iterator(); i.hasNext();) {
					Map<String, String> h = i.next();
					boolean match = (h.get("ho_name") + "\n" + h.get("intro")).toLowerCase(Locale.ROOT).contains(text);
					for (String[] id : ids) {
						match &= empty(r.get(id[0])) || r.get(id[0]).equals(h.get(id[1]));
					}
					if (!match) i.remove();
				}
				nearestFirst(houses, r);
				return reply(store, r, houses, !empty(r.get("start")));
			}
		});
		server.operations.put("get_house_info", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().record("list2", store.one("house", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"), "ho_id", StubServer.need(r, "ho_id"))).toString();
			}
		});
	}

	private static List<Map<String, String>> houses(Store store, Map<String, String> r) {
		return store.select("house", "aid", StubServer.need(r, "aid"), "moid", StubServer.need(r, "moid"));
	}

	/** Sorts the houses nearest the request's lat/lng first; false when it gives no position. */
	private static boolean nearestFirst(List<Map<String, String>> houses, final Map<String, String> r) {
		if (Double.isNaN(number(r.get("lat"))) || Double.isNaN(number(r.get("lng")))) {
			return false;
		}
		Collections.sort(houses, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Double.compare(distance(r, a), distance(r, b));
			}
		});
		return true;
	}

	private static double distance(Map<String, String> r, Map<String, String> house) {
		return BranchOperations.distance(number(r.get("lat")), number(r.get("lng")), house);
	}

	/** The module's cid and region set first (items carry neither), then one page or all. */
	private static String reply(Store store, Map<String, String> r, List<Map<String, String>> houses, boolean paged) {
		Map<String, String> module = store.one("house_module", "aid", r.get("aid"), "moid", r.get("moid"));
		if (paged) {
			int start = empty(r.get("start")) ? 0 : Integer.parseInt(r.get("start"));
			houses = houses.subList(Math.min(start, houses.size()), Math.min(start + PAGE, houses.size()));
		}
		return new Xml().value("cid", module.get("cid")).value("sl_id", module.get("sl_id"))
				.value("count", houses.size()).value("page", PAGE).records("list2", houses).toString();
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
