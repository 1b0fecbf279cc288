/*
 * A ZMesh built as a sphere with the given resolution and radius.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZMesh;

public class BallMesh extends ZMesh
{
	public BallMesh(int resolX, int resolY, float ray)
	{
		super();

		createSphere(resolX, resolY, ray);
	}
}
