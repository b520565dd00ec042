/*
 * Holds one spec group and its options; setGoodsSpec reads the group element's direct children,
 * taking cpgs_id and cpgs_name as text and turning each ccst child into a SubSpec appended to
 * subList in document order.
 */
package cn.ixdator.com.c88.object;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One spec group of a goods item (a cpgs element of GetBranchGoodsInfoEvent: cpgs_id, cpgs_name and
 * one ccst element per option) with its options.
 */
public class BranchGoodsSpecObject {
	public String cpgs_id = "";
	public String cpgs_name = "";
	/**
	 * Never cleared, so calling setGoodsSpec twice on the same object lists every option twice.
	 */
	public List<SubSpec> subList = new ArrayList<SubSpec>();

	/** One option of the group. */
	public static class SubSpec {
		public String ccst_id = "";
		public String ccst_name = "";
	}

	public void setGoodsSpec(Element spec) {
		NodeList nodes = spec.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			if (name.equals("cpgs_id")) {
				cpgs_id = node.getTextContent();
			} else if (name.equals("cpgs_name")) {
				cpgs_name = node.getTextContent();
			} else if (name.equals("ccst")) {
				SubSpec sub = new SubSpec();
				NodeList fields = node.getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					// Text nodes are not filtered here, but their name "#text" matches neither
					// tag, so only the two field elements set the SubSpec.
					if (fields.item(j).getNodeName().equals("ccst_id")) {
						sub.ccst_id = fields.item(j).getTextContent();
					} else if (fields.item(j).getNodeName().equals("ccst_name")) {
						sub.ccst_name = fields.item(j).getTextContent();
					}
				}
				subList.add(sub);
			}
		}
	}
}
