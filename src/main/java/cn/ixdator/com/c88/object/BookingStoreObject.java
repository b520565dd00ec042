/*
 * Holds one store's fields as text, filled by setBookingStoreData from the child elements of one
 * XML item; people stays a string, so a caller must parse it.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A store of a booking module, from a &lt;list&gt; of the store list reply. people is the largest
 * party it takes.
 */
public class BookingStoreObject {
	public String title = "";
	public String address = "";
	public String bsid = "";
	public String people = "";
	public String cid = "";

	public void setBookingStoreData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE || node.getFirstChild() == null) {
				continue;
			}
			String tag = node.getNodeName();
			// Only the first child's value is read, so text split into several nodes keeps just
			// its first piece; a childless element was skipped above and stays "".
			String value = node.getFirstChild().getNodeValue();
			if (tag.equals("title")) {
				title = value;
			} else if (tag.equals("address")) {
				address = value;
			} else if (tag.equals("bsid")) {
				bsid = value;
			} else if (tag.equals("people")) {
				people = value;
			} else if (tag.equals("cid")) {
				cid = value;
			}
		}
	}
}
