/*
 * Float vector math built on of, with helpers composed from each other: distance from subtract and
 * length, perpendicular from normalize.
 */
package com.bravebex.boothcore.utils;

/**
 * A 2D point or vector. The static operations return a new Vec2 and leave their arguments as they
 * are.
 */
public class Vec2
{
	public float x, y;
	
	public Vec2()
	{
	}
	
	public static Vec2 of(float x, float y)
	{
		Vec2 v = new Vec2();
		v.x = x;
		v.y = y;
		return v;
	}
	
	/**
	 * Same as of under a second name.
	 */
	public static Vec2 at(float x, float y)
	{
		return of(x, y);
	}
	
	public static Vec2 add(Vec2 a, Vec2 b)
	{
		return of(a.x + b.x, a.y + b.y);
	}
	
	public static Vec2 subtract(Vec2 a, Vec2 b)
	{
		return of(a.x - b.x, a.y - b.y);
	}
	
	public static Vec2 scale(Vec2 v, float s)
	{
		return of(v.x * s, v.y * s);
	}
	
	public static Vec2 between(Vec2 a, Vec2 b)
	{
		return of((a.x + b.x) / 2, (a.y + b.y) / 2);
	}
	
	public static float distance(Vec2 a, Vec2 b)
	{
		return length(subtract(a, b));
	}
	
	public static float length(Vec2 v)
	{
		return (float) Math.sqrt(v.x * v.x + v.y * v.y);
	}
	
	public static Vec2 normalize(Vec2 v)
	{
		// A zero-length vector gives 1 / 0, infinity, so every component comes back NaN.
		return scale(v, 1 / length(v));
	}
	
	/**
	 * The unit vector at 90 degrees counter-clockwise of v.
	 */
	public static Vec2 perpendicular(Vec2 v)
	{
		// Swapping to (-y, x) turns counter-clockwise when y points up: (1, 0) becomes (0, 1).
		return normalize(of(-v.y, v.x));
	}
	
	public static Vec2 fromAngle(float radians)
	{
		return of((float) Math.cos(radians), (float) Math.sin(radians));
	}
	
	public static float angle(Vec2 v)
	{
		// The result is in -pi..pi from +x; fromAngle turns it back into a unit vector.
		return (float) Math.atan2(v.y, v.x);
	}
}
