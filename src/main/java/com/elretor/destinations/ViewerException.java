package com.elretor.destinations;

/**
 * Base for checked viewer errors. The code is always appended to the message, so "Load failed"
 * with NETWORK_UNAVAILABLE becomes "Load failed (Code NETWORK_UNAVAILABLE)".
 */
public abstract class ViewerException extends Exception
{

	private static final long serialVersionUID = 1L;

	/** True if the error is temporary. */
	public boolean temporary = false;

	private final ViewerExceptionCode _errorCode;

	public ViewerException(ViewerExceptionCode errorCode, String message)
	{
		super(message + " (Code " + errorCode + ")");

		_errorCode = errorCode;
	}

	public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause)
	{
		super(message + " (Code " + errorCode + ")", cause);

		_errorCode = errorCode;
	}

	/**
	 * Only this constructor sets temporary; the other two leave it false.
	 */
	public ViewerException(ViewerExceptionCode errorCode, String message, boolean temporary)
	{
		super(message + " (Code " + errorCode + ")");

		_errorCode = errorCode;
		this.temporary = temporary;
	}

	public ViewerExceptionCode getErrorCode()
	{
		return _errorCode;
	}

	/**
	 * Allows concrete subclasses to create customized prompts for end user
	 * consumption that may not match the error message intended for debugging.
	 * @return This function returns null by default, but a non-null string can
	 *         instead be returned by a subclass to provide a custom message.
	 */
	public String getUserFacingErrorMessage()
	{
		return null;
	}

}
