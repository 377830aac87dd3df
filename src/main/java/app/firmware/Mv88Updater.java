/*
 * Gives the base updater the MV88plus model name, file names, command template, pack file pattern
 * and key. needsDspUpdate always returns false.
 */
package app.firmware;

import android.content.Context;

public class Mv88Updater extends FirmwareUpdater
{
	public static final byte[] KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public Mv88Updater(Context context)
	{
		// Group 1 captures the version text between the model name and ".pack".
		super(context, "MV88plus.([0-9|.]*)\\.pack", KEY);
	}

	@Override
	public String getManifestName()
	{
		return "DSP-MV88Pro.dat";
	}

	@Override
	public String getFirmwareName()
	{
		return "StereoIn_24b_Out_16b_96KHz_1.cyacd";
	}

	@Override
	public String getDeviceModel()
	{
		return "MV88plus";
	}

	@Override
	public String getCommandTemplate()
	{
		return "pkgVersion %s %s %s";
	}

	@Override
	public boolean needsDspUpdate(String installedVersionStr, String manifestVersionStr)
	{
		return false;
	}
}
