/*
 * Holds one house's fields as received strings, filled by setHouseData from the child elements of
 * one XML item; lat and lng stay text, so a map caller must parse them to doubles first.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One house (a list2 item of GetHouseListEvent, HouseQueryEvent and GetHouseInfoEvent): its id,
 * name, address, two short facts, picture, position in decimal degrees and description.
 */
public class HouseObject {
	public String ho_id = "";
	public String ho_name = "";
	public String ho_address = "";
	public String intro1 = "";
	public String intro2 = "";
	public String icon = "";
	public String lat = "";
	public String lng = "";
	public String intro = "";

	public void setHouseData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			// getTextContent joins the text of all descendants; an empty element writes "", and
			// any tag not listed is ignored.
			String value = node.getTextContent();
			if (tag.equals("ho_id")) {
				ho_id = value;
			} else if (tag.equals("ho_name")) {
				ho_name = value;
			} else if (tag.equals("ho_address")) {
				ho_address = value;
			} else if (tag.equals("intro1")) {
				intro1 = value;
			} else if (tag.equals("intro2")) {
				intro2 = value;
			} else if (tag.equals("icon")) {
				icon = value;
			} else if (tag.equals("lat")) {
				lat = value;
			} else if (tag.equals("lng")) {
				lng = value;
			} else if (tag.equals("intro")) {
				intro = value;
			}
		}
	}
}
