/*
 * Blends an overlay bitmap onto a background bitmap pixel by pixel with a soft-light formula and
 * returns a new bitmap. blend copies both pixel arrays and recycles both inputs. It then passes
 * each color channel to blendChannel, which uses softLightCurve for bright background values and
 * clampChannel to bring the result back to 0..255.
 */
package com.bravebex.imaging;

import android.graphics.Bitmap;
import android.graphics.Xfermode;

public class ColorBlendXfermode extends Xfermode
{
	public ColorBlendXfermode()
	{
	}
	
	/**
	 * Both inputs are recycled once their pixels are copied, so callers must not draw or read them
	 * afterwards. The overlay is read with the background's width and height, so it should be at
	 * least that large, and the result uses the background's config.
	 */
	public Bitmap blend(Bitmap background, Bitmap overlay)
	{
		System.out.println(background.getConfig());
		System.out.println(overlay.getConfig());
		
		int width = background.getWidth();
		int height = background.getHeight();
		Bitmap.Config config = background.getConfig();
		
		int[] backgroundPixels = new int[width*height];
		int[] overlayPixels = new int[width*height];
		int[] outPixels = new int[width*height];
		
		try 
		{
			background.getPixels(backgroundPixels, 0, width, 0, 0, width, height);
			overlay.getPixels(overlayPixels, 0, width, 0, 0, width, height);
			
			background.recycle();
			overlay.recycle();
		}
		catch(IllegalArgumentException e)
		{
			
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			
		}
		
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int alphaBackground = (backgroundPixels[y*width+x] >> 24) & 255;
				int redBackground = (backgroundPixels[y*width+x] >> 16) & 255;
				int greenBackground = (backgroundPixels[y*width+x] >> 8) & 255;
				int blueBackground = (backgroundPixels[y*width+x]) & 255;
				
				int alphaOverlay = (overlayPixels[y*width+x] >> 24) & 255;
				int redOverlay = (overlayPixels[y*width+x] >> 16) & 255;
				int greenOverlay = (overlayPixels[y*width+x] >> 8) & 255;
				int blueOverlay = (overlayPixels[y*width+x]) & 255;
				
				int red = blendChannel(redOverlay, redBackground, alphaBackground, alphaOverlay);
				int green = blendChannel(greenOverlay, greenBackground, alphaBackground, alphaOverlay);
				int blue = blendChannel(blueOverlay, blueBackground, alphaBackground, alphaOverlay);
				
				// The background alpha is kept for the output pixel
				outPixels[y*width+x] = blue | (alphaBackground<<24 | red<<16 | green<<8);
			}
		}
		
		Bitmap blended = Bitmap.createBitmap(outPixels, width, height, config);
		
		return blended;
	}
	
	/**
	 * Both branches give 0.5 at x = 0.25, since 0.25*((4-12)*0.25+4) = 0.5 and sqrt(0.25) = 0.5,
	 * so the curve has no jump.
	 */
	float softLightCurve(float x)
	{
		float x2 = x;
		
		if(x2 <= 0.25)
			x2 = x*((16*x - 12)*x + 4);
		else
			x2 = (float) Math.sqrt(x);
		
		return x2;
	}
	
	/**
	 * Each channel is first scaled by its own alpha and normalized to 0..1. Example: valDst 0.25
	 * and valSrc 0.5 give 0.5 - 0.5*0.5*0.5 = 0.375, and 0.375*255 = 95.625 rounds to 96.
	 */
	int blendChannel(int src, int dst, int dstAlpha, int srcAlpha)
	{
		float valDst = dst*(dstAlpha/255f)/255f;
		float valSrc = src*(srcAlpha/255f)/255f;
		
		float dFinal = 0;
		float mFinal = 0;
		
		if (valDst <= 0.5)
		{
			dFinal = valSrc - (1 - 2 * valDst) * valSrc * (1 - valSrc);
		}
		else if (valDst > 0.5)
		{   
			mFinal = softLightCurve(valSrc) - valSrc;
			
			dFinal = valSrc + (2 * valDst - 1) * (mFinal);
		}
		
		return clampChannel(dFinal*255f);
	}
	
	int clampChannel(float color)
	{
		if(color <= 0.0f)
			return 0;
		else if(color >= 255.0f)
			return 255;
		else
			return Math.round(color);
	}
}
