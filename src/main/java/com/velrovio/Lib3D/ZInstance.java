package com.velrovio.Lib3D;

import java.util.ArrayList;

/**
 * A placement of one or more objects in the scene: translation, rotation, scale, alpha and
 * visibility.
 */
public class ZInstance
{
	final ArrayList<ZObject> mObjects = new ArrayList<ZObject>();
	final ZVector mTranslation = new ZVector();
	final ZQuaternion mRotation = new ZQuaternion();
	final ZVector mScale = new ZVector(1, 1, 1);
	float mAlpha = 1;
	boolean mAlphaBlend;
	boolean mVisible = true;

	public ZInstance()
	{
	}

	public ZInstance(ZObject obj)
	{
		set(obj);
	}

	/** Shows only obj from now on. */
	public void set(ZObject obj)
	{
		mObjects.clear();
		add(obj);
	}

	public void add(ZObject obj)
	{
		if (obj != null)
			mObjects.add(obj);
	}

	public void setTranslation(ZVector v)
	{
		mTranslation.copy(v);
	}

	public void setRotation(ZQuaternion q)
	{
		mRotation.copy(q);
	}

	public void setScale(ZVector v)
	{
		mScale.copy(v);
	}

	/** Opacity from 0 (not drawn) to 1; below 1 the instance is drawn blended. */
	public void setAlpha(float alpha)
	{
		mAlpha = alpha;
	}

	/** Draws the instance blended (after the opaque ones) even at full opacity. */
	public void setAlpha(boolean alphaBlend)
	{
		mAlphaBlend = alphaBlend;
	}

	public void setVisible(boolean visible)
	{
		mVisible = visible;
	}

	public boolean isVisible()
	{
		return mVisible;
	}

	/** Drawn in the blended pass: transparent, or showing particles. */
	boolean isBlended()
	{
		if (mAlphaBlend || mAlpha < 1)
			return true;
		for (ZObject o : mObjects)
			if (o instanceof ZParticleSystemNewton)
				return true;
		return false;
	}
}
