/*
 * Checks computeQuad for eye, mouth and chin points given in pixels with y down: the fields it
 * derives come out in y-up form.
 */
package com.bravebex.imaging;

import static org.junit.Assert.assertEquals;

import com.bravebex.boothcore.utils.Size;
import com.bravebex.boothcore.utils.Vec2;

import org.junit.Test;

public class QuadGeometryTest
{
	private QuadGeometry quad(float ax, float ay, float bx, float by, float cx, float cy, int height)
	{
		QuadGeometry quad = new QuadGeometry();
		quad.a = Vec2.of(ax, ay);
		quad.b = Vec2.of(bx, by);
		quad.c = Vec2.of(cx, cy);
		// d always sits 50 below c; no assertion reads it.
		quad.d = Vec2.of(cx, cy + 50);
		quad.canvas = new Size(300, height);
		quad.computeQuad();
		return quad;
	}
	
	private void assertVec(float x, float y, Vec2 v)
	{
		assertEquals(x, v.x, 1e-3f);
		assertEquals(y, v.y, 1e-3f);
	}
	
	@Test
	public void levelEyesFlipIntoYUpAndCentreOnTheirMidpoint()
	{
		QuadGeometry quad = quad(100, 100, 200, 100, 150, 200, 400);
		
		// Height 400 flips y to 400 - y: the eyes (100, 100) and (200, 100) become y 300, the
		// mouth stays at 200.
		assertVec(100, 300, quad.edgeAB);
		assertVec(200, 300, quad.edgeAC);
		assertVec(150, 200, quad.edgeBC);
		assertVec(150, 150, quad.diagonal);
		assertEquals(100, quad.dot, 1e-3f);
		assertVec(150, 300, quad.center);
		assertVec(0, -100, quad.midEdge);
		assertVec(-100, 0, quad.mirrorEdge);
	}
	
	@Test
	public void aTiltedEyeLineCentresOnTheMouthsProjection()
	{
		// In y-up coordinates the eyes lie on x + y = 300 and the mouth at (100, 100).
		QuadGeometry quad = quad(100, 100, 200, 200, 100, 200, 300);
		
		// Flipped by 300 the eyes are (100, 200) and (200, 100), and the mouth's foot on their
		// line is (150, 150).
		assertVec(150, 150, quad.center);
		assertVec(-50, -50, quad.midEdge);
	}
}
