/*
 * Builds a vertex grid over an image and warps it in place with radial pushes and pulls. Set the
 * tile size, call build, then deform: vertices is null until build, build undoes any warp, and
 * each deform starts from the array the last one left.
 */
package com.bravebex.boothcore.mesh;

import com.bravebex.boothcore.utils.Size;
import com.bravebex.boothcore.utils.Vec2;

/**
 * A grid of vertices over an image of width x height pixels, which deform pushes away from or
 * pulls toward a point. The vertices are kept in -1..1 with y up: vertex (l, c) starts at
 * x = -1 + 2c / columns, y = -1 + 2l / rows, so row 0 is the bottom.
 */
public class MeshGrid
{
	public int rows, columns;
	public Vertices vertices;
	
	private int width, height;
	private Size tileSize;
	
	private float intensity = 1;
	private int iterations = 1;
	private float falloff = 1;
	
	public MeshGrid(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public void setTileSize(Size tileSize)
	{
		this.tileSize = tileSize;
	}
	
	public void setIntensity(float intensity)
	{
		this.intensity = intensity;
	}
	
	public void setIterations(int iterations)
	{
		this.iterations = iterations;
	}
	
	public void setFalloff(float falloff)
	{
		this.falloff = falloff;
	}
	
	public void build()
	{
		// Integer division drops a part tile: 205 pixels in tiles of 10 give 20 columns, yet the
		// last vertex still maps to the full width.
		columns = width / tileSize.width;
		rows = height / tileSize.height;
		
		vertices = new Vertices();
		vertices.coords = new float[(rows + 1) * (columns + 1) * 2];
		
		// Row-major, columns + 1 vertices a row, x then y
		for(int l = 0; l <= rows; l++)
		{
			for(int c = 0; c <= columns; c++)
			{
				int ix = 2 * ((columns + 1) * l + c);
				vertices.coords[ix] = -1 + 2f * c / columns;
				vertices.coords[ix + 1] = -1 + 2f * l / rows;
			}
		}
	}
	
	/**
	 * Moves the vertices within radius of point (pixels, y up) away from it for a positive strength
	 * and toward it for a negative one. Each vertex's distance r from the point becomes
	 * r * (1 + step * weight): the full scale holds inside the inner (1 - falloff) share of the
	 * radius and fades to none over the outer falloff share. The move is split into iterations
	 * steps, each measured from where the last left the vertices.
	 */
	public void deform(Vec2 point, float radius, float strength)
	{
		float[] coords = vertices.coords;
		// Strength 0.8, intensity 0.9 and 5 iterations give a step of 0.144 per pass.
		float step = strength * intensity / iterations;
		float inner = radius * (1 - falloff);
		
		for(int i = 0; i < iterations; i++)
		{
			for(int ix = 0; ix < coords.length; ix += 2)
			{
				// From -1..1 to pixels
				float dx = (coords[ix] + 1) / 2 * width - point.x;
				float dy = (coords[ix + 1] + 1) / 2 * height - point.y;
				float r = (float) Math.sqrt(dx * dx + dy * dy);
				
				// Vertices on or past the radius stay; one exactly at the point has dx = dy = 0
				// and never moves either.
				if(r >= radius)
					continue;
				
				// 0 inside the inner share of the radius, 1 at the radius
				float u = Math.max(0, (r - inner) / (radius - inner));
				float weight = (1 - u * u) * (1 - u * u);
				float move = step * weight;
				
				// The pixel offset times move, turned back to -1..1 by 2 / width, slides the
				// vertex along its line from the point: 20 pixels out with move 0.1 goes 2
				// further.
				coords[ix] += dx * move * 2 / width;
				coords[ix + 1] += dy * move * 2 / height;
			}
		}
	}
	
	public static class Vertices
	{
		public float[] coords;
	}
}
