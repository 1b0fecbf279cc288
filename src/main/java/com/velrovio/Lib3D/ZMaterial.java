package com.velrovio.Lib3D;

/**
 * A named texture. mWidth and mHeight are the size of the bitmap it was loaded from.
 */
public class ZMaterial
{
	public final String mName;
	public int mWidth;
	public int mHeight;
	/** The GL texture name, 0 while nothing is uploaded. */
	int mTextureId;
	/** Clamp to edge when true, repeat when false. */
	boolean mClamp;

	ZMaterial(String name)
	{
		mName = name;
	}
}
