/*
 * Supplies the fixed KeepAlive XML element as the request body; it takes no parameters.
 */
package se.jalrizo.mobile.dm800;

public class KeepAliveRequest extends Request {

	private static final String TEMPLATE = "<KeepAlive></KeepAlive>";

	public KeepAliveRequest() {
	}

	public String getData() {
		return TEMPLATE;
	}

}
