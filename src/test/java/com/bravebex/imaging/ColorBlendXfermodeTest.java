/*
 * Checks ColorBlendXfermode.blend with a mid-gray overlay on dark, light and transparent
 * background pixels.
 */
package com.bravebex.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorBlendXfermodeTest
{
	@Test
	public void darkBackgroundDarkensLightLightensAndItsAlphaIsKept()
	{
		Bitmap background = Bitmap.createBitmap(new int[] { Color.rgb(64, 64, 64), Color.rgb(230, 230, 230), Color.TRANSPARENT }, 3, 1, Bitmap.Config.ARGB_8888);
		Bitmap overlay = Bitmap.createBitmap(new int[] { Color.rgb(128, 128, 128), Color.rgb(128, 128, 128), Color.rgb(128, 128, 128) }, 3, 1, Bitmap.Config.ARGB_8888);
		
		Bitmap blended = new ColorBlendXfermode().blend(background, overlay);
		
		// Gray 128 over 64 gives 96 and over 230 gives 170, each between the two inputs.
		assertEquals(Color.rgb(96, 96, 96), blended.getPixel(0, 0));
		assertEquals(Color.rgb(170, 170, 170), blended.getPixel(1, 0));
		// The transparent background pixel stays transparent whatever the overlay.
		assertEquals(0, Color.alpha(blended.getPixel(2, 0)));
		// Both inputs come back recycled, so a caller cannot reuse them after blend.
		assertTrue(background.isRecycled() && overlay.isRecycled());
	}
}
