/*
 * Creating the activity runs one render through MakeupRenderer and then finishes it, so it shows
 * nothing of its own.
 */
package com.bravebex.app.activities;

import android.app.Activity;
import android.os.Bundle;

import com.bravebex.imaging.MakeupRenderer;

/**
 * Renders start.png from the temp folder with the face points in its Intent, then finishes.
 * The Intent's "width" and "height" are the size of start.png, which the points are measured on.
 */
public class mComputeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A missing width or height extra reaches the renderer as 0.
		MakeupRenderer.renderWarpedStart(this, getIntent().getIntExtra("width", 0), getIntent().getIntExtra("height", 0));
		
		finish();
	}
}
