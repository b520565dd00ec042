// Part of the app server stand-in (see StubServer): the forum (M015). A forum module's topic types;
// the topics of a type (article records with clt_id and cl_id), newest first and paged, or only those
// whose title or text holds a search text; the comments on a topic, newest first and paged; a new
// comment, signed with the profile that update_fb_info last stored under the request's wmid.
package appserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ForumOperations {
	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_article3_type_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return new Xml().records("list", store.select("article3_type", "aid", StubServer.need(r, "aid"),
						"moid", StubServer.need(r, "moid"), "apid", StubServer.need(r, "apid"))).toString();
			}
		});
		server.operations.put("get_article3_topic_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return topics(store, r, null);
			}
		});
		server.operations.put("get_article3_search_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				return topics(store, r, StubServer.need(r, "search").toLowerCase());
			}
		});
		server.operations.put("get_article3_comment_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
				for (Map<String, String> c : store.select("article3_comment", topic(r))) {
					Map<String, String> out = new LinkedHashMap<String, String>();
					out.put("user_name", URLEncoder.encode(c.get("user_name"), StandardCharsets.UTF_8));
					out.put("user_memo", URLEncoder.encode(c.get("user_memo"), StandardCharsets.UTF_8));
					out.put("user_time", c.get("user_time"));
					out.put("user_icon", c.get("user_icon"));
					comments.add(0, out);
				}
				return ArticleOperations.page(comments, r).toString();
			}
		});
		server.operations.put("add_article3_topic_comment", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String[] topic = topic(r);
				store.one("article", topic);
				List<Map<String, String>> profiles = store.select("member_profile", "aid", topic[1],
						"wmid", StubServer.need(r, "wmid"));
				if (profiles.isEmpty()) throw new Store.Refused(403, "not signed in");
				Map<String, String> profile = profiles.get(profiles.size() - 1);
				Map<String, String> comment = new LinkedHashMap<String, String>();
				for (int i = 0; i < topic.length; i += 2) {
					comment.put(topic[i], topic[i + 1]);
				}
				comment.put("user_name", profile.get("name"));
				comment.put("user_memo", StubServer.need(r, "message"));
				comment.put("user_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				comment.put("user_icon", profile.get("icon"));
				synchronized (store) {
					store.table("article3_comment").add(comment);
				}
				return new Xml().value("result", 1).toString();
			}
		});
	}

	/** The topics of the request's type, newest first, that hold the search text (any, for null). */
	private static String topics(Store store, Map<String, String> r, String search) {
		List<Map<String, String>> topics = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : store.select("article", "aid", StubServer.need(r, "aid"), "moid", StubServer.need(r, "moid"),
				"apid", StubServer.need(r, "apid"), "cid", StubServer.need(r, "cid"), "clt_id", StubServer.need(r, "clt_id"))) {
			String text = (t.get("title") + "\n" + t.get("content").replaceAll("<[^>]*>", "")).toLowerCase();
			if (search == null || text.contains(search)) {
				Map<String, String> item = new LinkedHashMap<String, String>();
				item.put("cl_id", t.get("cl_id"));
				item.put("title", t.get("title"));
				item.put("time", t.get("time"));
				topics.add(0, item);
			}
		}
		return ArticleOperations.page(topics, r).toString();
	}

	/** The request's topic, as field, value pairs. */
	private static String[] topic(Map<String, String> r) {
		List<String> match = new ArrayList<String>();
		for (String f : new String[] {"aid", "moid", "apid", "cid", "cl_id"}) {
			match.add(f);
			match.add(StubServer.need(r, f));
		}
		return match.toArray(new String[0]);
	}
}
