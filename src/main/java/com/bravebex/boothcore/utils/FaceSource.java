/*
 * Copies the four points out of an activity's Intent once, in from, and hands them out through the
 * Landmarks getters unchanged and unchecked, still in photo pixels with y down.
 */
package com.bravebex.boothcore.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;

/**
 * The four face points handed to an activity in its Intent, as PointF extras "pointA" .. "pointD"
 * in photo pixels with y down: a and b the eyes, c the mouth, d the chin.
 */
public class FaceSource
{
	/**
	 * from fills this one Landmarks; the getters return its PointF objects themselves, not copies.
	 */
	private Landmarks landmarks = new Landmarks();
	
	public static FaceSource from(Activity activity)
	{
		Intent intent = activity.getIntent();
		FaceSource source = new FaceSource();
		// A missing extra leaves its point null, and the getter returns that null.
		source.landmarks.pointA = intent.getParcelableExtra("pointA");
		source.landmarks.pointB = intent.getParcelableExtra("pointB");
		source.landmarks.pointC = intent.getParcelableExtra("pointC");
		source.landmarks.pointD = intent.getParcelableExtra("pointD");
		return source;
	}
	
	public Landmarks getLandmarks()
	{
		return landmarks;
	}
	
	public static class Landmarks
	{
		private PointF pointA, pointB, pointC, pointD;
		
		public PointF getPointA()
		{
			return pointA;
		}
		
		public PointF getPointB()
		{
			return pointB;
		}
		
		public PointF getPointC()
		{
			return pointC;
		}
		
		public PointF getPointD()
		{
			return pointD;
		}
	}
}
