package se.calbevel.phone.core.data;

public class InvalidFileIDException extends FileException
{

	/**
	 * Construct a new <code>InvalidFileIDException</code> object without message.
	 */
	public InvalidFileIDException()
	{
		super();
	}

	/**
	 * Construct a new <code>InvalidFileIDException</code> object with message.
	 *
	 * @param message String
	 */
	public InvalidFileIDException(String message)
	{
		super(message);
	}
}
