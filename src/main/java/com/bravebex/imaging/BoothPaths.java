package com.bravebex.imaging;

import android.os.Environment;

/**
 * Fixed storage locations, names and links. The directories are read once from the external
 * storage root when the class loads. Each ends with "/" so file names can be appended directly.
 */
public class BoothPaths 
{
	// Path where an app can store temporary files - deleted on uninstall
	public final static String tempDir = Environment.getExternalStorageDirectory()+"/Android/data/com.examplestudio.bimbobooth/temp/";
	
	// Path where an app can store persistent files - deleted on uninstall
	public final static String filesDir = Environment.getExternalStorageDirectory()+"/Android/data/com.examplestudio.bimbobooth/files/";
	
	// Path where an app can store thumbnails for the photo gallery
	public final static String thumbsDir = Environment.getExternalStorageDirectory()+"/Android/data/com.examplestudio.bimbobooth/thumbs/";
	
	// Path where an app can store files that are going to be available to share with other apps
	public final static String boothDir = Environment.getExternalStorageDirectory()+"/BimboBooth/";
	
	/**
	 * A shared zero-length array. It has no elements to change, so one instance can be reused.
	 */
	public final static String[] emptyArray = new String[0];
	
	public static String getStartImageName()
	{
		return "start.png";
	}
	
	public static String getCameraImageName()
	{
		return "camera.png";
	}
	
	public static String getSettingsName()
	{
		return "bimbobooth_settings";
	}
	
	public static String getCopyrightsUrl()
	{
		return "file:///android_asset/copyrights.html";
	}
	
	public static String getFacebookUrl()
	{
		return "http://www.facebook.com/exampleapp";
	}
	
	public static String getTwitterUrl()
	{
		return "http://twitter.com/examplestudio";
	}
	
	private static int keyA = 923861153;
	private static int keyB = 65765936;
	
	public static boolean flag = false;
}
