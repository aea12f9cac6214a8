/*
 * Mutable pair of whole-pixel width and height, such as a tile or canvas size.
 */
package com.bravebex.boothcore.utils;

public class Size
{
	public int width, height;
	
	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
