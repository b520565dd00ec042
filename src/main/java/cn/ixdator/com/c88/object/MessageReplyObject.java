/*
 * Holds one reply's name, picture, time and text as strings, filled by setMessageReplyData from
 * the child elements of one XML item, with no decoding.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One reply of a message thread, as a <list> item of the thread reply. answer and user_name come
 * URL-encoded.
 */
public class MessageReplyObject {
	public String user_name = "";
	public String user_pic = "";
	public String user_time = "";
	public String answer = "";

	public void setMessageReplyData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			// Only these four tags are kept; an empty element writes "" and other tags are
			// ignored.
			String value = node.getTextContent();
			if (name.equals("user_name")) {
				user_name = value;
			} else if (name.equals("user_pic")) {
				user_pic = value;
			} else if (name.equals("user_time")) {
				user_time = value;
			} else if (name.equals("answer")) {
				answer = value;
			}
		}
	}
}
