package com.bravebex.imaging;

import com.bravebex.boothcore.utils.Size;
import com.bravebex.boothcore.utils.Vec2;

public class QuadGeometry 
{
	public Vec2 a, b, c, d;
	public Size canvas;
	
	
	public Vec2 edgeAB, edgeAC, edgeBC; // a, b and c with the vertical axis flipped
	public Vec2 diagonal, center, axis; // d with the vertical axis flipped, projection of edgeBC on the base line
	public Vec2 baseEdge, midEdge;
	public Vec2 mirrorEdge;
	public float axisLength;
	public float scaleY, scaleX, midLength, dot;
	public float baseAngle;
	
	public void computeQuad()
	{
		// Points are flipped against the canvas height into y-up coordinates; for example, y 30 on
		// a canvas 100 high becomes 70.
		edgeAB = Vec2.of(a.x, canvas.height-a.y);
		edgeAC = Vec2.of(b.x, canvas.height-b.y);
		edgeBC = Vec2.of(c.x, canvas.height-c.y);
		diagonal = Vec2.of(d.x, canvas.height-d.y);
		
		dot = Vec2.distance(edgeAB, edgeAC);

		baseEdge = Vec2.subtract(edgeAC, edgeAB);
		Vec2 normal = Vec2.perpendicular(baseEdge);
		Vec2 midBc = Vec2.add(edgeBC, normal);
		
		// Intersect the line through edgeAB and edgeAC with the line through edgeBC and midBc
		float slopeBase = (edgeAC.y-edgeAB.y)/(edgeAC.x-edgeAB.x);
		// The center is where the base line through edgeAB and edgeAC meets the line from edgeBC
		// through midBc.
		float slopeBc = (edgeBC.y-midBc.y)/(edgeBC.x-midBc.x);
		
		center = new Vec2();
		center.x = (midBc.y - slopeBc*midBc.x - (edgeAB.y - slopeBase*edgeAB.x))/(slopeBase - slopeBc);
		center.y = edgeAB.y - edgeAB.x*slopeBase + center.x*slopeBase;
		// A level or vertical base makes one slope infinite, so the projection is read off directly.
		// When the two base points coincide the center is NaN, and the midpoint of the base is used.
		if(Float.isInfinite(slopeBc))
			center = Vec2.of(edgeBC.x, edgeAB.y);
		else if(Float.isInfinite(slopeBase))
			center = Vec2.of(edgeAB.x, edgeBC.y);
		
		if(Float.isNaN(center.x) || Float.isNaN(center.y))
		{
			center = Vec2.between(edgeAB, edgeAC);
		}
		midLength = Vec2.distance(center, edgeBC);
		midEdge = Vec2.subtract(edgeBC, center);
		mirrorEdge = Vec2.subtract(edgeAB, edgeAC);
		
		axis = Vec2.subtract(diagonal, edgeBC);
		
		axisLength = Vec2.length(axis);
		
		float baseHalfLength = Vec2.length(baseEdge)/2;
		
		float ac = Vec2.length(Vec2.subtract(edgeAC, center));
		float ab = Vec2.length(Vec2.subtract(edgeAB, center));
		
		// Distance from the center to each base point relative to half the base, capped at 1. For
		// example, a base of 10 with the center 3 from edgeAC gives 0.6.
		scaleX = ac/baseHalfLength;
		scaleY = ab/baseHalfLength;
		
		if(scaleX > 1)
			scaleX = 1;
		
		if(scaleY > 1)
			scaleY = 1;
		
		baseAngle = Vec2.angle(baseEdge);
	}
}
