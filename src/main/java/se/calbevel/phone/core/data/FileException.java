/*
 * Checked exception carrying an optional message, with no extra state.
 */
package se.calbevel.phone.core.data;

public class FileException extends Exception {
	public FileException() {
		super();
	}

	public FileException(String string) {
		super(string);
	}

}
