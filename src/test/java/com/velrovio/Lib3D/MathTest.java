/*
 * Checks ZVector, ZMatrix and ZQuaternion against cases worked by hand, most of them on one right
 * triangle in the z = 0 plane. Each test reuses one output object, so every assertion reads the
 * result of the call just before it.
 */
package com.velrovio.Lib3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Vector, triangle and matrix rules that physics, picking and gravity rest on. */
public class MathTest
{
	static final float EPS = 1e-5f;
	/**
	 * Legs of length 2 along x and y from the origin; (p1 - p0) × (p2 - p0) = (0, 0, 4), so the
	 * face normal is +z once it is normalised.
	 */
	final ZVector p0 = new ZVector(0, 0, 0), p1 = new ZVector(2, 0, 0), p2 = new ZVector(0, 2, 0);

	static void assertVec(float x, float y, float z, ZVector v)
	{
		assertEquals(x, v.get(0), EPS);
		assertEquals(y, v.get(1), EPS);
		assertEquals(z, v.get(2), EPS);
	}

	@Test
	public void vectorOperations()
	{
		ZVector v = new ZVector();
		v.cross(ZVector.constX, ZVector.constY);
		assertVec(0, 0, 1, v);
		v.faceNormal(p0, p1, p2);
		assertVec(0, 0, 1, v);
		// 2·(1, 2, 3) − 1·(0, 0, 1) = (2, 4, 5); subtracting (2, 1, 1) then leaves (0, 3, 4),
		// whose length is 5.
		v.mulAddMul(new ZVector(1, 2, 3), 2, ZVector.constZ, -1);
		assertVec(2, 4, 5, v);
		v.sub(v, new ZVector(2, 1, 1));
		assertEquals(5, v.norme(), EPS);
		// At 0.5 the eased blend meets the midpoint, at 0.25 it stays below the linear 0.25, and a
		// factor of 7 still ends on the end point.
		v.interpolateSoft(ZVector.constZero, ZVector.constX, 0.5f);
		assertVec(0.5f, 0, 0, v);
		v.interpolateSoft(ZVector.constZero, ZVector.constX, 0.25f);
		assertTrue(v.get(0) < 0.25f);
		v.interpolateSoft(ZVector.constZero, ZVector.constX, 7);
		assertVec(1, 0, 0, v);
	}

	@Test
	public void faceClosestPoint()
	{
		ZVector p = new ZVector();
		// Four regions: above the inside (drop z), outside edge p0-p1 (nearest point on that
		// edge), past the hypotenuse ((2, 2) lands on (1, 1)), and behind the corner p0 (the
		// vertex itself).
		p.faceClosestPoint(p0, p1, p2, new ZVector(0.5f, 0.5f, 3));
		assertVec(0.5f, 0.5f, 0, p);
		p.faceClosestPoint(p0, p1, p2, new ZVector(1, -1, 1));
		assertVec(1, 0, 0, p);
		p.faceClosestPoint(p0, p1, p2, new ZVector(2, 2, 0));
		assertVec(1, 1, 0, p);
		p.faceClosestPoint(p0, p1, p2, new ZVector(-1, -1, 0));
		assertVec(0, 0, 0, p);
	}

	@Test
	public void faceProjectedPoint()
	{
		ZVector p = new ZVector();
		ZVector down = new ZVector(0, 0, -1);
		// Casting straight down from 4 above the inside returns the distance 4. Starting outside
		// the triangle, or below it, returns a negative value, and after those two misses p still
		// reads (0.5, 0.5, 0).
		assertEquals(4, p.faceProjectedPoint(p0, p1, p2, new ZVector(0.5f, 0.5f, 4), down), EPS);
		assertVec(0.5f, 0.5f, 0, p);
		assertTrue(p.faceProjectedPoint(p0, p1, p2, new ZVector(1.5f, 1.5f, 4), down) < 0);
		assertTrue(p.faceProjectedPoint(p0, p1, p2, new ZVector(0.5f, 0.5f, -4), down) < 0);
		assertVec(0.5f, 0.5f, 0, p);
	}

	@Test
	public void matrixIsColumnMajor()
	{
		ZMatrix m = new ZMatrix();
		// Column-major: index 4 is column 1, row 0, and 14 is the z translation. From the
		// identity, x' = 1 + 3·10 = 31, y' = 2·1 + 10 = 12 and z' = 100 + 5 = 105.
		m.set(4, 3);
		m.set(1, 2);
		m.set(14, 5);
		ZVector out = new ZVector();
		m.transform(new ZVector(1, 10, 100), out);
		assertVec(31, 12, 105, out);
		m.setIdentity();
		m.transform(new ZVector(1, 10, 100), out);
		assertVec(1, 10, 100, out);
	}

	@Test
	public void quaternionRotatesAroundAxis()
	{
		ZQuaternion q = new ZQuaternion();
		// Two quarter-turns of π/4 about z add up to 90°, so the column-major matrix holds cos = 0
		// at [0], sin = 1 at [1] and −sin = −1 at [4].
		q.set(new ZVector(0, 0, (float) Math.PI / 4));
		q.rotate(new ZQuaternion(ZVector.constZ, (float) Math.PI / 4));
		float[] m = new float[16];
		q.getMatrix(m);
		assertEquals(0, m[0], EPS);
		assertEquals(1, m[1], EPS);
		assertEquals(-1, m[4], EPS);
	}
}
