package com.velrovio.Lib3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Particles that move by Newton's laws (constant acceleration) from an emitter and are drawn as
 * camera-facing textured squares growing from a start size to an end size while they fade out.
 * A looping system re-emits each particle when it dies; a one-shot system emits all of them on
 * fire() and then stays empty.
 */
public class ZParticleSystemNewton extends ZObject
{
	private static final Random sRandom = new Random();

	private final ZVector mEmitterPos = new ZVector();
	private final ZVector mEmitterSize = new ZVector();
	private final ZVector mSpeed = new ZVector();
	private final ZVector mSpeedSpread = new ZVector();
	private final ZVector mAcceleration = new ZVector();
	private final ZVector mAccelerationSpread = new ZVector();
	private int mLifeTime;
	private int mLifeTimeSpread;
	private float mSizeStart;
	private float mSizeEnd;
	private boolean mOneShot;

	private int mCount;
	/** Per particle: position (3), speed (3), acceleration (3). */
	private float[] mState;
	private int[] mAge;
	private int[] mLife;
	private FloatBuffer mQuad;
	private FloatBuffer mQuadUV;

	/**
	 * emitterSize: box around the emitter where particles start; speed and speedSpread: start
	 * speed (units/s) and its random range; acceleration and accelerationSpread likewise
	 * (units/s^2); lifeTime and lifeTimeSpread in ms; sizes in units; oneShot: emit only on
	 * fire().
	 */
	public void setParameters(ZVector emitterSize, ZVector speed, ZVector speedSpread, ZVector acceleration,
			ZVector accelerationSpread, int lifeTime, int lifeTimeSpread, float sizeStart, float sizeEnd,
			boolean oneShot)
	{
		mEmitterSize.copy(emitterSize);
		mSpeed.copy(speed);
		mSpeedSpread.copy(speedSpread);
		mAcceleration.copy(acceleration);
		mAccelerationSpread.copy(accelerationSpread);
		mLifeTime = lifeTime;
		mLifeTimeSpread = lifeTimeSpread;
		mSizeStart = sizeStart;
		mSizeEnd = sizeEnd;
		mOneShot = oneShot;
	}

	/** Allocates count particles: a looping system starts them at spread ages, a one-shot one dead. */
	public void init(int count)
	{
		mCount = count;
		mState = new float[count * 9];
		mAge = new int[count];
		mLife = new int[count];
		for (int i = 0; i < count; i++)
		{
			emit(i);
			if (mOneShot)
				mAge[i] = mLife[i];
			else
				mAge[i] = sRandom.nextInt(mLife[i]);
		}
	}

	/** Moves the emitter; particles already out move along with it. */
	public void setEmmiterPos(ZVector pos)
	{
		for (int i = 0; i < mCount; i++)
			for (int a = 0; a < 3; a++)
				mState[i * 9 + a] += pos.get(a) - mEmitterPos.get(a);
		mEmitterPos.copy(pos);
	}

	/** Emits every particle of a one-shot system now. */
	public void fire()
	{
		for (int i = 0; i < mCount; i++)
			emit(i);
	}

	private static float spread(ZVector base, ZVector range, int axis)
	{
		return base.get(axis) + (sRandom.nextFloat() - 0.5f) * range.get(axis);
	}

	private void emit(int i)
	{
		for (int a = 0; a < 3; a++)
		{
			mState[i * 9 + a] = spread(mEmitterPos, mEmitterSize, a);
			mState[i * 9 + 3 + a] = spread(mSpeed, mSpeedSpread, a);
			mState[i * 9 + 6 + a] = spread(mAcceleration, mAccelerationSpread, a);
		}
		mAge[i] = 0;
		mLife[i] = Math.max(1, mLifeTime + (int) (sRandom.nextFloat() * mLifeTimeSpread));
	}

	@Override
	public void update(int elapsedMs)
	{
		float dt = elapsedMs * 0.001f;
		for (int i = 0; i < mCount; i++)
		{
			if (mAge[i] >= mLife[i])
			{
				if (mOneShot)
					continue;
				emit(i);
				continue;
			}
			mAge[i] += elapsedMs;
			int s = i * 9;
			for (int a = 0; a < 3; a++)
			{
				// x += v dt + a dt^2 / 2, v += a dt
				mState[s + a] += mState[s + 3 + a] * dt + 0.5f * mState[s + 6 + a] * dt * dt;
				mState[s + 3 + a] += mState[s + 6 + a] * dt;
			}
		}
	}

	@Override
	void draw(GL10 gl)
	{
		if (mQuad == null)
		{
			float[] q = { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0 };
			float[] uv = { 0, 1, 1, 1, 0, 0, 1, 0 };
			mQuad = ByteBuffer.allocateDirect(q.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mQuad.put(q).position(0);
			mQuadUV = ByteBuffer.allocateDirect(uv.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mQuadUV.put(uv).position(0);
		}
		ZRenderer.bindMaterial(gl, mMaterial);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glNormal3f(0, 0, 1);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mQuad);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mQuadUV);
		float[] billboard = ZRenderer.getBillboardMatrix();
		for (int i = 0; i < mCount; i++)
		{
			if (mAge[i] >= mLife[i])
				continue;
			float t = (float) mAge[i] / mLife[i];
			float size = mSizeStart + (mSizeEnd - mSizeStart) * t;
			gl.glPushMatrix();
			gl.glTranslatef(mState[i * 9], mState[i * 9 + 1], mState[i * 9 + 2]);
			gl.glMultMatrixf(billboard, 0);
			gl.glScalef(size, size, size);
			gl.glColor4f(1, 1, 1, ZRenderer.sCurrentAlpha * (1 - t));
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glPopMatrix();
		}
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
}
