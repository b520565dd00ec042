/*
 * Holds one type's cid, clt_id and title as text, filled by setArticle3TypeData from one XML
 * item's child elements; fields without a matching non-empty tag stay "".
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One topic type of a forum: its cid, its clt_id and its title.
 */
public class Article3TypeObject {
	public String cid = "";
	public String clt_id = "";
	public String title = "";

	/** Takes the value of each child element named as a field; an empty element leaves it "". */
	public void setArticle3TypeData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Non-element children, such as the whitespace between tags, are passed over; for a
			// repeated tag the last value is kept.
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getTextContent().length() == 0) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			if (tag.equals("cid")) {
				cid = value;
			} else if (tag.equals("clt_id")) {
				clt_id = value;
			} else if (tag.equals("title")) {
				title = value;
			}
		}
	}
}
