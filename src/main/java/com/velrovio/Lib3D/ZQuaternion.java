package com.velrovio.Lib3D;

/**
 * A unit quaternion (w, x, y, z) describing a rotation.
 */
public class ZQuaternion
{
	float mW = 1, mX, mY, mZ;

	public ZQuaternion()
	{
	}

	/** Rotation of `angle` radians around `axis`. */
	public ZQuaternion(ZVector axis, float angle)
	{
		setAxisAngle(axis, angle);
	}

	/** axis = v / |v|, angle = |v| radians; a zero vector gives no rotation. */
	public void set(ZVector rotationVector)
	{
		setAxisAngle(rotationVector, rotationVector.norme());
	}

	private void setAxisAngle(ZVector axis, float angle)
	{
		float n = axis.norme();
		if (n == 0)
		{
			mW = 1;
			mX = mY = mZ = 0;
			return;
		}
		float s = (float) Math.sin(angle * 0.5f) / n;
		mW = (float) Math.cos(angle * 0.5f);
		mX = axis.get(0) * s;
		mY = axis.get(1) * s;
		mZ = axis.get(2) * s;
	}

	/** this = q * this: the rotation q is applied after the current one. */
	public void rotate(ZQuaternion q)
	{
		float w = q.mW * mW - q.mX * mX - q.mY * mY - q.mZ * mZ;
		float x = q.mW * mX + q.mX * mW + q.mY * mZ - q.mZ * mY;
		float y = q.mW * mY - q.mX * mZ + q.mY * mW + q.mZ * mX;
		float z = q.mW * mZ + q.mX * mY - q.mY * mX + q.mZ * mW;
		float n = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		mW = w / n;
		mX = x / n;
		mY = y / n;
		mZ = z / n;
	}

	void copy(ZQuaternion q)
	{
		mW = q.mW;
		mX = q.mX;
		mY = q.mY;
		mZ = q.mZ;
	}

	/** The rotation as a column-major 4x4 matrix, for glMultMatrixf. */
	void getMatrix(float[] m)
	{
		m[0] = 1 - 2 * (mY * mY + mZ * mZ);
		m[1] = 2 * (mX * mY + mW * mZ);
		m[2] = 2 * (mX * mZ - mW * mY);
		m[4] = 2 * (mX * mY - mW * mZ);
		m[5] = 1 - 2 * (mX * mX + mZ * mZ);
		m[6] = 2 * (mY * mZ + mW * mX);
		m[8] = 2 * (mX * mZ + mW * mY);
		m[9] = 2 * (mY * mZ - mW * mX);
		m[10] = 1 - 2 * (mX * mX + mY * mY);
		m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
		m[15] = 1;
	}
}
