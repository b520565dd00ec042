/*
 * Holds one article's fields as received strings, filled by setArticleData from the child elements
 * of one XML item; nothing is decoded or parsed.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One article: its cid, title, picture, HTML text (content) and time.
 */
public class ArticleObject {
	public String cid = "";
	public String title = "";
	public String pic = "";
	public String content = "";
	public String time = "";

	/** Takes the value of each child element named as a field; an empty element leaves it "". */
	public void setArticleData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// getTextContent joins all text under the element, so markup sent as nested elements
			// in content would lose its tags, while escaped or CDATA HTML arrives as text.
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getTextContent().length() == 0) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			if (tag.equals("cid")) {
				cid = value;
			} else if (tag.equals("title")) {
				title = value;
			} else if (tag.equals("pic")) {
				pic = value;
			} else if (tag.equals("content")) {
				content = value;
			} else if (tag.equals("time")) {
				time = value;
			}
		}
	}
}
