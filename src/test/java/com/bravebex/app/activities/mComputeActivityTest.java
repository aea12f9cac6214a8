/*
 * Runs mComputeActivity end to end under Robolectric on a drawn face photo and checks what it
 * leaves: result and original files with thumbnails and the settings it records, and that it still
 * finishes, saving and recording nothing, without a start image or with an unwritable output
 * folder. Before each test clearOutput empties and removes both output folders and deletes
 * start.png, so no test sees another's files.
 */
package com.bravebex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bravebex.boothcore.utils.Size;
import com.bravebex.boothcore.utils.Vec2;
import com.bravebex.imaging.BoothPaths;
import com.bravebex.imaging.MakeupRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class mComputeActivityTest
{
	private Context context = RuntimeEnvironment.getApplication();
	private File start = new File(BoothPaths.tempDir + BoothPaths.getStartImageName());
	
	@Before
	public void clearOutput()
	{
		for(String dir : new String[] { BoothPaths.filesDir, BoothPaths.thumbsDir })
		{
			File[] files = new File(dir).listFiles();
			
			for(int i = 0; files != null && i < files.length; i++)
				files[i].delete();
			
			// Removing the folder too lets withoutStartImageNothingIsSaved check that none was
			// made.
			new File(dir).delete();
		}
		start.delete();
	}
	
	@Test
	public void rendersAndSavesTheResultTheOriginalAndThumbnails() throws IOException
	{
		writeFacePhoto();
		
		assertTrue(startActivity().isFinishing());
		
		SharedPreferences settings = settings();
		assertTrue(settings.getBoolean("rendered", false));
		// Both output names come from this id, _r for the result and _o for the original, in files
		// and in thumbs.
		String ts = settings.getString("lastRenderId", null);
		
		for(String name : new String[] { ts + "_r.jpg", ts + "_o.jpg" })
		{
			assertTrue(name, new File(BoothPaths.filesDir + name).isFile());
			assertTrue(name, new File(BoothPaths.thumbsDir + name).isFile());
		}
		
		Bitmap result = BitmapFactory.decodeFile(BoothPaths.filesDir + ts + "_r.jpg");
		Bitmap original = BitmapFactory.decodeFile(BoothPaths.filesDir + ts + "_o.jpg");
		assertFalse(result.sameAs(original));
		
		// The hair is drawn above the eyes and the crop keeps it: the top centre of the result is
		// the hair art (blue well below green), not the photo's blue ground or skin.
		int top = result.getPixel(result.getWidth() / 2, result.getHeight() / 20);
		// The 0.65 bound rules out the ground, rgb(90, 120, 160) with blue 1.33 times green, and
		// the skin at 0.86, with room for JPEG shifts.
		assertTrue(Integer.toHexString(top), Color.blue(top) < 0.65f * Color.green(top));
	}
	
	@Test
	public void theFaceMaskIsPlacedByTheEyesWithoutStretching() throws Exception
	{
		// setAccessible opens the private method, and invoke takes null as target since it is
		// static.
		Method createFaceMask = MakeupRenderer.class.getDeclaredMethod("createFaceMask", Vec2.class, Vec2.class, Size.class, Context.class);
		createFaceMask.setAccessible(true);
		// The template's own eyes (y up) at scale 1 give face_mask as it is: an oval over rows 115
		// to 465 of its 453 x 610
		Bitmap mask = (Bitmap) createFaceMask.invoke(null, Vec2.of(185.5f, 398), Vec2.of(271, 398), new Size(453, 610), context);
		
		// Column 226 is the centre of 453; row 212 lies inside the oval's rows, 100 and 500
		// outside them.
		assertEquals(Color.WHITE, mask.getPixel(226, 212));
		assertEquals(0, Color.alpha(mask.getPixel(226, 100)));
		assertEquals(0, Color.alpha(mask.getPixel(226, 500)));
	}
	
	@Test
	public void withoutStartImageNothingIsSaved()
	{
		assertTrue(startActivity().isFinishing());
		
		assertFalse(new File(BoothPaths.filesDir).exists());
		// contains rather than getBoolean, so even a stored false fails the test.
		assertFalse(settings().contains("rendered"));
	}
	
	@Test
	public void whenTheFilesCannotBeWrittenNoRenderIsRecorded() throws IOException
	{
		writeFacePhoto();
		new File(BoothPaths.filesDir).getParentFile().mkdirs();
		// A plain file where the folder belongs makes every save into it fail, and then no render
		// may be recorded.
		new File(BoothPaths.filesDir).createNewFile();
		
		assertTrue(startActivity().isFinishing());
		
		assertFalse(settings().contains("rendered"));
	}
	
	private mComputeActivity startActivity()
	{
		Intent intent = new Intent(context, mComputeActivity.class);
		// These extras match writeFacePhoto: its 300 x 400 size and its eyes, mouth and chin in
		// pixels with y down.
		intent.putExtra("width", 300);
		intent.putExtra("height", 400);
		intent.putExtra("pointA", new PointF(120, 165));
		intent.putExtra("pointB", new PointF(180, 165));
		intent.putExtra("pointC", new PointF(150, 250));
		intent.putExtra("pointD", new PointF(150, 310));
		
		// create runs onCreate at once, so rendering and saving are done when this returns.
		return Robolectric.buildActivity(mComputeActivity.class, intent).create().get();
	}
	
	private SharedPreferences settings()
	{
		return context.getSharedPreferences(BoothPaths.getSettingsName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * A 300 x 400 face on a blue ground: eyes at (120, 165) and (180, 165), mouth (150, 250), chin
	 * (150, 310).
	 */
	private void writeFacePhoto() throws IOException
	{
		Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		canvas.drawColor(Color.rgb(90, 120, 160));
		paint.setColor(Color.rgb(225, 180, 155));
		canvas.drawOval(new RectF(70, 100, 230, 315), paint);
		paint.setColor(Color.rgb(40, 60, 90));
		canvas.drawCircle(120, 165, 6, paint);
		canvas.drawCircle(180, 165, 6, paint);
		paint.setColor(Color.rgb(180, 80, 80));
		canvas.drawOval(new RectF(128, 243, 172, 257), paint);
		
		start.getParentFile().mkdirs();
		
		try(FileOutputStream out = new FileOutputStream(start))
		{
			// PNG keeps the drawn colours exact and ignores the quality value.
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
