/*
 * Holds one branch's fields as received strings, filled by setBranchData from the child elements
 * of one XML item; lat and lng stay text, so a map caller must parse them as doubles.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One branch of a branch shop (a list item of GetBranchEvent): its name, address, position in
 * decimal degrees, cps_id and the ids of its country, state, city and area.
 */
public class BranchObject {
	public String title = "";
	public String address = "";
	public String cps_id = "";
	public String lat = "";
	public String lng = "";
	public String smcoid = "";
	public String smsid = "";
	public String smcid = "";
	public String smaid = "";

	public void setBranchData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			// getTextContent joins all text under the element; an empty element sets its field to
			// "", and a tag not listed below is ignored.
			String value = node.getTextContent();
			if (tag.equals("title")) {
				title = value;
			} else if (tag.equals("address")) {
				address = value;
			} else if (tag.equals("cps_id")) {
				cps_id = value;
			} else if (tag.equals("lat")) {
				lat = value;
			} else if (tag.equals("lng")) {
				lng = value;
			} else if (tag.equals("smcoid")) {
				smcoid = value;
			} else if (tag.equals("smsid")) {
				smsid = value;
			} else if (tag.equals("smcid")) {
				smcid = value;
			} else if (tag.equals("smaid")) {
				smaid = value;
			}
		}
	}
}
