/*
 * Checks MeshGrid on 200 x 100 pixels in tiles of 10, where before any deform vertex (l, c) sits
 * at (10c, 10l): the layout, push and pull direction, that only vertices strictly inside the
 * radius move, and that stacked deforms keep rows and columns in order.
 */
package com.bravebex.boothcore.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravebex.boothcore.utils.Size;
import com.bravebex.boothcore.utils.Vec2;

import org.junit.Test;

public class MeshGridTest
{
	/**
	 * 200 x 100 pixels in tiles of 10: 20 columns, 10 rows, one vertex every 10 pixels.
	 */
	private MeshGrid grid()
	{
		MeshGrid grid = new MeshGrid(200, 100);
		grid.setTileSize(new Size(10, 10));
		grid.build();
		return grid;
	}
	
	/**
	 * Vertex (l, c) in pixels, y up.
	 */
	private float[] pixel(MeshGrid grid, int l, int c)
	{
		int ix = 2 * ((grid.columns + 1) * l + c);
		return new float[] { (grid.vertices.coords[ix] + 1) / 2 * 200, (grid.vertices.coords[ix + 1] + 1) / 2 * 100 };
	}
	
	@Test
	public void buildLaysTheGridRowMajorFromTheBottom()
	{
		MeshGrid grid = grid();
		
		assertEquals(20, grid.columns);
		assertEquals(10, grid.rows);
		// (20 + 1) x (10 + 1) vertices of two floats each make 462.
		assertEquals(21 * 11 * 2, grid.vertices.coords.length);
		assertArrayEquals(new float[] { -1, -1 }, new float[] { grid.vertices.coords[0], grid.vertices.coords[1] }, 1e-6f);
		assertArrayEquals(new float[] { 30, 20 }, pixel(grid, 2, 3), 1e-4f);
		assertArrayEquals(new float[] { 200, 100 }, pixel(grid, 10, 20), 1e-4f);
	}
	
	@Test
	public void positiveStrengthPushesAwayAndNegativePullsIn()
	{
		// The point (100, 50) in pixels; vertex (5, 12) lies 20 to its right.
		MeshGrid grown = grid();
		grown.deform(Vec2.of(100, 50), 40, 0.5f);
		float[] away = pixel(grown, 5, 12);
		
		MeshGrid shrunk = grid();
		shrunk.deform(Vec2.of(100, 50), 40, -0.5f);
		float[] toward = pixel(shrunk, 5, 12);
		
		// With falloff 1 and one pass the step is 0.5; at r = 20 in radius 40, u = 0.5 and weight
		// 0.5625, so the vertex moves 5.625 pixels: out to 125.625 or in to 114.375.
		assertTrue(away[0] > 121);
		assertTrue(toward[0] < 119 && toward[0] > 100);
		// The vertex is level with the point, so dy = 0 and y stays.
		assertEquals(50, away[1], 1e-4f);
		assertEquals(50, toward[1], 1e-4f);
		// Nearer vertices are moved further outward in scale: the spacing grows at the point.
		assertTrue(pixel(grown, 5, 11)[0] - pixel(grown, 5, 10)[0] > pixel(grown, 5, 13)[0] - pixel(grown, 5, 12)[0]);
	}
	
	@Test
	public void verticesAtOrBeyondTheRadiusStay()
	{
		MeshGrid grid = grid();
		float[] before = grid.vertices.coords.clone();
		grid.setIntensity(0.9f);
		grid.setIterations(5);
		grid.setFalloff(.7f);
		grid.deform(Vec2.of(100, 50), 30, 0.8f);
		
		for(int l = 0; l <= grid.rows; l++)
		{
			for(int c = 0; c <= grid.columns; c++)
			{
				int ix = 2 * ((grid.columns + 1) * l + c);
				boolean inside = Math.hypot(10 * c - 100, 10 * l - 50) < 30;
				boolean moved = before[ix] != grid.vertices.coords[ix] || before[ix + 1] != grid.vertices.coords[ix + 1];
				// The centre vertex (5, 10) sits on the point itself with dx = dy = 0, so it stays
				// though inside.
				assertEquals("vertex " + l + ", " + c, inside && (c != 10 || l != 5), moved);
			}
		}
	}
	
	@Test
	public void theGridDoesNotFoldAtTheRendersStrengths()
	{
		MeshGrid grid = grid();
		grid.setIntensity(0.9f);
		grid.setIterations(5);
		grid.setFalloff(.7f);
		grid.deform(Vec2.of(100, 50), 35, 0.8f);
		grid.deform(Vec2.of(115, 45), 30, 0.8f);
		grid.deform(Vec2.of(90, 60), 30, -0.4f);
		
		for(int l = 0; l <= grid.rows; l++)
		{
			for(int c = 0; c <= grid.columns; c++)
			{
				// Folding would show as a vertex reaching or crossing its left or lower neighbour,
				// so every adjacent pair is compared.
				if(c > 0)
					assertTrue("row " + l, pixel(grid, l, c)[0] > pixel(grid, l, c - 1)[0]);
				if(l > 0)
					assertTrue("column " + c, pixel(grid, l, c)[1] > pixel(grid, l - 1, c)[1]);
			}
		}
	}
}
