package com.velrovio.stubs;

import android.util.DisplayMetrics;

import com.velrovio.Lib3D.ZActivity;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Does the GL thread's part for a ZActivity under Robolectric (where a GLSurfaceView never calls
 * its renderer): onSurfaceCreated and onSurfaceChanged with the display size on a NullGL, then
 * frames that advance the clock, run the main looper and draw.
 */
public class GLDriver
{
	public final GL10 gl = NullGL.create();
	private final ZActivity mActivity;

	public GLDriver(ZActivity activity)
	{
		mActivity = activity;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		activity.mRenderer.onSurfaceCreated(gl, null);
		activity.mRenderer.onSurfaceChanged(gl, metrics.widthPixels, metrics.heightPixels);
	}

	/** count frames of msPerFrame each: clock forward, posted work run, then onDrawFrame. */
	public void frames(int count, int msPerFrame)
	{
		for (int i = 0; i < count; i++)
		{
			ShadowLooper.idleMainLooper(msPerFrame, TimeUnit.MILLISECONDS);
			mActivity.mRenderer.onDrawFrame(gl);
		}
	}
}
