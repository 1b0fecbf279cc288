package com.velrovio.Lib3D;

/**
 * A 4x4 matrix stored column-major as OpenGL does: index = column * 4 + row.
 */
public class ZMatrix
{
	private final float[] mM = new float[16];

	public ZMatrix()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++)
			mM[i] = (i % 5 == 0) ? 1 : 0;
	}

	public void set(int index, float value)
	{
		mM[index] = value;
	}

	/** out = M * (in, 1) */
	public void transform(ZVector in, ZVector out)
	{
		float x = in.get(0), y = in.get(1), z = in.get(2);
		out.set(mM[0] * x + mM[4] * y + mM[8] * z + mM[12],
				mM[1] * x + mM[5] * y + mM[9] * z + mM[13],
				mM[2] * x + mM[6] * y + mM[10] * z + mM[14]);
	}
}
