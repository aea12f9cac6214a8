/*
 * Holds a copy of one bitmap's ARGB pixels, optionally downscaled, and edits them in place by
 * color transfer, pushing channels away from a brightness, brightening and partial graying.
 * Sampling methods take regions in the unscaled bitmap's coordinates and convert them with the
 * stored scale. setMask installs an optional alpha mask of the same size, which excludes pixels
 * whose mask alpha is zero and weights each edit by the mask alpha elsewhere. Results are read
 * back through toBitmap.
 */
package com.bravebex.imaging;

import android.graphics.Bitmap;

import com.bravebex.boothcore.utils.FloatBox;
import com.bravebex.boothcore.utils.ImageOps;
import com.bravebex.boothcore.utils.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edits a copy of ARGB pixels in place. The platform gives and takes these pixels with straight,
 * not premultiplied, channels, so color edits change the channels and clamp them to 0..255.
 */
public class PixelEditor
{
	/**
	 * Row-major ARGB at index y*width+x, sized to the possibly scaled image; every edit rewrites
	 * it in place.
	 */
	private int[] pixels;
	private int[] maskPixels;
	private int[] backupPixels;
	
	/**
	 * Ratio of the stored image to the source bitmap; regions passed to the sampling methods are
	 * multiplied by it.
	 */
	private float scale;
	
	public int width, height;
	
	private boolean useMask;
	/**
	 * Read only by transferColor: when true, leftHalf and rightHalf are not resampled and must
	 * already hold colors.
	 */
	boolean hasMask;
	
	/**
	 * Per-channel median colors of the left and right image halves, the reference that
	 * transferColor divides by.
	 */
	RgbColor leftHalf;
	RgbColor rightHalf;
	
	public PixelEditor(Bitmap original)
	{
		scale = 1;
		setBitmap(original);
	}
	
	/**
	 * Sizes are truncated, so 1001x750 at scale 0.5 becomes 500x375, filtered while shrinking.
	 */
	public PixelEditor(Bitmap original, float scale)
	{
		this.scale = scale;
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int) (original.getWidth()*scale), (int) (original.getHeight()*scale), true);
		
		setBitmap(scaledBitmap);
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		pixels = new int[width*height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}
	
	public Bitmap toBitmap()
	{
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		
		return bitmap;
	}
	
	public RgbColor averageColor(FloatBox region)
	{
		return percentileColor(region, 0.5f);
	}
	
	/**
	 * Channels are sorted separately, so the result can mix values from different pixels. Only
	 * pixels with nonzero alpha, and nonzero mask alpha when masked, count. The index is
	 * count*percentage, so 5 values at 0.5 give index 2, and percentage must stay below 1. Returns
	 * null for a zero-size region or when nothing is visible. The loops are not clipped, so the
	 * scaled region must lie inside the image.
	 */
	public RgbColor percentileColor(FloatBox region, float percentage)
	{
		RgbColor averageColor;
		
		region = region.scaled(scale, width, height);
		
		if(region.size.x != 0 && region.size.y != 0)
		{
			// Accumulate colors in each region
			List<Integer> redList = new ArrayList<Integer>();
			List<Integer> greenList = new ArrayList<Integer>();
			List<Integer> blueList = new ArrayList<Integer>();
			
			for(int y = Math.round(region.origin.y); y < Math.round(region.origin.y)+Math.round(region.size.y); y++)
			{
				for(int x = Math.round(region.origin.x); x < Math.round(region.origin.x)+Math.round(region.size.x); x++)
				{
					int alpha = (pixels[y*width + x] >> 24) & 255;
					
					if(alpha == 0)
						continue;
					
					boolean isVisible = true;
					
					if(useMask)
					{
						// Skip pixels outside the mask
						int alphaMask = (maskPixels[y*width + x] >> 24) & 255;
						
						if(alphaMask <= 0)
							isVisible = false;
					}
					
					if(isVisible)
					{
						int r = (pixels[y*width + x] >> 16) & 255;
						int g = (pixels[y*width + x] >> 8) & 255;
						int b = pixels[y*width + x] & 255;
						
						redList.add(r);
						greenList.add(g);
						blueList.add(b);
					}
				}
			}
			
			// Sort values in each array
			Collections.sort(redList);
			Collections.sort(greenList);
			Collections.sort(blueList);
			
			if(redList.size()>0)
			{
				// Select the color value at the percentile defined by the percentage argument
				averageColor = new RgbColor(redList.get((int) (redList.size()*percentage)), 
						greenList.get((int) (greenList.size()*percentage)), 
						blueList.get((int) (blueList.size()*percentage)));
			}
			else
				averageColor = null;
		}
		else
			averageColor = null;
		
		return averageColor;
	}
	
	/**
	 * Each channel is multiplied by target/reference, with both colors blended by perc, taken from
	 * MakeupRenderer.interpolate of the column between the two geometry x values. Example: green
	 * 100, target 150 and reference 120 give 125. A zero reference channel yields 255, or 0 when
	 * the pixel or target channel is also zero.
	 */
	public void transferColor(RgbColor referenceColor, Vec2 referenceGeom, RgbColor targetColor, Vec2 targetGeom)
	{
		// Sample the left and right halves of the image. The boxes are in the original's pixels, as
		// averageColor scales them. A half with no visible pixel takes the other half's color.
		if(!hasMask)
		{
			leftHalf = averageColor(new FloatBox(0, 0, width/2/scale, height/scale));
			rightHalf = averageColor(new FloatBox(width/2/scale, 0, width/2/scale, height/scale));
			
			if(leftHalf == null)
				leftHalf = rightHalf;
			
			if(rightHalf == null)
				rightHalf = leftHalf;
		}
		
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int alpha = (pixels[y*width + x] >> 24) & 255;
				
				if(alpha <= 1)
					continue;
				
				float perc = MakeupRenderer.interpolate(x, referenceGeom.x, targetGeom.x, 0, 1);
				
				RgbColor target = mixColors(referenceColor, targetColor, perc);
				RgbColor reference = mixColors(leftHalf, rightHalf, perc);
				
				int r = (pixels[y*width + x] >> 16) & 255;
				int g = (pixels[y*width + x] >> 8) & 255;
				int b = pixels[y*width + x] & 255;
				
				int rOut, gOut, bOut;
				
				bOut = (int) ((float) b*target.blue/reference.blue);
				gOut = (int) ((float) g*target.green/reference.green);
				rOut = (int) ((float) r*target.red/reference.red);
				
				if(bOut > 255)
					bOut = 255;
				
				if(gOut > 255)
					gOut = 255;
				
				if(rOut > 255)
					rOut = 255;
				
				if(bOut < 0)
					bOut = 0;
				
				if(gOut < 0)
					gOut = 0;
				
				if(rOut < 0)
					rOut = 0;
				
				// Alpha is kept. Using + acts as | here because each channel is clamped into its
				// own byte.
				int outPixel = (alpha << 24) + (rOut << 16) + (gOut << 8) + bOut; 
				pixels[y*width+x] = outPixel;
			}
		}
	}
	
	/**
	 * The pivot is the median brightness of the whole visible image, or 0 when no pixel is
	 * visible.
	 */
	public void desaturate(float level)
	{
		int medianBrightness = medianBrightness(new FloatBox(0, 0, width/scale, height/scale));
		
		desaturateTowards(level, medianBrightness);
	}
	
	/**
	 * Each channel moves away from targetBrightness, scaled by level and the mask alpha. Example:
	 * blue 100, target 120, level 0.5 and a full mask give 100 - 20*0.5 = 90. Pixels with alpha 0
	 * or mask alpha 0 stay as they are.
	 */
	public void desaturateTowards(float level, int targetBrightness)
	{
		int memOffset = 0;
		
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				memOffset = y*width+x;
				
				int alpha = (pixels[memOffset] >> 24) & 255;
				if(alpha != 0)
				{
					float maskAlpha = 1;
					
					if(useMask)
					{
						int alphaMask = (maskPixels[y*width + x] >> 24) & 255;
						maskAlpha = alphaMask / 255f;
						
						if(maskAlpha == 0)
							continue;
					}
					
					int r = (pixels[memOffset] >> 16) & 255;
					int g = (pixels[memOffset] >> 8) & 255;
					int b = pixels[memOffset] & 255;
					
					// Move each channel away from the target brightness according to 
					// the level value, weighted by maskAlpha
					b = (int) (b-(((targetBrightness)-b)*level*maskAlpha));
					g = (int) (g-(((targetBrightness)-g)*level*maskAlpha));
					r = (int) (r-(((targetBrightness)-r)*level*maskAlpha));
					
					if(b > 255)
						b = 255;
					
					if(g > 255)
						g = 255;
					
					if(r > 255)
						r = 255;
					
					if(b < 0)
						b = 0;
					
					if(g < 0)
						g = 0;
					
					if(r < 0)
						r = 0;
					
					int outPixel = (alpha << 24) + (r << 16) + (g << 8) + b; 
					pixels[y*width+x] = outPixel;
				}
			}
		}
	}
	
	/**
	 * perc is clamped to 0..1, and 0 gives color_one. Example: red 100 and 200 at perc 0.25 give
	 * 125. Channels are truncated, not rounded.
	 */
	public RgbColor mixColors(RgbColor color_one, RgbColor color_two, float perc)
	{
		if(perc < 0)
			perc = 0;
		else if(perc > 1)
			perc = 1;
		
		float inv_perc = 1-perc;
		
		RgbColor output_color = new RgbColor();
		output_color.red = (int) (color_one.red*inv_perc + color_two.red*perc);
		output_color.green = (int) (color_one.green*inv_perc + color_two.green*perc);
		output_color.blue = (int) (color_one.blue*inv_perc + color_two.blue*perc);
		
		return output_color;
	}
	
	/**
	 * A mask of another size is resampled to the image size by ImageOps.scale. Passing null turns
	 * masking off for every edit.
	 */
	public void setMask(Bitmap mask)
	{
		maskPixels = null;
		
		if(mask != null)
		{
			useMask = true;
			Bitmap maskScaled;
			
			if(mask.getWidth() == width && mask.getHeight() == height)
				maskScaled = mask;
			else
				maskScaled = ImageOps.scale(mask, width, height);
			
			maskPixels = new int[width*height];
			maskScaled.getPixels(maskPixels, 0, width, 0, 0, width, height);
		}
		else
		{
			useMask = false;
		}
		
		System.gc();
	}
	
	/**
	 * Adds level times the mask alpha to each channel, so a negative level darkens. Example: level
	 * 40 with mask alpha 128 turns blue 100 into (int)(100 + 40*0.502) = 120.
	 */
	public void brighten(int level)
	{
		int memOffset = 0;
		
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				memOffset = y*width+x;
				
				int alpha = (pixels[memOffset] >> 24) & 255;
				if(alpha != 0)
				{
					float maskAlpha = 1;
					
					if(useMask)
					{
						int alphaMask = (maskPixels[y*width + x] >> 24) & 255;
						maskAlpha = alphaMask / 255f;
						
						if(maskAlpha == 0)
							continue;
					}
					
					int r = (pixels[memOffset] >> 16) & 255;
					int g = (pixels[memOffset] >> 8) & 255;
					int b = pixels[memOffset] & 255;
					
					// Add the level value to each channel, weighted by maskAlpha
					b = (int) (b+(level*maskAlpha));
					g = (int) (g+(level*maskAlpha));
					r = (int) (r+(level*maskAlpha));
					
					if(b > 255)
						b = 255;
					
					if(g > 255)
						g = 255;
					
					if(r > 255)
						r = 255;
					
					if(b < 0)
						b = 0;
					
					if(g < 0)
						g = 0;
					
					if(r < 0)
						r = 0;
					
					int outPixel = (alpha << 24) + (r << 16) + (g << 8) + b; 
					pixels[y*width+x] = outPixel;
				}
			}
		}
	}
	
	/**
	 * level runs 0..255 as the fraction of the way each channel moves toward the pixel's channel
	 * mean, and 255 gives full gray. Example: 200, 100, 0 has mean 100 and becomes 100, 100, 100
	 * at level 255. The flat index also works for the mask, which shares the same layout.
	 */
	public void grayscale(int level)
	{
		for(int i = 0; i < pixels.length; i++)
		{
			int alpha = (pixels[i] >> 24) & 255;
			
			if(alpha != 0)
			{
				float maskAlpha = 1;
				
				if(useMask)
				{
					int alphaMask = (maskPixels[i] >> 24) & 255;
					maskAlpha = alphaMask / 255f;
					
					if(maskAlpha == 0)
						continue;
				}
				
				int r = (pixels[i] >> 16) & 255;
				int g = (pixels[i] >> 8) & 255;
				int b = pixels[i] & 255;
				
				int medVal = (b + g + r)/3;
				
				// Move each channel towards the mean of the channels according to 
				// the level value, weighted by maskAlpha
				b = (int) (b-((b-medVal)*(level/255f)*maskAlpha));
				g = (int) (g-((g-medVal)*(level/255f)*maskAlpha));
				r = (int) (r-((r-medVal)*(level/255f)*maskAlpha));
				
				if(b > 255)
					b = 255;
				
				if(g > 255)
					g = 255;
				
				if(r > 255)
					r = 255;
				
				if(b < 0)
					b = 0;
				
				if(g < 0)
					g = 0;
				
				if(r < 0)
					r = 0;
				
				int outPixel = (alpha << 24) + (r << 16) + (g << 8) + b; 
				pixels[i] = outPixel;
			}
		}
	}
	
	/**
	 * Brightness is the integer mean of r, g and b. Unlike percentileColor, the loops are clipped
	 * to the image size. For an even count, size/2 picks the upper middle value. Returns -1 for a
	 * zero-size region and 0 when no pixel is visible.
	 */
	public int medianBrightness(FloatBox region)
	{
		int median;
		
		region = region.scaled(scale, width, height);
		
		if(region.size.x != 0 && region.size.y != 0)
		{
			// Accumulate colors in each region
			List<Integer> brightnessList = new ArrayList<Integer>();
			
			for(int y = Math.round(region.origin.y); y < Math.min(height, Math.round(region.origin.y)+Math.round(region.size.y)); y++)
			{
				for(int x = Math.round(region.origin.x); x < Math.min(width, Math.round(region.origin.x)+Math.round(region.size.x)); x++)
				{
					int alpha = (pixels[y*width + x] >> 24) & 255;
					
					if(alpha == 0)
						continue;
					
					boolean isVisible = true;
					
					if(useMask)
					{
						// Skip pixels outside the mask
						int alphaMask = (maskPixels[y*width + x] >> 24) & 255;
						
						if(alphaMask <= 0)
							isVisible = false;
					}
					
					if(isVisible)
					{
						int r = (pixels[y*width + x] >> 16) & 255;
						int g = (pixels[y*width + x] >> 8) & 255;
						int b = pixels[y*width + x] & 255;
						
						int m = (r+g+b)/3;
						
						brightnessList.add(m);
					}
				}
			}
			
			// Sort values in each array
			Collections.sort(brightnessList);
			
			if(brightnessList.size()>0)
			{
				// Select the middle value
				median = brightnessList.get((int) (brightnessList.size()/2));
			}
			else
				median = 0;
		}
		else
			median = -1;
		
		return median;
	}
	
	/**
	 * After this every pixel method fails on the null arrays, so the editor must be discarded.
	 */
	public void release()
	{
		pixels = null;
		backupPixels = null;
		maskPixels = null;
		
		System.gc();
	}
}
