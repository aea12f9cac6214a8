/*
 * Wraps decoding and saving so each failure comes out as one checked storage exception, for
 * reading or for writing.
 */
package com.bravebex.boothcore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravebex.boothcore.exceptions.ExternalStorageReaderException;
import com.bravebex.boothcore.exceptions.ExternalStorageWriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes images on external storage.
 */
public class ImageFiles
{
	public static Bitmap load(String path) throws ExternalStorageReaderException
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		
		// decodeFile returns null for a missing file and for undecodable data alike, so both end
		// here.
		if(bitmap == null)
			throw new ExternalStorageReaderException("Cannot read an image from " + path);
		
		return bitmap;
	}
	
	public static void save(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format, int quality) throws ExternalStorageWriterException
	{
		// The mkdirs result is ignored; if the folder cannot be made, opening the stream fails and
		// that becomes the writer exception.
		new File(dir).mkdirs();
		
		try(FileOutputStream out = new FileOutputStream(new File(dir, name)))
		{
			if(!bitmap.compress(format, quality, out))
				throw new IOException("The bitmap was not compressed");
		}
		catch(IOException e)
		{
			throw new ExternalStorageWriterException("Cannot write " + dir + name, e);
		}
	}
}
