package app.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A closeable source that opens streams over a byte range given by offset and size.
 */
public abstract class SizedInputSource implements Closeable
{
	public abstract InputStream openRange(long offset,
										  long size)
			throws IOException;

	/**
	 * @return the maximum offset from which data can be read.
	 */
	public abstract long size();
}
