package app.service;

import java.io.IOException;
import java.io.InputStream;

public final class SlicedSource extends SizedInputSource
{
	public final SizedInputSource source;
	public final long start;
	public final long end;

	public SlicedSource(final SizedInputSource source,
						final long start,
						final long size)
	{
		this.source = source;
		// Both bounds are clamped into [0, source.size()]. For example, start 90 with size 20 on a
		// 100-byte source gives end 100 and size 10.
		this.start = clamp(start);
		this.end = clamp(this.start + size);
	}

	// ---  SizedInputSource  -----------------------------------------------------------------------------------------

	@Override
	public final InputStream openRange(final long offset,
									   final long size)
			throws IOException
	{
		// reads begin at the given offset within the slice
		final long offsetTmp = Math.min(clamp(start + offset), end);
		// The end is clamped to the slice end as well. Start 10 with size 50 on a 40-byte source opens 30 bytes.
		final long sizeTmp = Math.min(clamp(size + offsetTmp), end);

		return(source.openRange(
				offsetTmp,
				sizeTmp-offsetTmp));
	}

	// ---  internals  ------------------------------------------------------------------------------------------------

	public final long clamp(final long value)
	{
		// Clamps against the underlying source, not against this slice.
		if (value<0) return(0);

		if (value>source.size()) return(source.size());

		return(value);
	}

	// ---  SizedInputSource  -----------------------------------------------------------------------------------------

	@Override
	public final long size()
	{
		return(end-start);
	}

	/**
	 * Closing a slice leaves the underlying source open.
	 */
	@Override
	public final void close()
	{
		// intentionally blank
	}
}
