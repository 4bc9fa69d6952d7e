/*
 * Checked exception holding a message and an optional wrapped cause, which callers must catch or
 * declare.
 */
package ru.tornevio.exception;

public class RegistrationAndAuthException extends Exception
{
	public RegistrationAndAuthException(String message)
	{
		super(message);
	}

	public RegistrationAndAuthException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
