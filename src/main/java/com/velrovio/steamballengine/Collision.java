package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZVector;

/**
 * One contact of the ball in a step, taken from Ball's pool: the contact normal N, the contact
 * point P, the cell and how deep the ball went in. set copies the vectors, since the cells pass
 * their shared scratch vectors.
 */
public class Collision
{
	public ZVector N = new ZVector();
	public ZVector P = new ZVector();
	public Cell mCell;
	public float mPenetration;

	public void set(ZVector normal, ZVector point, Cell cell, float penetration)
	{
		N.copy(normal);
		P.copy(point);
		mCell = cell;
		mPenetration = penetration;
	}
}
