package app.service;

/**
 * Asks its provider once, on the first get(), and returns that value from then on.
 */
public final class CachingSupplier implements Supplier
{
	public Provider provider;
	public Object value;

	public CachingSupplier(final Provider provider)
	{
		this.provider = provider;
	}

	public static Supplier lazy(final Provider provider)
	{
		return(new CachingSupplier(provider));
	}

	// ---  Supplier  -------------------------------------------------------------------------------------------------

	@Override
	public final synchronized Object get()
	{
		// The provider is dropped once asked, so a null value is not asked for again.
		if (provider != null)
		{
			value = provider.get();
			provider = null;
		}

		return(value);
	}
}
