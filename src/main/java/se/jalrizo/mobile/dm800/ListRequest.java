/*
 * Builds a RequestData message with a single request, putting the type, key and value into the
 * placeholders of a fixed template.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.util.StringUtil;

public class ListRequest extends Request {

	private static final String TEMPLATE = "<RequestData>"
			+ "<RequestList>"
			+ "<Request>"
			+ "<Type>$Type</Type>"
			+ "<Key>$Key</Key>"
			+ "<Value>$Value</Value>"
			+ "</Request>"
			+ "</RequestList>"
			+ "</RequestData>";

	/**
	 * These fields are package-visible so that MultiListRequest can read them directly when it
	 * batches several requests.
	 */
	String key;
	String type;
	String value;

	public ListRequest(String type, String key, String value) {
		this.type = type;
		this.key = key;
		this.value = value;
	}

	@Override
	public String getData() {
		String msg = TEMPLATE;
		// Each replacement works on the result of the previous one, so the three placeholders are
		// filled in one after another.
		msg = StringUtil.replace(msg, "$Type", this.type);
		msg = StringUtil.replace(msg, "$Key", this.key);
		msg = StringUtil.replace(msg, "$Value", this.value);
		return msg;
	}

}
