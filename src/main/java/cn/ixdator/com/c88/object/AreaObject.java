/*
 * Plain holder of region names and their smsid, smcid and smaid ids, filled by setAreaData from
 * the child elements of one XML item; fields with no matching tag stay "".
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One state, city or area of a branch shop's region list (a list item of BranchGetAreaEvent), or
 * the names of one branch's state, city and area.
 */
public class AreaObject {
	public String state = "";
	public String city = "";
	public String area = "";
	public String smsid = "";
	public String smcid = "";
	public String smaid = "";

	public void setAreaData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Unlike the setters that also test length, an empty element here overwrites its field
			// with ""; getTextContent joins all text under the element.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			String value = node.getTextContent();
			if (tag.equals("state")) {
				state = value;
			} else if (tag.equals("city")) {
				city = value;
			} else if (tag.equals("area")) {
				area = value;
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
