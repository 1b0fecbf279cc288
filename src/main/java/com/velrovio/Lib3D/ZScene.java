package com.velrovio.Lib3D;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * What is shown: 3D instances, the sky, the 2D overlay (viewport units: y from -1 to 1, x from
 * -ratio to ratio), the current menu, the light and the named materials. The GL thread draws and
 * updates it while the UI thread changes it, so its methods are synchronized on it.
 */
public class ZScene
{
	final ArrayList<ZInstance> m3D = new ArrayList<ZInstance>();
	final ArrayList<ZInstance> m2D = new ArrayList<ZInstance>();
	final ArrayList<ZInstance> mSky = new ArrayList<ZInstance>();
	private final HashMap<String, ZMaterial> mMaterials = new HashMap<String, ZMaterial>();
	private ZMenu mMenu;

	float mAmbient = 1, mDiffuse, mSpecular;
	final ZVector mLightDirection = new ZVector(0, 0, 1);

	public synchronized void add(ZInstance instance)
	{
		m3D.add(instance);
	}

	public synchronized void add2D(ZInstance instance)
	{
		m2D.add(instance);
	}

	public synchronized void addSky(ZInstance instance)
	{
		mSky.add(instance);
	}

	/** Removes the instance from wherever it is; null and unknown instances are ignored. */
	public synchronized void remove(ZInstance instance)
	{
		m3D.remove(instance);
		m2D.remove(instance);
		mSky.remove(instance);
	}

	/** The new menu replaces (and destroys) the current one and starts entering. */
	public synchronized void setMenu(ZMenu menu)
	{
		if (mMenu != null && mMenu != menu)
			mMenu.destroy();
		mMenu = menu;
		if (menu != null)
			menu.setState(ZMenu.State.ENTER);
	}

	public synchronized ZMenu getMenu()
	{
		return mMenu;
	}

	/** The loaded material of that name, or null. */
	public synchronized ZMaterial getMaterial(String name)
	{
		return mMaterials.get(name);
	}

	/**
	 * Decodes the drawable and uploads it as the texture of material `name`; clamp picks
	 * clamp-to-edge over repeat. Loading a name again refreshes the same ZMaterial.
	 */
	public synchronized ZMaterial loadMaterialFromResource(GL10 gl, String name, int drawableId, boolean clamp)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(ZActivity.instance.getResources(), drawableId, options);
		ZMaterial material = mMaterials.get(name);
		if (material == null)
		{
			material = new ZMaterial(name);
			mMaterials.put(name, material);
		}
		int[] ids = { material.mTextureId };
		if (ids[0] != 0)
			gl.glDeleteTextures(1, ids, 0);
		gl.glGenTextures(1, ids, 0);
		material.mTextureId = ids[0];
		material.mClamp = clamp;
		material.mWidth = bitmap.getWidth();
		material.mHeight = bitmap.getHeight();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		int wrap = clamp ? GL10.GL_CLAMP_TO_EDGE : GL10.GL_REPEAT;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return material;
	}

	/** A new GL context has none of the old texture names. */
	synchronized void forgetTextures()
	{
		for (ZMaterial material : mMaterials.values())
			material.mTextureId = 0;
	}

	/** Ambient, diffuse and specular intensities of the white light, and the direction it comes from. */
	public synchronized void setLight(float ambient, float diffuse, float specular, ZVector direction)
	{
		mAmbient = ambient;
		mDiffuse = diffuse;
		mSpecular = specular;
		mLightDirection.copy(direction);
	}

	/** Per frame: runs the menu (dropping it once DONE) and updates every shown object. */
	synchronized void update(int elapsedMs)
	{
		ZMenu menu = mMenu;
		if (menu != null)
		{
			menu.update(elapsedMs);
			if (mMenu == menu && menu.mState == ZMenu.State.DONE)
			{
				menu.destroy();
				mMenu = null;
			}
		}
		updateObjects(mSky, elapsedMs);
		updateObjects(m3D, elapsedMs);
		updateObjects(m2D, elapsedMs);
	}

	private static void updateObjects(ArrayList<ZInstance> list, int elapsedMs)
	{
		for (int i = 0; i < list.size(); i++)
		{
			ZInstance instance = list.get(i);
			if (instance.mVisible)
				for (int j = 0; j < instance.mObjects.size(); j++)
					instance.mObjects.get(j).update(elapsedMs);
		}
	}
}
