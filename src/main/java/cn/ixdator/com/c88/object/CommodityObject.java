/*
 * Holds one product's fields as received strings, filled by setModuleContentData from the child
 * elements of one XML element; price, old_price and count are not converted here.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A product of a product module, as the server's get_module_content element gives it; count is the
 * stock left.
 */
public class CommodityObject {
	public String title = "";
	public String price = "";
	public String old_price = "";
	public String icon = "";
	public String intro = "";
	public String count = "";

	public void setModuleContentData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text between tags is skipped; an empty element writes "", and a tag met
			// twice keeps its last value.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			String value = node.getTextContent();
			if (name.equals("title")) {
				title = value;
			} else if (name.equals("price")) {
				price = value;
			} else if (name.equals("old_price")) {
				old_price = value;
			} else if (name.equals("icon")) {
				icon = value;
			} else if (name.equals("intro")) {
				intro = value;
			} else if (name.equals("count")) {
				count = value;
			}
		}
	}
}
