/*
 * Holds one topic's cl_id, title and time as received text, filled from the child elements of one
 * XML item by setArticle3TopicData.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One forum topic in a list: its cl_id, title and time.
 */
public class Article3TopicObject {
	public String cl_id = "";
	public String title = "";
	public String time = "";

	/** Takes the value of each child element named as a field; an empty element leaves it "". */
	public void setArticle3TopicData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getTextContent().length() == 0) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			// Tag names are matched case-sensitively and only these three are kept; time is stored
			// unparsed.
			if (tag.equals("cl_id")) {
				cl_id = value;
			} else if (tag.equals("title")) {
				title = value;
			} else if (tag.equals("time")) {
				time = value;
			}
		}
	}
}
