// Part of the app server stand-in (see StubServer): the records it holds in memory, seeded from
// data.xml, one table per element name, one field per attribute.
package appserver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Store {
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();

	public Store(File dataFile) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) nodes.item(i);
			Map<String, String> record = new LinkedHashMap<String, String>();
			NamedNodeMap attrs = e.getAttributes();
			for (int a = 0; a < attrs.getLength(); a++) {
				record.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
			}
			table(e.getTagName()).add(record);
		}
	}

	public synchronized List<Map<String, String>> table(String name) {
		List<Map<String, String>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, String>>();
			tables.put(name, t);
		}
		return t;
	}

	/** The records of a table whose fields hold the given values (field, value, field, value...). */
	public synchronized List<Map<String, String>> select(String name, String... match) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : table(name)) {
			boolean ok = true;
			for (int i = 0; i + 1 < match.length; i += 2) {
				ok &= match[i + 1] != null && match[i + 1].equals(r.get(match[i]));
			}
			if (ok) result.add(r);
		}
		return result;
	}

	/** The one record that matches, or a refusal. */
	public Map<String, String> one(String name, String... match) {
		List<Map<String, String>> found = select(name, match);
		if (found.isEmpty()) throw new Refused(404, "no " + name);
		return found.get(0);
	}

	/** Stores a record, giving it the next number under idField. */
	public synchronized Map<String, String> add(String name, String idField, Map<String, String> record) {
		int next = 1;
		for (Map<String, String> r : table(name)) {
			next = Math.max(next, Integer.parseInt(r.get(idField)) + 1);
		}
		record.put(idField, String.valueOf(next));
		table(name).add(record);
		return record;
	}

	public String setting(String name) {
		return one("setting", "name", name).get("value");
	}

	/** A request the server turns down, answered with an HTTP error status. */
	public static class Refused extends RuntimeException {
		public final int status;

		public Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
