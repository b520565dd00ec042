// Part of the app server stand-in (see StubServer): the user's orders at a shop (table order, as the
// check-out stores them, with buyer and payment where known), newest first and paged; one order with its
// goods (order_goods) and their options (order_goods_spec); a ticket order (an order with the ticket type
// oct_id, whose issuer is in shopcar3_ticket) with its ticket; a push message (send_push_message) naming
// the question or the order it is about; and the QR picture of an order's number or a ticket's check number.
package appserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class OrderOperations {
	/** Orders in one page. */
	static final int PAGE = 3;

	static void register(final StubServer server) {
		final Store store = server.store;
		// without oid: a page of the user's orders; with oid: that order of the user's
		server.operations.put("get_content_shopcar3_order_find", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<Map<String, String>> orders = orders(store, r);
				if (empty(r.get("oid"))) {
					int start = Math.min(Integer.parseInt(empty(r.get("start")) ? "0" : r.get("start")), orders.size());
					List<Map<String, String>> page = orders.subList(start, Math.min(start + PAGE, orders.size()));
					Xml xml = new Xml().value("count", page.size()).value("page", PAGE);
					for (Map<String, String> o : page) {
						xml.record("list", fields(o, "oid", "order_number", "rdt", "shipping", "total", "oct_id", "checkno_status"));
					}
					return xml.toString();
				}
				for (Map<String, String> o : orders) {
					if (o.get("oid").equals(r.get("oid"))) {
						Xml xml = new Xml().record("get_content_shopcar3_order_find", info(store, o));
						for (Map<String, String> line : store.select("order_goods", "oid", o.get("oid"))) {
							xml.begin("list").value("sg_name", line.get("sg_name")).value("sg_price", line.get("sg_price"))
									.value("sg_count", line.get("sg_count"));
							xml.records("cpgs", store.select("order_goods_spec", "og_id", line.get("og_id")));
							xml.end("list");
						}
						return xml.toString();
					}
				}
				throw new Store.Refused(404, "no order " + r.get("oid"));
			}
		});
		server.operations.put("get_shopcar3_ticket_find", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> o = store.one("order", "aid", StubServer.need(r, "aid"), "cid", StubServer.need(r, "cid"),
						"oid", StubServer.need(r, "oid"), "oct_id", StubServer.need(r, "oct_id"), "fb_id", value(r, "fb_id"));
				List<Map<String, String>> tickets = new ArrayList<Map<String, String>>();
				for (Map<String, String> line : store.select("order_goods", "oid", o.get("oid"))) {
					tickets.add(fields(line, "sg_name", "sg_price", "sg_count"));
				}
				return new Xml().record("get_content_shopcar3_order_find", info(store, o)).records("list", tickets).toString();
			}
		});
		server.operations.put("get_content_send_push_message", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> m = store.one("send_push_message", "cspm_id", StubServer.need(r, "cspm_id"));
				Map<String, String> item = fields(m, "cpq_id", "oid", "moid", "apid", "cid", "wmid", "fb_id");
				if (!empty(m.get("cpq_id"))) {
					Map<String, String> q = store.one("shopcar3_question", "cpq_id", m.get("cpq_id"));
					item.put("cpg_name", store.one("shopcar3_goods", "aid", q.get("aid"), "cps_id", q.get("cps_id"), "sg_id", q.get("sg_id")).get("title"));
					item.put("cps_title", store.one("shopcar3_branch", "aid", q.get("aid"), "cps_id", q.get("cps_id")).get("title"));
				}
				return new Xml().record("get_content_send_push_message", item).toString();
			}
		});
	}

	/** The user's orders at the shop (cid), newest first: by fb_id, or with none (login switched off) by wmid. */
	private static List<Map<String, String>> orders(Store store, Map<String, String> r) {
		String aid = StubServer.need(r, "aid"), cid = StubServer.need(r, "cid"), fb_id = value(r, "fb_id");
		List<Map<String, String>> orders = new ArrayList<Map<String, String>>(fb_id.length() > 0
				? store.select("order", "aid", aid, "cid", cid, "fb_id", fb_id)
				: store.select("order", "aid", aid, "cid", cid, "fb_id", "", "wmid", value(r, "wmid")));
		Collections.sort(orders, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				int byTime = Long.compare(Long.parseLong(b.get("rdt")), Long.parseLong(a.get("rdt")));
				return byTime != 0 ? byTime : Integer.parseInt(b.get("oid")) - Integer.parseInt(a.get("oid"));
			}
		});
		return orders;
	}

	/**
	 * An order as the detail screens read it: its fields, the buyer's name and e-mail from the profile
	 * when the order has none, a ticket's issuer, and the address of its QR picture.
	 */
	private static Map<String, String> info(Store store, Map<String, String> o) {
		Map<String, String> info = fields(o, "oid", "order_number", "rdt", "sdt", "shipping", "price", "price_shipping", "total",
				"trade", "cpm_title", "name", "tel", "email", "address", "sales_memo", "oct_id", "BuysafeNo", "checkno",
				"checkno_status", "memo");
		List<Map<String, String>> profile = store.select("member_profile", "aid", o.get("aid"), "user_id", o.get("fb_id"));
		if (info.get("name").length() == 0 && !profile.isEmpty()) {
			info.put("name", profile.get(0).get("name"));
			info.put("email", profile.get(0).get("email"));
		}
		if (!empty(o.get("oct_id"))) {
			info.putAll(fields(store.one("shopcar3_ticket", "oct_id", o.get("oct_id")), "use_intro", "uniform_number",
					"company_address", "company_tel", "person_charge", "tickets_publisher"));
		}
		info.put("qr_pic", "files/qr/" + (empty(o.get("oct_id")) ? o.get("order_number") : o.get("checkno")) + ".png");
		return info;
	}

	/** The PNG of the QR code of an order number or ticket check number ("<number>.png"). */
	static byte[] qr(Store store, String name) throws Exception {
		String number = name.replaceAll("\\.png$", "");
		if (store.select("order", "order_number", number).isEmpty() && store.select("order", "checkno", number).isEmpty()) {
			throw new Store.Refused(404, "no order number " + number);
		}
		BitMatrix matrix = new QRCodeWriter().encode(number, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Map<String, String> fields(Map<String, String> from, String... names) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (String n : names) {
			out.put(n, from.get(n) == null ? "" : from.get(n));
		}
		return out;
	}

	private static String value(Map<String, String> r, String name) {
		return r.get(name) == null ? "" : r.get(name);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
