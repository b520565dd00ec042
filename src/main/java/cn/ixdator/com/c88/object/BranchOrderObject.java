/*
 * Holds one line's name, price and count as text, filled by setData from the child elements of one
 * XML item.
 */
package cn.ixdator.com.c88.object;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A goods line of an order or the ticket of a ticket order (a list item of the detail replies): name,
 * price and count; specList, the chosen options, is filled by the screen from the line's cpgs children.
 */
public class BranchOrderObject {
	public String sg_name = "";
	public String sg_price = "";
	public String sg_count = "";
	public List<BrachOrderSpecObject> specList = new ArrayList<BrachOrderSpecObject>();

	/**
	 * Reads only sg_name, sg_price and sg_count; cpgs children and any other tags pass without
	 * effect, so specList stays as the caller left it.
	 */
	public void setData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			if (tag.equals("sg_name")) {
				sg_name = value;
			} else if (tag.equals("sg_price")) {
				sg_price = value;
			} else if (tag.equals("sg_count")) {
				sg_count = value;
			}
		}
	}
}
