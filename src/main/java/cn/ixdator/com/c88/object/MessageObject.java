/*
 * Holds one message's fields as received strings plus a layout flag, filled by setMessageData from
 * the child elements of one XML item; user_name and answer are stored without decoding and
 * ct_count stays text.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One message of a board, as a <list> item of the message list reply. answer and user_name come
 * URL-encoded.
 */
public class MessageObject {
	public String moid = "";
	public String apid = "";
	public String cid = "";
	public String ct_id = "";
	public String user_name = "";
	public String user_pic = "";
	public String user_time = "";
	public String answer = "";
	public String ct_count = "";
	/** 0 left row, 1 right row; set by the list, not the reply. */
	public int type;

	public void setMessageData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			// An empty element writes "", a repeated tag keeps its last value, and type is never
			// touched here.
			String value = node.getTextContent();
			if (name.equals("moid")) {
				moid = value;
			} else if (name.equals("apid")) {
				apid = value;
			} else if (name.equals("cid")) {
				cid = value;
			} else if (name.equals("ct_id")) {
				ct_id = value;
			} else if (name.equals("user_name")) {
				user_name = value;
			} else if (name.equals("user_pic")) {
				user_pic = value;
			} else if (name.equals("user_time")) {
				user_time = value;
			} else if (name.equals("answer")) {
				answer = value;
			} else if (name.equals("ct_count")) {
				ct_count = value;
			}
		}
	}
}
