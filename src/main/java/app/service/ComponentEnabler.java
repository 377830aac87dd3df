/*
 * Makes sure a component of an installed package is enabled through the PackageManager.
 * ensureEnabled reads the component's current setting. An explicit disable is overwritten with
 * enabled, and an explicit enable is left alone. Any other setting, such as the default, defers to
 * isEnabled, which scans the package's declared activities, services and providers for the class
 * name and reports its manifest state.
 */
package app.service;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ComponentEnabler
{
	/**
	 * Enables the given component unless it is already enabled, either
	 * explicitly or through its manifest.
	 */
	public static void ensureEnabled(final PackageManager manager,
									 final ComponentName component,
									 final int flags)
	{
		switch (manager.getComponentEnabledSetting(component))
		{
			default:
			{
				// The enabled state is written only when the manifest lookup reports the component
				// as disabled or finds no match. DONT_KILL_APP keeps the app running across the
				// change.
				if (!isEnabled(manager, component))
					manager.setComponentEnabledSetting(
							component,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);

				break;
			}

			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				manager.setComponentEnabledSetting(
						component,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);

				break;

			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				break;
		}
	}

	// ---  internals  ------------------------------------------------------------------------------------------------

	private static boolean isEnabled(final PackageManager manager,
									 final ComponentName component)
	{
		final String packageName = component.getPackageName();
		final String className = component.getClassName();

		try
		{
			// GET_DISABLED_COMPONENTS keeps components that are disabled in the manifest in the
			// result, so such an entry is found and reported as false rather than missed.
			final PackageInfo info = manager.getPackageInfo(
					packageName,
					PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);

			for (final ComponentInfo[] list : new ComponentInfo[][]
					{
							info.activities,
							info.services,
							info.providers
					})
			{
				// Arrays for component kinds not requested in the flags can be null, so each one
				// is checked before it is scanned.
				if (list != null)
				{
					for (final ComponentInfo item : list)
					{
						// The first entry whose name equals the class name decides the result.
						if (item.name.equals(className))
							return item.isEnabled();
					}
				}
			}
		}
		catch (final PackageManager.NameNotFoundException t)
		{
			// intentionally blank
		}

		// An unknown package and a class name with no matching entry both count as not enabled.
		return(false);
	}
}
