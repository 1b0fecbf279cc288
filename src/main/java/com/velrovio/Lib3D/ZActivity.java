package com.velrovio.Lib3D;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base activity of a Lib3D game: a GLSurfaceView drawn by a ZRenderer over the scene, a sound
 * pool, and touches turned into viewport units (y from -1 at the bottom to 1 at the top, x from
 * -ratio to ratio) for the current menu or for onTouchStart/Move/End.
 */
public abstract class ZActivity extends Activity
{
	public static ZActivity instance;
	/** Runs posted work on the UI thread. */
	public static Handler handler;

	public ZScene mScene;
	public ZRenderer mRenderer;
	public SoundPool mSoundPool;
	protected GLSurfaceView mGLView;

	private float mTouchStartX, mTouchStartY;
	/** The menu that took the current touch, or null when the game has it. */
	private ZMenu mTouchMenu;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		mScene = new ZScene();
		mRenderer = new ZRenderer();
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(mRenderer);
		setContentView(mGLView);
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		loadSounds();
	}

	/** Loads the materials through mScene; called on the GL thread when the surface is created. */
	protected abstract void loadMaterials(GL10 gl);

	/** Loads the sounds into mSoundPool. */
	public abstract void loadSounds();

	/** Returns the stream id. */
	public int playSnd(int id)
	{
		return mSoundPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public void vibrate(int ms)
	{
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(ms);
	}

	/** One frame of elapsedMs, on the GL thread: runs the scene. */
	public void update(int elapsedMs)
	{
		mScene.update(elapsedMs);
	}

	public void onTouchStart(float x, float y)
	{
	}

	public void onTouchMove(float startX, float startY, float x, float y)
	{
	}

	public void onTouchEnd(float startX, float startY, float endX, float endY)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float h = ZRenderer.getScreenHeight();
		float x = (2.0f * event.getX() - ZRenderer.getScreenWidth()) / h;
		float y = 1.0f - 2.0f * event.getY() / h;
		synchronized (mScene)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mTouchStartX = x;
				mTouchStartY = y;
				ZMenu menu = mScene.getMenu();
				mTouchMenu = (menu != null && menu.onTouchStart(x, y)) ? menu : null;
				if (mTouchMenu == null)
					onTouchStart(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchMenu == null)
					onTouchMove(mTouchStartX, mTouchStartY, x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTouchMenu != null)
					mTouchMenu.onTouchEnd(x, y);
				else
					onTouchEnd(mTouchStartX, mTouchStartY, x, y);
				mTouchMenu = null;
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
	}
}
