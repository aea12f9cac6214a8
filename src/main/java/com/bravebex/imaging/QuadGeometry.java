package com.bravebex.imaging;

import com.bravebex.boothcore.util.Size;
import com.bravebex.boothcore.util.Vector2;

public class QuadGeometry 
{
	public Vector2 pointA, pointB, pointC, pointD;
	public Size canvas;
	
	
	public Vector2 edgeAB, edgeAC, edgeBC; // pointA, pointB and pointC with the vertical axis flipped
	public Vector2 diagonal, center, axis; // pointD with the vertical axis flipped, projection of edgeBC on the base line
	public Vector2 baseEdge, midEdge;
	public Vector2 mirrorEdge;
	public float angle;
	public float scaleY, scaleX, ratio, dot;
	public float length;
	
	public void computeQuad()
	{
		// Points are flipped against the canvas height into y-up coordinates; for example, y 30 on
		// a canvas 100 high becomes 70.
		edgeAB = Vector2.of(pointA.x, canvas.height-pointA.y);
		edgeAC = Vector2.of(pointB.x, canvas.height-pointB.y);
		edgeBC = Vector2.of(pointC.x, canvas.height-pointC.y);
		diagonal = Vector2.of(pointD.x, canvas.height-pointD.y);
		
		dot = Vector2.distance(edgeAB, edgeAC);

		baseEdge = Vector2.subtract(edgeAC, edgeAB);
		Vector2 normal = Vector2.perpendicular(baseEdge);
		Vector2 midBc = Vector2.add(edgeBC, normal);
		
		// Intersect the line through edgeAB and edgeAC with the line through edgeBC and midBc
		float slopeBase = (edgeAC.y-edgeAB.y)/(edgeAC.x-edgeAB.x);
		// The center is where the base line through edgeAB and edgeAC meets the line from edgeBC
		// through midBc.
		float slopeBc = (edgeBC.y-midBc.y)/(edgeBC.x-midBc.x);
		
		center = new Vector2();
		center.x = (midBc.y - slopeBc*midBc.x - (edgeAB.y - slopeBase*edgeAB.x))/(slopeBase - slopeBc);
		center.y = edgeAB.y - edgeAB.x*slopeBase + center.x*slopeBase;
		// A vertical or parallel line can make the division NaN, and then the midpoint of the base
		// is used. Only NaN is caught; an infinite result passes through.
		if(Float.isNaN(center.x) || Float.isNaN(center.y))
		{
			center = Vector2.midpoint(edgeAB, edgeAC);
		}
		ratio = Vector2.distance(center, edgeBC);
		midEdge = Vector2.subtract(edgeBC, center);
		mirrorEdge = Vector2.subtract(edgeAB, edgeAC);
		
		axis = Vector2.subtract(diagonal, edgeBC);
		
		// angle receives the length of axis, and length receives the angle of baseEdge.
		angle = Vector2.length(axis);
		
		float baseHalfLength = Vector2.length(baseEdge)/2;
		
		float ac = Vector2.length(Vector2.subtract(edgeAC, center));
		float ab = Vector2.length(Vector2.subtract(edgeAB, center));
		
		// Distance from the center to each base point relative to half the base, capped at 1. For
		// example, a base of 10 with the center 3 from edgeAC gives 0.6.
		scaleX = (float) (ac/baseHalfLength);
		scaleY = (float) (ab/baseHalfLength);
		
		if(scaleX > 1)
			scaleX = 1;
		
		if(scaleY > 1)
			scaleY = 1;
		
		length = Vector2.angle(baseEdge);
	}
}
