// Part of the app server stand-in (see StubServer): the product module: its product, its cart
// message, orders of a quantity for a user (taken from the stock) and each user's cart.
package appserver;

import java.util.LinkedHashMap;
import java.util.Map;

class CommodityOperations {
	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_commodity", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> c = commodity(store, r);
				Map<String, String> content = new LinkedHashMap<String, String>();
				for (String f : new String[] {"title", "price", "old_price", "icon", "intro", "count"}) {
					content.put(f, c.get(f));
				}
				return new Xml().record("get_module_content", content).toString();
			}
		});
		server.operations.put("get_shopping_cart_info", cartInfo(store, "message"));
		server.operations.put("get_cash_shopping_cart_info", cartInfo(store, "cash_message"));
		server.operations.put("add_order", addOrder(store, "0"));
		server.operations.put("add_card_order", addOrder(store, "1"));
		// what a user (fb_id, empty with login switched off) has ordered in the module
		server.operations.put("get_shopping_cart_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> c = commodity(store, r);
				Xml xml = new Xml();
				for (Map<String, String> o : store.select("commodity_order", "aid", r.get("aid"), "moid", r.get("moid"),
						"apid", r.get("apid"), "cid", r.get("cid"), "fb_id", value(r, "fb_id"))) {
					Map<String, String> item = new LinkedHashMap<String, String>();
					item.put("title", c.get("title"));
					item.put("count", o.get("count"));
					xml.record("list", item);
				}
				return xml.toString();
			}
		});
	}

	private static StubServer.Operation cartInfo(final Store store, final String field) {
		return new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> info = store.one("commodity_cart_info", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"), "apid", StubServer.need(r, "apid"));
				return new Xml().value("message", info.get(field)).toString();
			}
		};
	}

	/** An order of count for fb_id, refused with a message when the stock left is smaller. */
	private static StubServer.Operation addOrder(final Store store, final String card) {
		return new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> c = commodity(store, r);
				int count;
				try {
					count = Integer.parseInt(StubServer.need(r, "count"));
				} catch (NumberFormatException e) {
					throw new Store.Refused(400, "bad count");
				}
				if (count < 1) throw new Store.Refused(400, "bad count");
				synchronized (store) {
					int stock = Integer.parseInt(c.get("count"));
					if (count > stock) {
						return new Xml().value("message", "Sorry, only " + stock + " left of " + c.get("title") + ".").toString();
					}
					c.put("count", String.valueOf(stock - count));
					Map<String, String> order = new LinkedHashMap<String, String>();
					for (String f : new String[] {"aid", "wmid", "fb_id", "apid", "moid", "cid", "cst_id", "sg_id"}) {
						order.put(f, value(r, f));
					}
					order.put("count", String.valueOf(count));
					order.put("card", card);
					store.add("commodity_order", "order_id", order);
				}
				return new Xml().value("message", ("1".equals(card) ? "Card order placed: " : "Order placed: ")
						+ count + " x " + c.get("title") + ".").toString();
			}
		};
	}

	private static Map<String, String> commodity(Store store, Map<String, String> r) {
		return store.one("commodity", "aid", StubServer.need(r, "aid"), "moid", StubServer.need(r, "moid"),
				"apid", StubServer.need(r, "apid"), "cid", StubServer.need(r, "cid"));
	}

	private static String value(Map<String, String> r, String name) {
		return r.get(name) == null ? "" : r.get(name);
	}
}
