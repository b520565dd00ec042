// Part of the app server stand-in (see StubServer): builds the XML replies the app parses.
package appserver;

import java.util.List;
import java.util.Map;

public class Xml {
	private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");

	public Xml value(String tag, Object value) {
		sb.append('<').append(tag).append('>').append(escape(String.valueOf(value))).append("</").append(tag).append('>');
		return this;
	}

	/** One element of the given tag per record, a child per field. */
	public Xml records(String tag, List<Map<String, String>> records) {
		for (Map<String, String> r : records) {
			record(tag, r);
		}
		return this;
	}

	public Xml record(String tag, Map<String, String> r) {
		sb.append('<').append(tag).append('>');
		for (Map.Entry<String, String> f : r.entrySet()) {
			value(f.getKey(), f.getValue());
		}
		sb.append("</").append(tag).append('>');
		return this;
	}

	/** Opens an element whose children follow, up to end(tag). */
	public Xml begin(String tag) {
		sb.append('<').append(tag).append('>');
		return this;
	}

	public Xml end(String tag) {
		sb.append("</").append(tag).append('>');
		return this;
	}

	public String toString() {
		return sb + "</root>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
