// Part of the app server stand-in (see StubServer): the branch shop (shopcar3) of a module: its
// message, picture and region set, the region levels of that set, and its branches by area or
// by distance from a position.
package appserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BranchOperations {
	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_shopcar3_message", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> shop = store.one("shopcar3", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"));
				return new Xml().value("shopcar3_message", shop.get("message")).value("shopcar3_file", shop.get("file"))
						.value("shopcar3_sl_id", shop.get("sl_id")).value("message", shop.get("message")).toString();
			}
		});
		// the level asked for follows from the ids given: none, country, +state, +city, +area
		server.operations.put("get_shopcar3_area", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String sl = StubServer.need(r, "sl_id");
				String[] ids = {r.get("smcoid"), r.get("smsid"), r.get("smcid"), r.get("smaid")};
				if (empty(ids[0])) {
					return new Xml().value("smcoid", store.one("shopcar3_area", "sl_id", sl).get("smcoid")).toString();
				}
				if (!empty(ids[3])) {
					return new Xml().record("list", store.one("shopcar3_area", "sl_id", sl, "smcoid", ids[0],
							"smsid", ids[1], "smcid", ids[2], "smaid", ids[3])).toString();
				}
				String[][] levels = {{"smsid", "state"}, {"smcid", "city"}, {"smaid", "area"}};
				int level = empty(ids[1]) ? 0 : empty(ids[2]) ? 1 : 2;
				String[] match = {"sl_id", sl, "smcoid", ids[0], "smsid", ids[1], "smcid", ids[2]};
				Map<String, Map<String, String>> items = new LinkedHashMap<String, Map<String, String>>();
				for (Map<String, String> a : store.select("shopcar3_area", Arrays.copyOf(match, 4 + 2 * level))) {
					Map<String, String> item = new LinkedHashMap<String, String>();
					item.put(levels[level][0], a.get(levels[level][0]));
					item.put(levels[level][1], a.get(levels[level][1]));
					items.put(item.get(levels[level][0]), item);
				}
				return new Xml().records("list", new ArrayList<Map<String, String>>(items.values())).toString();
			}
		});
		server.operations.put("get_shopcar3_branch_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String aid = StubServer.need(r, "aid"), moid = StubServer.need(r, "moid");
				if (empty(r.get("lat")) || empty(r.get("lng"))) {
					return new Xml().records("list", store.select("shopcar3_branch", "aid", aid, "moid", moid,
							"smcoid", r.get("smcoid"), "smsid", r.get("smsid"), "smcid", r.get("smcid"),
							"smaid", r.get("smaid"))).toString();
				}
				final double lat = Double.parseDouble(r.get("lat")), lng = Double.parseDouble(r.get("lng"));
				List<Map<String, String>> branches = store.select("shopcar3_branch", "aid", aid, "moid", moid);
				Collections.sort(branches, new Comparator<Map<String, String>>() {
					public int compare(Map<String, String> a, Map<String, String> b) {
						return Double.compare(distance(lat, lng, a), distance(lat, lng, b));
					}
				});
				return new Xml().records("list", branches).toString();
			}
		});
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/** Great-circle distance in metres from the position to the branch. */
	static double distance(double lat, double lng, Map<String, String> branch) {
		double lat2 = Math.toRadians(Double.parseDouble(branch.get("lat")));
		double lat1 = Math.toRadians(lat);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(Double.parseDouble(branch.get("lng")) - lng);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
