package com.velrovio.Lib3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * What an instance shows: a mesh or a particle system, drawn with its material and updated with
 * the elapsed time.
 */
public abstract class ZObject
{
	protected ZMaterial mMaterial;

	/** The scene's material of that name (null while it is not loaded). */
	public void setMaterial(String name, ZActivity activity)
	{
		mMaterial = activity.mScene.getMaterial(name);
	}

	public void setMaterial(ZMaterial material)
	{
		mMaterial = material;
	}

	/** Called once per frame while the object is shown. */
	public void update(int elapsedMs)
	{
	}

	/** Draws the object in the current model-view frame. */
	abstract void draw(GL10 gl);
}
