// Part of the app server stand-in (see StubServer): questions and answers about the goods of a branch
// shop's branches. The questions about a goods item at a branch, newest first and paged, a private
// one without its text for anyone but its asker; a user's own questions (the thread of one: the
// user's questions about its goods at its branch, or all of them); a new question, signed with the
// profile that update_fb_info stored for the asker.
package appserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class QuestionOperations {
	/** Questions in one page. */
	static final int PAGE = 5;

	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_question_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String aid = StubServer.need(r, "aid");
				List<Map<String, String>> questions = empty(r.get("cpq_id"))
						? store.select("shopcar3_question", "aid", aid, "cps_id", StubServer.need(r, "cps_id"), "sg_id", StubServer.need(r, "sg_id"))
						: store.select("shopcar3_question", "aid", aid, "cpq_id", r.get("cpq_id"));
				return list(store, questions, r, r.get("fb_id"), "No questions yet.");
			}
		});
		// cpq_id "0" (or none): all the user's questions; else the thread of question cpq_id
		server.operations.put("get_my_question_list", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String fb_id = StubServer.need(r, "fb_id");
				List<Map<String, String>> questions = store.select("shopcar3_question", "fb_id", fb_id);
				if (!empty(r.get("cpq_id")) && !"0".equals(r.get("cpq_id"))) {
					Map<String, String> q = store.one("shopcar3_question", "cpq_id", r.get("cpq_id"), "fb_id", fb_id);
					questions = store.select("shopcar3_question", "fb_id", fb_id, "cps_id", q.get("cps_id"), "sg_id", q.get("sg_id"));
				}
				return list(store, questions, r, fb_id, "You have asked no questions yet.");
			}
		});
		server.operations.put("add_question", new StubServer.Operation() {
			public String run(Map<String, String> r) {
				String aid = StubServer.need(r, "aid");
				Map<String, String> goods = store.one("shopcar3_goods", "aid", aid, "cps_id", StubServer.need(r, "cps_id"),
						"sg_id", StubServer.need(r, "sg_id"));
				List<Map<String, String>> profiles = store.select("member_profile", "aid", aid, "user_id", StubServer.need(r, "fb_id"));
				if (profiles.isEmpty()) throw new Store.Refused(403, "no profile for " + r.get("fb_id"));
				Map<String, String> q = new LinkedHashMap<String, String>();
				q.put("aid", aid);
				q.put("cid", r.get("cid") == null ? "" : r.get("cid"));
				q.put("cps_id", goods.get("cps_id"));
				q.put("sg_id", goods.get("sg_id"));
				q.put("fb_id", r.get("fb_id"));
				q.put("wm_name", profiles.get(0).get("name"));
				q.put("wm_pic", profiles.get(0).get("icon"));
				q.put("problem", StubServer.need(r, "content"));
				q.put("is_secret", "1".equals(r.get("is_secret")) ? "1" : "0");
				q.put("pdt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				q.put("answer", "");
				q.put("adt", "");
				store.add("shopcar3_question", "cpq_id", q);
				return new Xml().value("message", "1".equals(q.get("is_secret"))
						? "Your private question has been sent." : "Your question has been sent.").toString();
			}
		});
	}

	/** A page of the questions, newest first, as the app's rows read them; the text of another's private question left out. */
	private static String list(Store store, List<Map<String, String>> questions, Map<String, String> r, String fb_id, String none) {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(questions);
		Collections.sort(sorted, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Integer.parseInt(b.get("cpq_id")) - Integer.parseInt(a.get("cpq_id"));
			}
		});
		int start = Math.min(Integer.parseInt(empty(r.get("start")) ? "0" : r.get("start")), sorted.size());
		List<Map<String, String>> page = sorted.subList(start, Math.min(start + PAGE, sorted.size()));
		Xml xml = new Xml().value("count", page.size()).value("page", PAGE);
		if (page.isEmpty()) xml.value("error", none);
		for (Map<String, String> q : page) {
			boolean hidden = "1".equals(q.get("is_secret")) && !q.get("fb_id").equals(fb_id);
			Map<String, String> item = new LinkedHashMap<String, String>();
			for (String f : new String[] {"cpq_id", "sg_id", "cps_id", "is_secret", "pdt", "adt"}) {
				item.put(f, q.get(f));
			}
			item.put("cpg_name", store.one("shopcar3_goods", "aid", q.get("aid"), "cps_id", q.get("cps_id"), "sg_id", q.get("sg_id")).get("title"));
			item.put("cps_title", store.one("shopcar3_branch", "aid", q.get("aid"), "cps_id", q.get("cps_id")).get("title"));
			item.put("wm_name", URLEncoder.encode(q.get("wm_name"), StandardCharsets.UTF_8));
			if (!empty(q.get("wm_pic"))) item.put("wm_pic", q.get("wm_pic"));
			item.put("problem", hidden ? "" : URLEncoder.encode(q.get("problem"), StandardCharsets.UTF_8));
			item.put("is_reply", empty(q.get("answer")) ? "0" : "1");
			item.put("answer", hidden ? "" : URLEncoder.encode(q.get("answer"), StandardCharsets.UTF_8));
			xml.record("list", item);
		}
		return xml.toString();
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
