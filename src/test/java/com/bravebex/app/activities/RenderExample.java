/*
 * Renders one real photo by hand under Robolectric: it reads the photo's size, copies it to where
 * the renderer reads start.png, builds the activity's Intent from that size and the points,
 * creates the activity, then copies the saved files and thumbnails out and prints the settings.
 */
package com.bravebex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.bravebex.imaging.BoothPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command: renders -Dphoto with the face points -Dpoints=ax,ay,bx,by,cx,cy,dx,dy (photo
 * pixels, y down: the eyes, the mouth, the chin) through mComputeActivity, as the app's earlier
 * screens would hand them on, and copies what was saved to target/render/.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderExample
{
	@Test
	public void render() throws IOException
	{
		File photo = new File(System.getProperty("photo", ""));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Decoding only the bounds gives the size without the pixels; the points are measured on
		// this size, so it must be the photo's own.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), bounds);
		
		// An unreadable or missing photo leaves outWidth not positive, so the run prints a note
		// and returns without failing.
		if(bounds.outWidth <= 0)
		{
			System.out.println("Cannot read a photo from " + photo.getAbsolutePath() + "; nothing was rendered.");
			return;
		}
		
		File start = new File(BoothPaths.tempDir + BoothPaths.getStartImageName());
		start.getParentFile().mkdirs();
		Files.copy(photo.toPath(), start.toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		// The property must hold eight numbers, four x, y pairs; with fewer the parse below
		// throws.
		String[] points = System.getProperty("points").split(",");
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, mComputeActivity.class);
		intent.putExtra("width", bounds.outWidth);
		intent.putExtra("height", bounds.outHeight);
		
		// Pairs 2i and 2i + 1 become pointA to pointD, the extras FaceSource reads.
		for(int i = 0; i < 4; i++)
			intent.putExtra("point" + "ABCD".charAt(i), new PointF(Float.parseFloat(points[2 * i]), Float.parseFloat(points[2 * i + 1])));
		
		// create runs onCreate, so the render is done before the copying starts.
		Robolectric.buildActivity(mComputeActivity.class, intent).create();
		
		copyAll(BoothPaths.filesDir, "target/render/files");
		copyAll(BoothPaths.thumbsDir, "target/render/thumbs");
		System.out.println("Settings: " + context.getSharedPreferences(BoothPaths.getSettingsName(), Context.MODE_PRIVATE).getAll());
	}
	
	private static void copyAll(String dir, String target) throws IOException
	{
		File[] files = new File(dir).listFiles();
		
		if(files == null)
			return;
		
		new File(target).mkdirs();
		
		for(File file : files)
		{
			File copy = new File(target, file.getName());
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println(copy.getAbsolutePath());
		}
	}
}
