package net.ixsaza.pi3.shared.json;

/**
 * Thrown when JSON text cannot be read or a value is missing or of another type.
 */
public class PIJSONException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PIJSONException(String message)
	{
		super(message);
	}

	public PIJSONException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
