/*
 * Holds one goods item's fields as received strings, filled by setGoodsData from the child
 * elements of one XML element; price, count and status are not parsed here, so callers compare or
 * convert the text.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A goods item of a branch: the get_module_content element of GetBranchGoodsInfoEvent, or a list
 * item of GetBranchGoodsListEvent. count is the stock; status "1" means it is on sale; an old_price
 * of "0" means there is none.
 */
public class BranchGoodsObject {
	public String sg_id = "";
	public String title = "";
	public String price = "";
	public String old_price = "";
	public String icon = "";
	public String count = "";
	public String intro = "";
	public String status = "";

	public void setGoodsData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// An empty element overwrites its field with ""; unknown tags are ignored and a
			// repeated tag keeps its last value.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			String value = node.getTextContent();
			if (name.equals("sg_id")) {
				sg_id = value;
			} else if (name.equals("title")) {
				title = value;
			} else if (name.equals("price")) {
				price = value;
			} else if (name.equals("old_price")) {
				old_price = value;
			} else if (name.equals("icon")) {
				icon = value;
			} else if (name.equals("count")) {
				count = value;
			} else if (name.equals("intro")) {
				intro = value;
			} else if (name.equals("status")) {
				status = value;
			}
		}
	}
}
