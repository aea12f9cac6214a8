/*
 * Mutable holder for red, green and blue ints with no range checks; the empty constructor gives
 * black.
 */
package com.bravebex.imaging;

public class RgbColor {

	public int red, green, blue;

	public RgbColor(int red, int green, int blue) {
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public RgbColor() {
		super();
		red = 0;
		green = 0;
		blue = 0;
	}

	@Override
	public String toString() {
		return "r:" + red + " g:" + green + " b:" + blue;
	}
}
