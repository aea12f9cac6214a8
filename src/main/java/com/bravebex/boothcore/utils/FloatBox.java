/*
 * Holds a pixel rectangle and maps it onto an image at another scale.
 */
package com.bravebex.boothcore.utils;

/**
 * A rectangle given by its top-left origin and its size, in pixels.
 */
public class FloatBox
{
	public Vec2 origin, size;
	
	public FloatBox(float x, float y, float width, float height)
	{
		origin = Vec2.of(x, y);
		size = Vec2.of(width, height);
	}
	
	/**
	 * The box times factor, clipped to 0..width x 0..height on whole pixels. A box wholly outside
	 * has size 0.
	 */
	public FloatBox scaled(float factor, int width, int height)
	{
		// Edges are scaled and clipped one by one before the size is rebuilt: box (4, 0, 12, 2) at
		// 0.5 on a 4-wide image gives left 2, right 8 clipped to 4, width 2.
		float left = clip(Math.round(origin.x * factor), width);
		float top = clip(Math.round(origin.y * factor), height);
		float right = clip(Math.round((origin.x + size.x) * factor), width);
		float bottom = clip(Math.round((origin.y + size.y) * factor), height);
		
		return new FloatBox(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}
	
	private static float clip(int value, int max)
	{
		return Math.max(0, Math.min(max, value));
	}
}
