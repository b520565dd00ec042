// Part of the app server stand-in (see StubServer): the car-rental API, orders "0".."20".
package appserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class CarOperations {
	private static final Random random = new Random();

	static void register(final StubServer server) {
		final Store store = server.store;
		Map<String, StubServer.Operation> ops = server.carOperations;
		ops.put("0", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("time", System.currentTimeMillis() / 1000).toString();
			}
		});
		ops.put("1", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> m = member(store, r);
				return new Xml().value("result", 1).value("login_id", m.get("login_id"))
						.value("member_name", m.get("member_name")).toString();
			}
		});
		ops.put("2", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				// member "2" (nobody logged in) sees only the projects open to everyone
				List<Map<String, String>> projects = "1".equals(r.get("member"))
						? store.select("car_project") : store.select("car_project", "members_only", "0");
				return new Xml().records("list", projects).toString();
			}
		});
		ops.put("3", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("car_location", "product_id", StubServer.need(r, "product_id"))).toString();
			}
		});
		ops.put("4", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("car_type", "product_id", StubServer.need(r, "product_id"))).toString();
			}
		});
		ops.put("5", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("car_rent_time")).toString();
			}
		});
		ops.put("6", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("total", total(store, r)).toString();
			}
		});
		ops.put("7", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("stock", stock(store, r, StubServer.need(r, "location_id"))).toString();
			}
		});
		ops.put("8", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("point", member(store, r).get("point")).toString();
			}
		});
		ops.put("9", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("message", store.setting("car_point_discript")).toString();
			}
		});
		ops.put("10", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("car_point_discount")).toString();
			}
		});
		ops.put("12", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> order = store.one("car_order", "order_id", StubServer.need(r, "order_id"));
				synchronized (store) {
					order.put("retcode", StubServer.need(r, "retcode"));
				}
				return new Xml().value("result", 1).value("order_id", order.get("order_id")).toString();
			}
		});
		ops.put("13", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> m = member(store, r);
				return new Xml().records("list", store.select("car_order", "login_id", m.get("login_id"))).toString();
			}
		});
		ops.put("15", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().value("message", store.setting("car_member_rule")).toString();
			}
		});
		ops.put("16", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String id = StubServer.need(r, "login_id");
				synchronized (store) {
					if (!store.select("car_member", "login_id", id).isEmpty()) throw new Store.Refused(409, "login id taken");
					Map<String, String> m = new LinkedHashMap<String, String>();
					for (String f : new String[] {"login_id", "login_pwd", "member_name", "mobile_no", "email"}) {
						m.put(f, StubServer.need(r, f));
					}
					m.put("point", "0");
					store.table("car_member").add(m);
				}
				return new Xml().value("result", 1).value("login_id", id).toString();
			}
		});
		ops.put("17", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> order = new LinkedHashMap<String, String>();
				for (String f : new String[] {"product_id", "pickup_date", "pickup_time", "return_date", "return_time",
						"carmodel_id", "pickup_location_id", "return_location_id", "name", "phone_no"}) {
					order.put(f, StubServer.need(r, f));
				}
				order.put("email", r.get("email"));
				order.put("attachment", r.get("attachment"));
				synchronized (store) {
					if (stock(store, r, order.get("pickup_location_id")) < 1) throw new Store.Refused(409, "no car left");
					order.put("total", String.valueOf(total(store, r)));
					order.put("retcode", "");
					store.add("car_order", "order_id", order);
				}
				return new Xml().value("result", 1).value("order_id", order.get("order_id")).value("total", order.get("total")).toString();
			}
		});
		ops.put("18", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> m = store.one("car_member", "login_id", StubServer.need(r, "login_id"));
				return new Xml().value("result", 1).value("email", m.get("email")).toString();
			}
		});
		ops.put("19", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("car_attachment")).toString();
			}
		});
		ops.put("20", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> m = store.one("car_member", "login_id", StubServer.need(r, "login_id"));
				String code = String.format("%04d", random.nextInt(10000));
				synchronized (store) {
					m.put("verify_code", code);
				}
				return new Xml().value("result", 1).value("verify_code", code).toString();
			}
		});
	}

	/** The member that login_id and login_pwd name, or a refusal. */
	private static Map<String, String> member(Store store, Map<String, String> r) {
		Map<String, String> m = store.one("car_member", "login_id", StubServer.need(r, "login_id"));
		if (!m.get("login_pwd").equals(r.get("login_pwd"))) throw new Store.Refused(403, "wrong password");
		return m;
	}

	private static long time(String date, String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " " + time).getTime();
		} catch (java.text.ParseException e) {
			throw new Store.Refused(400, "bad date " + date + " " + time);
		}
	}

	/** Days rented (started days count whole, at least one) times the model's daily price. */
	private static long total(Store store, Map<String, String> r) {
		Map<String, String> model = store.one("car_type", "carmodel_id", StubServer.need(r, "carmodel_id"));
		long hours = (time(StubServer.need(r, "return_date"), StubServer.need(r, "return_time"))
				- time(StubServer.need(r, "pickup_date"), StubServer.need(r, "pickup_time"))) / 3600000;
		if (hours < 0) throw new Store.Refused(400, "return before pickup");
		long days = Math.max(1, (hours + 23) / 24);
		return days * Long.parseLong(model.get("price"));
	}

	/** The cars of a model at a location, less the orders that overlap the dates asked. */
	private static int stock(Store store, Map<String, String> r, String location) {
		String model = StubServer.need(r, "carmodel_id");
		long from = time(StubServer.need(r, "pickup_date"), StubServer.need(r, "pickup_time"));
		long to = time(StubServer.need(r, "return_date"), StubServer.need(r, "return_time"));
		List<Map<String, String>> stock = store.select("car_stock", "carmodel_id", model, "location_id", location);
		int left = stock.isEmpty() ? 0 : Integer.parseInt(stock.get(0).get("stock"));
		for (Map<String, String> o : new ArrayList<Map<String, String>>(store.select("car_order", "carmodel_id", model, "pickup_location_id", location))) {
			if (time(o.get("pickup_date"), o.get("pickup_time")) < to && from < time(o.get("return_date"), o.get("return_time"))) {
				left--;
			}
		}
		return Math.max(0, left);
	}
}
