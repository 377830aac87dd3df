package app.firmware;

import android.content.Context;

import version.FirmwareVersion;

public class Mv7Updater extends FirmwareUpdater
{
	public static final byte[] KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public Mv7Updater(Context context)
	{
		// Group 1 captures the version, so "MV7.1.2.pack" gives "1.2".
		super(context, "MV7\\.([0-9|.]*)\\.pack", KEY);
	}

	@Override
	public String getManifestName()
	{
		return "DSP-MV7.dat";
	}

	@Override
	public String getFirmwareName()
	{
		return "MonoIn_StereoOut_24b_96KHz_1.cyacd";
	}

	@Override
	public String getDeviceModel()
	{
		return "MV7";
	}

	@Override
	public String getCommandTemplate()
	{
		return "pkgVersion %s %s %s";
	}

	@Override
	public boolean needsDspUpdate(String installedVersionStr, String manifestVersionStr)
	{
        // If we have no information on the installed version of DSP,
		// then return true
		if (installedVersionStr.contains("*"))
			return true;

		// Convert version strings to numeric versions
		long manifestVersion = FirmwareVersion.parseVersion(manifestVersionStr);
		// && binds tighter than ||. Manifest 786432 with installed 655360 updates, but installed
		// 655361 does not. Manifest 524288 updates only when installed is below 524288.
		long installedVersion = FirmwareVersion.parseVersion(installedVersionStr);

		// Update when the manifest targets a known release that the installed version predates
		return manifestVersion == 524288L && installedVersion < 524288L
				|| manifestVersion >= 786432L && installedVersion <= 655360L;
	}
}
