/*
 * Holds one time slot string, set by setBookingTimeData from the child elements of one XML item.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A free time slot ("HH:mm") of a store, from a &lt;list&gt; of the time list reply.
 */
public class BookingTimeObject {
	public String time = "";

	public void setBookingTimeData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Other tags are ignored; if several time elements appear, the last one's first child
			// wins.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("time")
					&& node.getFirstChild() != null) {
				time = node.getFirstChild().getNodeValue();
			}
		}
	}
}
