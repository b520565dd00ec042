// Part of the app server stand-in (see StubServer): articles, article lists, albums, and the
// replies to a content item.
package appserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ArticleOperations {
	/** Page size of the article and reply lists. */
	static final int PAGE = 5;

	static void register(final StubServer server) {
		final Store store = server.store;
		// the page's article, or the one that cid (and a forum topic's cl_id) names
		server.operations.put("get_article", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<String> match = new ArrayList<String>();
				for (String f : new String[] {"aid", "moid", "apid", "cid", "cl_id"}) {
					String value = f.equals("cid") || f.equals("cl_id") ? r.get(f) : StubServer.need(r, f);
					if (value != null && value.length() > 0) {
						match.add(f);
						match.add(value);
					}
				}
				return new Xml().record("list", store.one("article", match.toArray(new String[0]))).toString();
			}
		});
		server.operations.put("get_article_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return page(store.select("article", ids(r)), r).toString();
			}
		});
		server.operations.put("get_album_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("album_pic", ids(r))).toString();
			}
		});
		// the replies to one content item, newest first; names and texts URL-encoded
		server.operations.put("get_reply_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
				for (Map<String, String> reply : store.select("reply", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"), "apid", StubServer.need(r, "apid"), "cid", StubServer.need(r, "cid"))) {
					Map<String, String> out = new LinkedHashMap<String, String>();
					out.put("user_name", URLEncoder.encode(reply.get("user_name"), StandardCharsets.UTF_8));
					out.put("user_memo", URLEncoder.encode(reply.get("user_memo"), StandardCharsets.UTF_8));
					out.put("user_time", reply.get("user_time"));
					out.put("user_icon", reply.get("user_icon"));
					replies.add(out);
				}
				Collections.reverse(replies);
				return page(replies, r).toString();
			}
		});
		// a reply by the member wmid names, under the profile it last signed in with
		server.operations.put("add_reply", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				Map<String, String> reply = new LinkedHashMap<String, String>();
				for (String f : new String[] {"aid", "moid", "apid", "cid"}) {
					reply.put(f, StubServer.need(r, f));
				}
				List<Map<String, String>> profiles = store.select("member_profile", "aid", reply.get("aid"),
						"wmid", StubServer.need(r, "wmid"));
				if (profiles.isEmpty()) throw new Store.Refused(403, "not signed in");
				Map<String, String> profile = profiles.get(profiles.size() - 1);
				reply.put("user_name", profile.get("name"));
				reply.put("user_memo", StubServer.need(r, "message"));
				reply.put("user_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				reply.put("user_icon", profile.get("icon"));
				synchronized (store) {
					store.table("reply").add(reply);
				}
				return new Xml().value("result", 1).toString();
			}
		});
	}

	private static String[] ids(Map<String, String> r) {
		return new String[] {"aid", StubServer.need(r, "aid"), "moid", StubServer.need(r, "moid"),
				"apid", StubServer.need(r, "apid")};
	}

	/** The records from the request's start offset, a page of them, after their count and the page size. */
	static Xml page(List<Map<String, String>> records, Map<String, String> r) {
		int from = Math.min(records.size(), Integer.parseInt(StubServer.need(r, "start")));
		List<Map<String, String>> page = records.subList(from, Math.min(records.size(), from + PAGE));
		return new Xml().value("count", page.size()).value("page", PAGE).records("list", page);
	}
}
