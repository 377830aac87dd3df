/*
 * An IOException subtype that carries only a message string.
 */
package app.service;

import java.io.IOException;

public final class DataException extends java.io.IOException
{
	public DataException(final String message)
	{
		super(message);
	}
}
