/*
 * Holds one push message's ids and names as text, filled by setBranchData from the child elements
 * of one XML element; nothing here decides what the push is about, so callers test cpq_id and oid
 * themselves.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A push message (the reply of BranchNotificationEvent): the question (cpq_id, with its goods and
 * branch names) or the order (oid) it is about, "" for neither, and the module and user it is for.
 */
public class BranchPushObject {
	public String cpq_id = "";
	public String oid = "";
	public String moid = "";
	public String apid = "";
	public String cid = "";
	public String wmid = "";
	public String fb_id = "";
	public String cpg_name = "";
	public String cps_title = "";

	public void setBranchData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			// A missing tag and an empty element both leave "", so a caller can't tell them apart;
			// a repeated tag keeps its last value.
			String value = node.getTextContent();
			if (tag.equals("cpq_id")) {
				cpq_id = value;
			} else if (tag.equals("oid")) {
				oid = value;
			} else if (tag.equals("moid")) {
				moid = value;
			} else if (tag.equals("apid")) {
				apid = value;
			} else if (tag.equals("cid")) {
				cid = value;
			} else if (tag.equals("wmid")) {
				wmid = value;
			} else if (tag.equals("fb_id")) {
				fb_id = value;
			} else if (tag.equals("cpg_name")) {
				cpg_name = value;
			} else if (tag.equals("cps_title")) {
				cps_title = value;
			}
		}
	}
}
