/*
 * Forwards get() to a delegate assigned after construction; calling it before the delegate is set
 * throws IllegalStateException.
 */
package app.service;

public final class LateProvider implements Provider
{
	public Provider delegate;

	@Override
	public final Object get()
	{
		final Provider provider = delegate;
		if (provider == null)
			throw new IllegalStateException();

		return(provider.get());
	}
}
