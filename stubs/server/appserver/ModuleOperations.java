// Part of the app server stand-in (see StubServer): the app's module list and its users' profiles.
package appserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ModuleOperations {
	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_client_module_list", new StubServer.Operation() {
			public String run(Map<String, String> request) {
				return new Xml().records("list", store.select("module", "aid", StubServer.need(request, "aid"))).toString();
			}
		});
		// a signed-in user's profile, stored (or replaced) under aid and user_id
		server.operations.put("update_fb_info", new StubServer.Operation() {
			public String run(Map<String, String> request) {
				Map<String, String> profile = new LinkedHashMap<String, String>();
				for (String f : new String[] {"aid", "wmid", "user_id", "name", "sex", "email", "icon"}) {
					profile.put(f, request.get(f) == null ? "" : request.get(f));
				}
				StubServer.need(request, "user_id");
				synchronized (store) {
					List<Map<String, String>> users = store.table("member_profile");
					users.removeAll(store.select("member_profile", "aid", profile.get("aid"), "user_id", profile.get("user_id")));
					users.add(profile);
				}
				return new Xml().value("result", 1).toString();
			}
		});
	}
}
