/*
 * Holds one comment's four strings, filled by setArticle3ListTopicCommentData from one XML item's
 * child elements; values are stored as received, so decoding user_name and user_memo is left to
 * the reader.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One comment on a forum topic: user_name and user_memo arrive URL-encoded, user_icon is a picture URL.
 */
public class Article3ListTopicCommentObject {
	public String user_name = "";
	public String user_memo = "";
	public String user_time = "";
	public String user_icon = "";

	/** Takes the value of each child element named as a field; an empty element leaves it "". */
	public void setArticle3ListTopicCommentData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text between tags is skipped by the node-type test; when a tag repeats,
			// the last non-empty value wins.
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getTextContent().length() == 0) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			if (tag.equals("user_name")) {
				user_name = value;
			} else if (tag.equals("user_memo")) {
				user_memo = value;
			} else if (tag.equals("user_time")) {
				user_time = value;
			} else if (tag.equals("user_icon")) {
				user_icon = value;
			}
		}
	}
}
