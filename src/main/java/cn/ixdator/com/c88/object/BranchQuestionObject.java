/*
 * Holds one question's fields as received strings, filled by setQuestionData from the child
 * elements of one XML item; names, question and answer are stored still encoded, and times and
 * flags are left as text.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A question about a goods item at a branch (a list item of GetQuestionListEvent and
 * BranchGetMyQuestionEvent): its asker (name URL-encoded; wm_pic, when the asker has a picture), the
 * question and answer (URL-encoded; answer "" while there is none), their times, the private flag,
 * and the goods and branch it is about.
 */
public class BranchQuestionObject {
	public String cpq_id = "";
	public String sg_id = "";
	public String cps_id = "";
	public String cpg_name = "";
	public String cps_title = "";
	public String wm_name = "";
	/**
	 * Starts null rather than "", so null means the reply had no wm_pic element and "" means it
	 * had an empty one.
	 */
	public String wm_pic = null;
	public String problem = "";
	public String is_secret = "";
	public String pdt = "";
	public String is_reply = "";
	public String answer = "";
	public String adt = "";

	public void setQuestionData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			// Every element counts, empty or not, and unknown tags are ignored; calling this again
			// on the same object keeps values whose tags the second list lacks.
			String value = node.getTextContent();
			if (name.equals("cpq_id")) {
				cpq_id = value;
			} else if (name.equals("sg_id")) {
				sg_id = value;
			} else if (name.equals("cps_id")) {
				cps_id = value;
			} else if (name.equals("cpg_name")) {
				cpg_name = value;
			} else if (name.equals("cps_title")) {
				cps_title = value;
			} else if (name.equals("wm_name")) {
				wm_name = value;
			} else if (name.equals("wm_pic")) {
				wm_pic = value;
			} else if (name.equals("problem")) {
				problem = value;
			} else if (name.equals("is_secret")) {
				is_secret = value;
			} else if (name.equals("pdt")) {
				pdt = value;
			} else if (name.equals("is_reply")) {
				is_reply = value;
			} else if (name.equals("answer")) {
				answer = value;
			} else if (name.equals("adt")) {
				adt = value;
			}
		}
	}
}
