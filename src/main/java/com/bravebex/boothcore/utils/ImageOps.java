/*
 * Thin wrappers over Bitmap's factories: scale resizes with filtering on, and crop cuts out the
 * given rectangle.
 */
package com.bravebex.boothcore.utils;

import android.graphics.Bitmap;

public class ImageOps
{
	public static Bitmap scale(Bitmap bitmap, int width, int height)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
	
	public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height)
	{
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}
}
