// Part of the app server stand-in (see StubServer): the goods of a branch shop's branches. A
// branch's goods, paged; one goods item with its spec groups and options; each user's favourites;
// each user's cart at a branch (stock-checked lines with their chosen options) and its check-out
// into an order: table order (number, status, totals, per user and branch), order_goods (its goods)
// and order_goods_spec (their options).
package appserver;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BranchGoodsOperations {
	/** Goods or favourites in one page. */
	static final int PAGE = 10;

	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_shopcar3_goods_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<Map<String, String>> page = page(store.select("shopcar3_goods", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"), "cps_id", StubServer.need(r, "cps_id")), r);
				Xml xml = new Xml().value("count", page.size()).value("page", PAGE);
				for (Map<String, String> g : page) {
					xml.record("list", fields(g, "sg_id", "title", "price", "icon"));
				}
				return xml.toString();
			}
		});
		server.operations.put("get_shopcar3_goods_info", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> g = goods(store, r);
				Xml xml = new Xml().record("get_module_content",
						fields(g, "title", "price", "old_price", "icon", "count", "intro", "status"));
				for (Map<String, String> spec : store.select("shopcar3_spec", "sg_id", g.get("sg_id"))) {
					xml.begin("cpgs").value("cpgs_id", spec.get("cpgs_id")).value("cpgs_name", spec.get("cpgs_name"));
					for (Map<String, String> option : store.select("shopcar3_spec_option", "cpgs_id", spec.get("cpgs_id"))) {
						xml.record("ccst", fields(option, "ccst_id", "ccst_name"));
					}
					xml.end("cpgs");
				}
				return xml.toString();
			}
		});
		// with sg_id: is it a favourite of fb_id (count 1 or 0); without: fb_id's favourites, paged
		server.operations.put("get_my_favor_goods", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String aid = StubServer.need(r, "aid"), fb_id = StubServer.need(r, "fb_id");
				if (!empty(r.get("sg_id"))) {
					return new Xml().value("count", store.select("my_favor_goods", "aid", aid, "fb_id", fb_id,
							"cps_id", r.get("cps_id"), "sg_id", r.get("sg_id")).size()).toString();
				}
				List<Map<String, String>> favors = empty(r.get("cps_id"))
						? store.select("my_favor_goods", "aid", aid, "fb_id", fb_id)
						: store.select("my_favor_goods", "aid", aid, "fb_id", fb_id, "cps_id", r.get("cps_id"));
				List<Map<String, String>> page = page(favors, r);
				Xml xml = new Xml().value("count", page.size()).value("page", PAGE);
				for (Map<String, String> f : page) {
					Map<String, String> g = store.one("shopcar3_goods", "aid", aid, "cps_id", f.get("cps_id"), "sg_id", f.get("sg_id"));
					Map<String, String> item = fields(f, "cid", "cps_id", "sg_id");
					item.put("sg_name", g.get("title"));
					item.put("sg_price", g.get("price"));
					item.put("icon", g.get("icon"));
					xml.record("list", item);
				}
				return xml.toString();
			}
		});
		server.operations.put("add_my_favor_goods", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> g = favorGoods(store, r);
				synchronized (store) {
					if (store.select("my_favor_goods", "aid", r.get("aid"), "fb_id", r.get("fb_id"),
							"cps_id", r.get("cps_id"), "sg_id", r.get("sg_id")).isEmpty()) {
						store.table("my_favor_goods").add(fields(r, "aid", "cid", "cps_id", "sg_id", "fb_id"));
					}
				}
				return new Xml().value("message", g.get("title") + " is now one of your favourites.").toString();
			}
		});
		server.operations.put("del_my_favor_goods", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> g = favorGoods(store, r);
				synchronized (store) {
					store.table("my_favor_goods").removeAll(store.select("my_favor_goods", "aid", r.get("aid"),
							"fb_id", r.get("fb_id"), "cps_id", r.get("cps_id"), "sg_id", r.get("sg_id")));
				}
				return new Xml().value("message", g.get("title") + " is no longer one of your favourites.").toString();
			}
		});
		// a line of count of a goods item with its options, while the stock covers it and the user's
		// cart lines of that item
		server.operations.put("add_shopcar3_cart", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> g = goods(store, r);
				int count;
				try {
					count = Integer.parseInt(StubServer.need(r, "count"));
				} catch (NumberFormatException e) {
					throw new Store.Refused(400, "bad count");
				}
				if (count < 1) throw new Store.Refused(400, "bad count");
				List<Map<String, String>> options = new ArrayList<Map<String, String>>();
				// spec: the JSON array of the chosen options; each must be one of the goods item's
				Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(value(r, "spec"));
				while (m.find()) {
					String cpgs_id = json(m.group(), "cpgs_id");
					Map<String, String> option = fields(store.one("shopcar3_spec", "sg_id", g.get("sg_id"), "cpgs_id", cpgs_id),
							"cpgs_id", "cpgs_name");
					option.putAll(fields(store.one("shopcar3_spec_option", "cpgs_id", cpgs_id, "ccst_id", json(m.group(), "ccst_id")),
							"ccst_id", "ccst_name"));
					options.add(option);
				}
				synchronized (store) {
					int left = Integer.parseInt(g.get("count")) - inCart(store, cart(store, r), g.get("sg_id"));
					if (count > left) {
						return new Xml().value("message", "Sorry, only " + left + " more of " + g.get("title") + " available.").toString();
					}
					Map<String, String> line = fields(r, "aid", "moid", "apid", "cid", "cps_id", "fb_id", "sg_id");
					line.put("count", String.valueOf(count));
					store.add("shopcar3_cart", "cart_id", line);
					for (Map<String, String> option : options) {
						option.put("cart_id", line.get("cart_id"));
						store.table("shopcar3_cart_spec").add(option);
					}
				}
				return new Xml().value("message", count + " x " + g.get("title") + " added to your cart.").toString();
			}
		});
		server.operations.put("get_shopcar3_cart", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				BigDecimal total = BigDecimal.ZERO;
				List<Map<String, String>> items = new ArrayList<Map<String, String>>();
				for (Map<String, String> line : cart(store, r)) {
					Map<String, String> item = goodsLine(store, line);
					String spec = "";
					for (Map<String, String> o : store.select("shopcar3_cart_spec", "cart_id", line.get("cart_id"))) {
						spec += (spec.length() > 0 ? ", " : "") + o.get("cpgs_name") + ": " + o.get("ccst_name");
					}
					item.put("spec", spec);
					items.add(item);
					total = total.add(new BigDecimal(item.get("sg_price")).multiply(new BigDecimal(line.get("count"))));
				}
				return new Xml().value("total", total.toPlainString()).value("count", items.size()).records("list", items).toString();
			}
		});
		// the user's cart at the branch becomes an order, its lines the order's goods, while the stock
		// covers them; the stock goes down and the cart is emptied
		server.operations.put("add_shopcar3_order", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				synchronized (store) {
					List<Map<String, String>> lines = cart(store, r);
					if (lines.isEmpty()) return new Xml().value("message", "Your cart is empty.").toString();
					BigDecimal price = BigDecimal.ZERO;
					for (Map<String, String> line : lines) {
						Map<String, String> g = store.one("shopcar3_goods", "aid", line.get("aid"), "cps_id", line.get("cps_id"), "sg_id", line.get("sg_id"));
						if (inCart(store, lines, g.get("sg_id")) > Integer.parseInt(g.get("count"))) {
							return new Xml().value("message", "Sorry, only " + g.get("count") + " of " + g.get("title") + " are left.").toString();
						}
						price = price.add(new BigDecimal(g.get("price")).multiply(new BigDecimal(line.get("count"))));
					}
					Map<String, String> order = fields(r, "aid", "wmid", "fb_id", "moid", "apid", "cid", "cps_id");
					order.put("status", "0");
					order.put("trade", "Order received");
					order.put("shipping", "0");
					order.put("price", price.toPlainString());
					order.put("price_shipping", "0");
					order.put("total", price.toPlainString());
					order.put("rdt", String.valueOf(System.currentTimeMillis() / 1000));
					order.put("sdt", "0");
					store.add("order", "oid", order);
					order.put("order_number", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", Integer.parseInt(order.get("oid"))));
					for (Map<String, String> line : lines) {
						Map<String, String> g = store.one("shopcar3_goods", "aid", line.get("aid"), "cps_id", line.get("cps_id"), "sg_id", line.get("sg_id"));
						g.put("count", String.valueOf(Integer.parseInt(g.get("count")) - Integer.parseInt(line.get("count"))));
						Map<String, String> og = goodsLine(store, line);
						og.put("oid", order.get("oid"));
						store.add("order_goods", "og_id", og);
						for (Map<String, String> o : store.select("shopcar3_cart_spec", "cart_id", line.get("cart_id"))) {
							Map<String, String> spec = fields(o, "cpgs_id", "cpgs_name", "ccst_id", "ccst_name");
							spec.put("og_id", og.get("og_id"));
							store.table("order_goods_spec").add(spec);
							store.table("shopcar3_cart_spec").remove(o);
						}
					}
					store.table("shopcar3_cart").removeAll(lines);
					return new Xml().value("oid", order.get("oid")).value("order_number", order.get("order_number"))
							.value("message", "Order " + order.get("order_number") + " placed, total " + order.get("total") + ".").toString();
				}
			}
		});
	}

	private static Map<String, String> goods(Store store, Map<String, String> r) {
		return store.one("shopcar3_goods", "aid", StubServer.need(r, "aid"), "moid", StubServer.need(r, "moid"),
				"cps_id", StubServer.need(r, "cps_id"), "sg_id", StubServer.need(r, "sg_id"));
	}

	/** The goods item a favourite request names, for a signed-in user. */
	private static Map<String, String> favorGoods(Store store, Map<String, String> r) {
		StubServer.need(r, "fb_id");
		return store.one("shopcar3_goods", "aid", StubServer.need(r, "aid"), "cps_id", StubServer.need(r, "cps_id"),
				"sg_id", StubServer.need(r, "sg_id"));
	}

	/** The lines of the user's cart (fb_id, empty with login switched off) at the branch. */
	private static List<Map<String, String>> cart(Store store, Map<String, String> r) {
		return store.select("shopcar3_cart", "aid", StubServer.need(r, "aid"), "moid", StubServer.need(r, "moid"),
				"cps_id", StubServer.need(r, "cps_id"), "fb_id", value(r, "fb_id"));
	}

	private static int inCart(Store store, List<Map<String, String>> lines, String sg_id) {
		int n = 0;
		for (Map<String, String> line : lines) {
			if (line.get("sg_id").equals(sg_id)) n += Integer.parseInt(line.get("count"));
		}
		return n;
	}

	/** A cart line as goods: its id, name, price and count. */
	private static Map<String, String> goodsLine(Store store, Map<String, String> line) {
		Map<String, String> g = store.one("shopcar3_goods", "aid", line.get("aid"), "cps_id", line.get("cps_id"), "sg_id", line.get("sg_id"));
		Map<String, String> item = new LinkedHashMap<String, String>();
		item.put("sg_id", g.get("sg_id"));
		item.put("sg_name", g.get("title"));
		item.put("sg_price", g.get("price"));
		item.put("sg_count", line.get("count"));
		return item;
	}

	private static List<Map<String, String>> page(List<Map<String, String>> records, Map<String, String> r) {
		int start = Math.min(Integer.parseInt(empty(r.get("start")) ? "0" : r.get("start")), records.size());
		return records.subList(start, Math.min(start + PAGE, records.size()));
	}

	private static Map<String, String> fields(Map<String, String> from, String... names) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (String n : names) {
			out.put(n, from.get(n) == null ? "" : from.get(n));
		}
		return out;
	}

	/** The value of a key of a flat JSON object, or "". */
	private static String json(String object, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(object);
		return m.find() ? m.group(1) : "";
	}

	private static String value(Map<String, String> r, String name) {
		return r.get(name) == null ? "" : r.get(name);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
