package com.velrovio.Lib3D;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the activity's scene with OpenGL ES 1.x on the GL thread: each frame runs
 * ZActivity.update with the elapsed milliseconds (SystemClock.uptimeMillis), then draws the sky,
 * the 3D instances (opaque, then blended) under the camera and light, the 2D overlay in viewport
 * units and the fade.
 */
public class ZRenderer implements GLSurfaceView.Renderer
{
	static final float fovY = 45.0f;
	static final float zNear = 0.1f;
	static final float zFar = 200.0f;

	static int sScreenWidth;
	static int sScreenHeight;
	private static final ZVector sCamPos = new ZVector();
	private static final ZVector sCamLookAt = new ZVector(1, 0, 0);
	private static final ZVector sCamUp = new ZVector(0, 0, 1);
	private static float sFadeOut;
	private static volatile boolean sReloadTextures;
	private static final float[] sView = new float[16];
	private static final float[] sBillboard = new float[16];
	private static final float[] sMatrix = new float[16];
	static float sCurrentAlpha = 1;

	private long mLastTime = -1;
	private long mFPSTime;
	private int mFPSFrames;
	private float mFPS;
	private volatile boolean mSuspended;
	private FloatBuffer mFadeQuad;

	/** Starts with the display's size, so loadMaterials can pick sizes before onSurfaceChanged. */
	public ZRenderer()
	{
		DisplayMetrics metrics = ZActivity.instance.getResources().getDisplayMetrics();
		sScreenWidth = metrics.widthPixels;
		sScreenHeight = metrics.heightPixels;
	}

	public static int getScreenWidth()
	{
		return sScreenWidth;
	}

	public static int getScreenHeight()
	{
		return sScreenHeight;
	}

	public static float getScreenRatioF()
	{
		return (float) sScreenWidth / sScreenHeight;
	}

	/** The 2D overlay spans x from -ratio to ratio... */
	public static float getViewportWidthF()
	{
		return 2.0f * getScreenRatioF();
	}

	/** ...and y from -1 to 1. */
	public static float getViewportHeightF()
	{
		return 2.0f;
	}

	public static void setCamera(ZVector pos, ZVector lookAt, ZVector up)
	{
		sCamPos.copy(pos);
		sCamLookAt.copy(lookAt);
		sCamUp.copy(up);
	}

	/** 0: no fade, 1: black. */
	public static void setFadeOut(float fade)
	{
		sFadeOut = fade;
	}

	/** The GL thread loads the activity's materials again before its next frame. */
	public static void reloadTextures()
	{
		sReloadTextures = true;
	}

	public float getFPS()
	{
		return mFPS;
	}

	/** While suspended, frames neither update nor draw (the scene is being rebuilt). */
	public void suspendRendering(boolean suspend)
	{
		mSuspended = suspend;
	}

	/** tan of half the vertical field of view: the half height of the view at distance 1. */
	public float getClippingPlaneHeightCoef()
	{
		return (float) Math.tan(Math.toRadians(fovY * 0.5f));
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		ZActivity.instance.mScene.forgetTextures();
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		gl.glEnable(GL10.GL_LIGHT0);
		sReloadTextures = false;
		ZActivity.instance.loadMaterials(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		sScreenWidth = width;
		sScreenHeight = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		long now = SystemClock.uptimeMillis();
		int elapsed = mLastTime < 0 ? 0 : (int) (now - mLastTime);
		mLastTime = now;
		mFPSFrames++;
		if (now - mFPSTime >= 1000)
		{
			mFPS = mFPSFrames * 1000.0f / (now - mFPSTime);
			mFPSFrames = 0;
			mFPSTime = now;
		}
		if (sReloadTextures)
		{
			sReloadTextures = false;
			ZActivity.instance.loadMaterials(gl);
		}
		ZScene scene = ZActivity.instance.mScene;
		synchronized (scene)
		{
			if (mSuspended)
				return;
			ZActivity.instance.update(elapsed);
			draw(gl, scene);
		}
	}

	static float[] getBillboardMatrix()
	{
		return sBillboard;
	}

	static void bindMaterial(GL10 gl, ZMaterial material)
	{
		if (material != null && material.mTextureId != 0)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, material.mTextureId);
		}
		else
			gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	private void draw(GL10 gl, ZScene scene)
	{
		float ratio = getScreenRatioF();
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float h = zNear * getClippingPlaneHeightCoef();
		gl.glFrustumf(-h * ratio, h * ratio, -h, h, zNear, zFar);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// camera basis: s = right, u = up, f = front; the view rotation has rows s, u, -f
		ZVector f = new ZVector(), s = new ZVector(), u = new ZVector();
		f.sub(sCamLookAt, sCamPos);
		f.normalize();
		s.cross(f, sCamUp);
		s.normalize();
		u.cross(s, f);
		for (int i = 0; i < 3; i++)
		{
			sView[i * 4] = sBillboard[i] = s.get(i);
			sView[i * 4 + 1] = sBillboard[4 + i] = u.get(i);
			sView[i * 4 + 2] = sBillboard[8 + i] = -f.get(i);
			sView[i * 4 + 3] = sBillboard[12 + i] = 0;
			sView[12 + i] = sBillboard[i * 4 + 3] = 0;
		}
		sView[15] = sBillboard[15] = 1;

		// sky: camera rotation only, behind everything
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		gl.glDisable(GL10.GL_BLEND);
		gl.glLoadMatrixf(sView, 0);
		drawInstances(gl, scene.mSky, 0);

		// 3D, lit, opaque then blended
		gl.glLoadMatrixf(sView, 0);
		gl.glTranslatef(-sCamPos.get(0), -sCamPos.get(1), -sCamPos.get(2));
		float a = scene.mAmbient, d = scene.mDiffuse, sp = scene.mSpecular;
		ZVector l = scene.mLightDirection;
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, new float[] { a, a, a, 1 }, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, new float[] { d, d, d, 1 }, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, new float[] { sp, sp, sp, 1 }, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] { l.get(0), l.get(1), l.get(2), 0 }, 0);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(true);
		drawInstances(gl, scene.m3D, 1);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDepthMask(false);
		drawInstances(gl, scene.m3D, 2);
		gl.glDisable(GL10.GL_LIGHTING);

		// 2D overlay in viewport units, in the order added
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-ratio, ratio, -1, 1, -10, 10);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glDisable(GL10.GL_DEPTH_TEST);
		drawInstances(gl, scene.m2D, 0);

		if (sFadeOut > 0)
		{
			if (mFadeQuad == null)
				mFadeQuad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mFadeQuad.put(new float[] { -ratio, -1, ratio, -1, -ratio, 1, ratio, 1 }).position(0);
			bindMaterial(gl, null);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glColor4f(0, 0, 0, Math.min(1, sFadeOut));
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mFadeQuad);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		gl.glDepthMask(true);
	}

	/** pass 0: all, 1: opaque ones only, 2: blended ones only. */
	private static void drawInstances(GL10 gl, ArrayList<ZInstance> list, int pass)
	{
		for (int i = 0; i < list.size(); i++)
		{
			ZInstance instance = list.get(i);
			if (!instance.mVisible || instance.mAlpha <= 0)
				continue;
			if ((pass == 1 && instance.isBlended()) || (pass == 2 && !instance.isBlended()))
				continue;
			gl.glPushMatrix();
			ZVector t = instance.mTranslation, s = instance.mScale;
			gl.glTranslatef(t.get(0), t.get(1), t.get(2));
			instance.mRotation.getMatrix(sMatrix);
			gl.glMultMatrixf(sMatrix, 0);
			gl.glScalef(s.get(0), s.get(1), s.get(2));
			sCurrentAlpha = instance.mAlpha;
			for (int j = 0; j < instance.mObjects.size(); j++)
			{
				gl.glColor4f(1, 1, 1, sCurrentAlpha);
				instance.mObjects.get(j).draw(gl);
			}
			gl.glPopMatrix();
		}
	}
}
