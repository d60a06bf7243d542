/*
 * Logout post with a fixed empty element body, a 5 s response timeout and zero resends.
 */
package se.jalrizo.mobile.dm800;

public class LogoutPost extends Post {
	private static final String TEMPLATE = "<MELogoutMessage>"
			+ "</MELogoutMessage>";

	public LogoutPost() {
		this.setTimeout(1000 * 5);
		setMaxRetryCount(0);
	}

	public String getData() {
		return TEMPLATE;
	}

}
