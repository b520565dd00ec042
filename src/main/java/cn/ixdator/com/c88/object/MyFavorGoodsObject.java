/*
 * Holds one favourite's ids, name, price and picture as received strings, filled by setFavorData
 * from the child elements of one XML item; sg_price is not converted.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A favourite goods item of the user (a list item of GetMyFavorGoodsEvent): the goods and its
 * branch, name, price and picture.
 */
public class MyFavorGoodsObject {
	public String cid = "";
	public String cps_id = "";
	public String sg_id = "";
	public String sg_name = "";
	public String sg_price = "";
	public String icon = "";

	public void setFavorData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			// An empty element writes "", tags are matched case-sensitively, and a repeated tag
			// keeps its last value.
			String value = node.getTextContent();
			if (name.equals("cid")) {
				cid = value;
			} else if (name.equals("cps_id")) {
				cps_id = value;
			} else if (name.equals("sg_id")) {
				sg_id = value;
			} else if (name.equals("sg_name")) {
				sg_name = value;
			} else if (name.equals("sg_price")) {
				sg_price = value;
			} else if (name.equals("icon")) {
				icon = value;
			}
		}
	}
}
