// Part of the app server stand-in (see StubServer): the message board (M008). A module's messages,
// newest first and paged; a thread (the message, then its replies, newest first and paged); a new
// message or reply, signed with the profile that update_fb_info last stored under the request's wmid.
package appserver;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageOperations {
	/** Messages or replies in one page. */
	static final int PAGE = 5;
	/** The picture shown for a user whose profile has none. */
	static final String NO_PICTURE = "files/message_user.png";

	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_message_list", new StubServer.Operation() {
			public String run(Map<String, String> request) {
				String aid = StubServer.need(request, "aid");
				String moid = StubServer.need(request, "moid");
				String apid = StubServer.need(request, "apid");
				Map<String, String> module = store.one("module", "aid", aid, "moid", moid, "apid", apid);
				List<Map<String, String>> page = page(store.select("message", "aid", aid, "moid", moid, "apid", apid, "parent", "0"), request);
				// the board's cid comes before the items, which carry a cid too
				Xml xml = new Xml().value("cid", module.get("cid")).value("count", page.size()).value("page", PAGE);
				for (Map<String, String> m : page) {
					Map<String, String> item = item(m);
					item.put("moid", m.get("moid"));
					item.put("apid", m.get("apid"));
					item.put("cid", m.get("cid"));
					item.put("ct_id", m.get("ct_id"));
					item.put("ct_count", String.valueOf(store.select("message", "aid", aid, "parent", m.get("ct_id")).size()));
					xml.record("list", item);
				}
				return xml.toString();
			}
		});
		server.operations.put("get_message_reply_list", new StubServer.Operation() {
			public String run(Map<String, String> request) {
				String aid = StubServer.need(request, "aid");
				Map<String, String> message = store.one("message", "aid", aid, "ct_id", StubServer.need(request, "ct_id"), "parent", "0");
				List<Map<String, String>> page = page(store.select("message", "aid", aid, "parent", message.get("ct_id")), request);
				// the message itself heads the reply, before the items, and as plain text: the app
				// shows these four without decoding them
				Xml xml = new Xml().value("answer", message.get("answer")).value("user_time", message.get("user_time"))
						.value("user_name", message.get("user_name")).value("user_pic", message.get("user_pic"))
						.value("count", page.size()).value("page", PAGE);
				for (Map<String, String> m : page) {
					xml.record("list", item(m));
				}
				return xml.toString();
			}
		});
		server.operations.put("add_message", new StubServer.Operation() {
			public String run(Map<String, String> request) {
				String aid = StubServer.need(request, "aid");
				String wmid = StubServer.need(request, "wmid");
				String parent = request.get("ct_id") == null || request.get("ct_id").length() == 0 ? "0"
						: store.one("message", "aid", aid, "ct_id", request.get("ct_id"), "parent", "0").get("ct_id");
				Map<String, String> message = new LinkedHashMap<String, String>();
				message.put("parent", parent);
				message.put("aid", aid);
				for (String f : new String[] {"moid", "apid", "cid", "message"}) {
					message.put(f.equals("message") ? "answer" : f, StubServer.need(request, f));
				}
				message.put("wmid", wmid);
				List<Map<String, String>> profiles = store.select("member_profile", "aid", aid, "wmid", wmid);
				if (profiles.isEmpty()) throw new Store.Refused(403, "nobody signed in under wmid " + wmid);
				Map<String, String> profile = profiles.get(profiles.size() - 1);
				message.put("user_name", profile.get("name"));
				message.put("user_pic", profile.get("icon").length() == 0 ? NO_PICTURE : profile.get("icon"));
				message.put("user_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				return new Xml().value("ct_id", store.add("message", "ct_id", message).get("ct_id")).toString();
			}
		});
	}

	/** The page of the records from the request's start, newest (highest ct_id) first. */
	static List<Map<String, String>> page(List<Map<String, String>> records, Map<String, String> request) {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(records);
		Collections.sort(sorted, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Integer.parseInt(b.get("ct_id")) - Integer.parseInt(a.get("ct_id"));
			}
		});
		int start = Math.min(Integer.parseInt(request.get("start") == null ? "0" : request.get("start")), sorted.size());
		return sorted.subList(start, Math.min(start + PAGE, sorted.size()));
	}

	/** What a row shows; the name and text URL-encoded, as the app decodes them. */
	static Map<String, String> item(Map<String, String> m) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		try {
			item.put("user_name", URLEncoder.encode(m.get("user_name"), "UTF-8"));
			item.put("answer", URLEncoder.encode(m.get("answer"), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		item.put("user_time", m.get("user_time"));
		item.put("user_pic", m.get("user_pic"));
		return item;
	}
}
