/*
 * Batches several ListRequest entries into one RequestData message, with one Request element for
 * each entry inside a single RequestList.
 */
package se.jalrizo.mobile.dm800;

public class MultiListRequest extends Request {

	ListRequest[] listRequests;

	public MultiListRequest(ListRequest[] listRequests) {
		this.listRequests = listRequests;
	}

	@Override
	public String getData() {

		StringBuffer sb = new StringBuffer(
				"<RequestData>"
						+ "<RequestList>");

		// Entries are appended in array order. An empty array gives an empty RequestList, and a
		// null array or null element throws NullPointerException.
		for (int i = 0; i < listRequests.length; i++) {
			ListRequest request = listRequests[i];

			// Produces the same element layout as ListRequest's template from its fields.
			// StringBuffer.append writes a null field as the text null.
			sb.append("<Request>")
			.append("<Type>")
					.append(request.type)
					.append("</Type>")
					.append("<Key>")
					.append(request.key)
					.append("</Key>")
					.append("<Value>")
					.append(request.value)
					.append("</Value>")
					.append("</Request>");
		}

		sb.append("</RequestList>"
				+ "</RequestData>");

		return sb.toString();
	}

}
