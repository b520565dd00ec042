/*
 * Holds one picture URL and title as strings, filled by setAlbumData from the child elements of
 * one XML item.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One picture of an album and its title.
 */
public class AlbumObject {
	public String title = "";
	public String pic = "";

	/** Takes the value of each child element named as a field; an empty element leaves it "". */
	public void setAlbumData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Text nodes between tags fall out here; a tag met twice keeps its last value, and
			// unknown tags are ignored.
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getTextContent().length() == 0) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			if (tag.equals("title")) {
				title = value;
			} else if (tag.equals("pic")) {
				pic = value;
			}
		}
	}
}
