/*
 * One flat holder shared by order and ticket replies: setData walks the child elements of one XML
 * item and copies each known tag's text into the field of the same name. Tags a reply doesn't send
 * leave their fields at "", so an order leaves the ticket fields empty and a ticket leaves the
 * shipping ones. All values, times and amounts included, stay strings for the caller to convert.
 */
package cn.ixdator.com.c88.object;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An order of the user (a list item of BreanchInquireOrderEvent, or the order or ticket of the detail
 * replies): its number, times rdt and sdt (epoch seconds; sdt "0" for none: the shipping time of an
 * order, the expiry of a ticket), shipping "0" (not shipped) or "1", the totals, status and payment
 * method, the buyer, the seller's memo and the QR picture; a ticket's type, numbers, use state
 * (checkno_status "0" unused) and issuer.
 */
public class BranchOrderInfoObject {
	public String oid = "";
	public String order_number = "";
	/**
	 * Stored as sent; turning the seconds into a date is left to the caller, for example
	 * multiplying by 1000 for a millisecond Date.
	 */
	public String rdt = "";
	public String sdt = "";
	public String shipping = "";
	public String price = "";
	public String price_shipping = "";
	public String total = "";
	public String trade = "";
	public String cpm_title = "";
	public String name = "";
	public String tel = "";
	public String email = "";
	public String address = "";
	public String sales_memo = "";
	public String qr_pic = "";
	public String oct_id = "";
	public String BuysafeNo = "";
	public String checkno = "";
	public String checkno_status = "";
	public String use_intro = "";
	public String memo = "";
	public String uniform_number = "";
	public String company_address = "";
	public String company_tel = "";
	public String person_charge = "";
	public String tickets_publisher = "";

	/**
	 * Only fields whose tags appear are written, so reusing one object for a second reply keeps
	 * values from the first wherever the second is silent.
	 */
	public void setData(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			// An empty element sets its field to ""; for a nested element the text of all
			// descendants is joined.
			String value = node.getTextContent();
			// Matching is exact and case-sensitive: the chain stops at the first equal name, and
			// BuysafeNo needs its capitals, so a tag sent as buysafeno would be dropped.
			if (tag.equals("oid")) {
				oid = value;
			} else if (tag.equals("order_number")) {
				order_number = value;
			} else if (tag.equals("rdt")) {
				rdt = value;
			} else if (tag.equals("sdt")) {
				sdt = value;
			} else if (tag.equals("shipping")) {
				shipping = value;
			} else if (tag.equals("price")) {
				price = value;
			} else if (tag.equals("price_shipping")) {
				price_shipping = value;
			} else if (tag.equals("total")) {
				total = value;
			} else if (tag.equals("trade")) {
				trade = value;
			} else if (tag.equals("cpm_title")) {
				cpm_title = value;
			} else if (tag.equals("name")) {
				name = value;
			} else if (tag.equals("tel")) {
				tel = value;
			} else if (tag.equals("email")) {
				email = value;
			} else if (tag.equals("address")) {
				address = value;
			} else if (tag.equals("sales_memo")) {
				sales_memo = value;
			} else if (tag.equals("qr_pic")) {
				qr_pic = value;
			} else if (tag.equals("oct_id")) {
				oct_id = value;
			} else if (tag.equals("BuysafeNo")) {
				BuysafeNo = value;
			} else if (tag.equals("checkno")) {
				checkno = value;
			} else if (tag.equals("checkno_status")) {
				checkno_status = value;
			} else if (tag.equals("use_intro")) {
				use_intro = value;
			} else if (tag.equals("memo")) {
				memo = value;
			} else if (tag.equals("uniform_number")) {
				uniform_number = value;
			} else if (tag.equals("company_address")) {
				company_address = value;
			} else if (tag.equals("company_tel")) {
				company_tel = value;
			} else if (tag.equals("person_charge")) {
				person_charge = value;
			} else if (tag.equals("tickets_publisher")) {
				tickets_publisher = value;
			}
		}
	}
}
