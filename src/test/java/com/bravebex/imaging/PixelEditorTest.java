/*
 * Checks PixelEditor on tiny bitmaps built pixel by pixel: sampling past transparent and masked
 * pixels, scaled and clipped boxes, straight channels, mask-weighted edits, and colour transfer
 * blended across columns.
 */
package com.bravebex.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravebex.boothcore.utils.FloatBox;
import com.bravebex.boothcore.utils.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PixelEditorTest
{
	private Bitmap row(int... colors)
	{
		return Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Two rows of four left pixels then four right ones.
	 */
	private Bitmap halves(int left, int right)
	{
		int[] colors = new int[16];
		for(int i = 0; i < 16; i++)
			colors[i] = i % 8 < 4 ? left : right;
		
		return Bitmap.createBitmap(colors, 8, 2, Bitmap.Config.ARGB_8888);
	}
	
	@Test
	public void percentileSkipsTransparentAndMaskedPixels()
	{
		// Reds 0, 20 .. 180, then a transparent pixel and four masked-out reds of 250
		int[] colors = new int[15];
		int[] mask = new int[15];
		for(int i = 0; i < 10; i++)
		{
			colors[i] = Color.rgb(20 * i, 0, 0);
			mask[i] = Color.BLACK;
		}
		colors[10] = Color.TRANSPARENT;
		for(int i = 11; i < 15; i++)
			colors[i] = Color.rgb(250, 0, 0);
		
		PixelEditor editor = new PixelEditor(row(colors));
		editor.setMask(row(mask));
		
		// Only the ten reds count, so 0.5 lands on the sixth, 100, and 0.1 on the second, 20.
		assertEquals(100, editor.percentileColor(new FloatBox(0, 0, 15, 1), .5f).red);
		assertEquals(20, editor.percentileColor(new FloatBox(0, 0, 15, 1), .1f).red);
		assertEquals(33, editor.medianBrightness(new FloatBox(0, 0, 15, 1)));
	}
	
	@Test
	public void boxesAreScaledAndClippedToTheImage()
	{
		// Sampled at half size: 2 black, 2 red
		PixelEditor editor = new PixelEditor(halves(Color.BLACK, Color.RED), .5f);
		
		// At half size the image is 4 x 1: the first box holds the two black pixels, the second
		// begins at the red ones and runs past the edge.
		assertEquals(0, editor.percentileColor(new FloatBox(0, 0, 4, 2), .5f).red);
		assertEquals(255, editor.percentileColor(new FloatBox(4, 0, 12, 2), 0).red);
		// With nothing to sample, percentileColor gives null and medianBrightness -1.
		assertNull(editor.percentileColor(new FloatBox(20, 0, 4, 2), .5f));
		assertEquals(-1, editor.medianBrightness(new FloatBox(20, 0, 4, 2)));
	}
	
	@Test
	public void partlyTransparentPixelsKeepTheirStraightChannels()
	{
		// Alpha 51 is a fifth; a premultiplied red would read 40, so 200 means the straight value
		// is kept, and brighten adds 10 to it.
		PixelEditor editor = new PixelEditor(row(Color.argb(51, 200, 100, 50)));
		
		assertEquals(200, editor.averageColor(new FloatBox(0, 0, 1, 1)).red);
		editor.brighten(10);
		assertEquals(210, editor.averageColor(new FloatBox(0, 0, 1, 1)).red);
	}
	
	@Test
	public void aScaledEditorSamplesTheWholeImageAndEachHalf()
	{
		// Transparent on the left and grays of 200 on the right, edited at half size
		PixelEditor editor = new PixelEditor(halves(Color.TRANSPARENT, Color.rgb(200, 200, 200)), .5f);
		// The empty left half takes the right half's 200 as its reference, so 200 maps onto 100
		editor.transferColor(new RgbColor(50, 50, 50), Vec2.of(0, 0), new RgbColor(100, 100, 100), Vec2.of(3, 0));
		assertEquals(100, editor.averageColor(new FloatBox(6, 0, 2, 2)).red);
		
		// The median of every visible pixel is 100, so nothing moves
		editor.desaturate(1);
		assertEquals(100, editor.averageColor(new FloatBox(6, 0, 2, 2)).red);
	}
	
	@Test
	public void editsFollowTheirLevelAndTheMask()
	{
		PixelEditor editor = new PixelEditor(row(Color.rgb(100, 100, 100), Color.rgb(100, 100, 100), Color.rgb(200, 100, 0)));
		// The first pixel half masked, the second masked out, the third open
		editor.setMask(row(Color.argb(128, 0, 0, 0), Color.TRANSPARENT, Color.BLACK));
		// Brighten 40 is weighted by mask alpha: 128 of 255 gives about 20, lifting the first
		// pixel to 120; transparent leaves the second at 100; black lifts the third fully.
		editor.brighten(40);
		editor.setMask(null);
		// With the mask cleared grayscale reaches all three; the first two are already gray, and
		// the third, 240, 140, 40 after brightening, ends as gray 140.
		editor.grayscale(255);
		Bitmap out = editor.toBitmap();
		
		assertEquals(Color.rgb(120, 120, 120), out.getPixel(0, 0));
		assertEquals(Color.rgb(100, 100, 100), out.getPixel(1, 0));
		assertEquals(Color.rgb(140, 140, 140), out.getPixel(2, 0));
	}
	
	@Test
	public void transferColorMapsTheReferenceOntoTargetsAcrossTheColumns()
	{
		int skin = Color.rgb(200, 100, 50);
		PixelEditor editor = new PixelEditor(row(skin, skin, skin, skin, skin));
		// Setting these fields directly, in place of sampling, gives both halves gray 100 as the
		// reference.
		editor.hasMask = true;
		editor.leftHalf = new RgbColor(100, 100, 100);
		editor.rightHalf = new RgbColor(100, 100, 100);
		// Up to column 1 the first target, from column 3 the second, at column 2 half of each
		editor.transferColor(new RgbColor(50, 100, 200), Vec2.of(1, 0), new RgbColor(100, 200, 100), Vec2.of(3, 0));
		Bitmap out = editor.toBitmap();
		
		// The expected colours equal skin times target over 100 per channel: 200 × 50 / 100 = 100
		// at column 0, and the even mix 75, 150, 150 gives 150, 150, 75 at column 2.
		assertEquals(Color.rgb(100, 100, 100), out.getPixel(0, 0));
		assertEquals(Color.rgb(100, 100, 100), out.getPixel(1, 0));
		assertEquals(Color.rgb(150, 150, 75), out.getPixel(2, 0));
		assertEquals(Color.rgb(200, 200, 50), out.getPixel(4, 0));
	}
}
