/*
 * Wraps the app's private SharedPreferences; get opens them on each call and each setter writes
 * one key with apply, which updates memory at once and disk in the background.
 */
package com.bravebex.boothcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravebex.imaging.BoothPaths;

/**
 * The app's settings, kept in the SharedPreferences named by BoothPaths.getSettingsName().
 */
public class Preferences
{
	private SharedPreferences settings;
	
	private Preferences(SharedPreferences settings)
	{
		this.settings = settings;
	}
	
	public static Preferences get(Context context)
	{
		return new Preferences(context.getSharedPreferences(BoothPaths.getSettingsName(), Context.MODE_PRIVATE));
	}
	
	public void setFlag(String name)
	{
		// Flags are only set to true here.
		settings.edit().putBoolean(name, true).apply();
	}
	
	public void setLastRenderId(String id)
	{
		settings.edit().putString("lastRenderId", id).apply();
	}
}
