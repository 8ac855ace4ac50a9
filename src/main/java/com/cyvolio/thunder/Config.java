/*
 * Reads the app's own version code and name from the package manager. When the package lookup
 * fails it logs the error and returns -1 or an empty string instead.
 */
package com.cyvolio.thunder;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * The installed package's version, as the manifest gives it.
 */
public class Config
{
	public static int getVerCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
			ThunderLog.e("Config", e.toString());
			return -1;
		}
	}

	public static String getVerName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			ThunderLog.e("Config", e.toString());
			return "";
		}
	}
}
