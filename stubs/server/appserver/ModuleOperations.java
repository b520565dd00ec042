// Part of the app server stand-in (see StubServer): the app's module list.
package appserver;

import java.util.Map;

class ModuleOperations {
	static void register(final StubServer server) {
		final Store store = server.store;
		server.operations.put("get_client_module_list", new StubServer.Operation() {
			public String run(Map<String, String> request) {
				return new Xml().records("list", store.select("module", "aid", StubServer.need(request, "aid"))).toString();
			}
		});
	}
}
