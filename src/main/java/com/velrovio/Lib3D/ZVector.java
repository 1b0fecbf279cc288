package com.velrovio.Lib3D;

/**
 * A 3D vector of floats. Methods write their result into this vector, so the arguments may be
 * this vector too.
 */
public class ZVector
{
	public static final ZVector constZero = new ZVector(0, 0, 0);
	public static final ZVector constX = new ZVector(1, 0, 0);
	public static final ZVector constY = new ZVector(0, 1, 0);
	public static final ZVector constZ = new ZVector(0, 0, 1);

	private final float[] mV = new float[3];

	public ZVector()
	{
	}

	public ZVector(float x, float y, float z)
	{
		set(x, y, z);
	}

	public float get(int i)
	{
		return mV[i];
	}

	public void set(int i, float v)
	{
		mV[i] = v;
	}

	public void set(float x, float y, float z)
	{
		mV[0] = x;
		mV[1] = y;
		mV[2] = z;
	}

	public void copy(ZVector v)
	{
		set(v.mV[0], v.mV[1], v.mV[2]);
	}

	public void add(ZVector v)
	{
		set(mV[0] + v.mV[0], mV[1] + v.mV[1], mV[2] + v.mV[2]);
	}

	public void add(int i, float v)
	{
		mV[i] += v;
	}

	public void sub(ZVector v)
	{
		set(mV[0] - v.mV[0], mV[1] - v.mV[1], mV[2] - v.mV[2]);
	}

	/** this = a - b */
	public void sub(ZVector a, ZVector b)
	{
		set(a.mV[0] - b.mV[0], a.mV[1] - b.mV[1], a.mV[2] - b.mV[2]);
	}

	public void mul(float s)
	{
		set(mV[0] * s, mV[1] * s, mV[2] * s);
	}

	/** this = v * s */
	public void mul(ZVector v, float s)
	{
		set(v.mV[0] * s, v.mV[1] * s, v.mV[2] * s);
	}

	/** this += v * s */
	public void addMul(ZVector v, float s)
	{
		set(mV[0] + v.mV[0] * s, mV[1] + v.mV[1] * s, mV[2] + v.mV[2] * s);
	}

	/** this = a * sa + b * sb */
	public void mulAddMul(ZVector a, float sa, ZVector b, float sb)
	{
		set(a.mV[0] * sa + b.mV[0] * sb, a.mV[1] * sa + b.mV[1] * sb, a.mV[2] * sa + b.mV[2] * sb);
	}

	/** this = a x b */
	public void cross(ZVector a, ZVector b)
	{
		set(a.mV[1] * b.mV[2] - a.mV[2] * b.mV[1],
			a.mV[2] * b.mV[0] - a.mV[0] * b.mV[2],
			a.mV[0] * b.mV[1] - a.mV[1] * b.mV[0]);
	}

	public float dot(ZVector v)
	{
		return mV[0] * v.mV[0] + mV[1] * v.mV[1] + mV[2] * v.mV[2];
	}

	public float norme()
	{
		return (float) Math.sqrt(dot(this));
	}

	/** A zero vector stays zero. */
	public void normalize()
	{
		float n = norme();
		if (n > 0)
			mul(1.0f / n);
	}

	/** Eased blend: a at t <= 0, b at t >= 1, smoothstep in between. */
	public void interpolateSoft(ZVector a, ZVector b, float t)
	{
		if (t < 0)
			t = 0;
		if (t > 1)
			t = 1;
		float s = t * t * (3 - 2 * t);
		mulAddMul(a, 1 - s, b, s);
	}

	/** this = the unit normal of triangle p0 p1 p2, counter-clockwise faces point to it. */
	public void faceNormal(ZVector p0, ZVector p1, ZVector p2)
	{
		ZVector e1 = new ZVector();
		ZVector e2 = new ZVector();
		e1.sub(p1, p0);
		e2.sub(p2, p0);
		cross(e1, e2);
		normalize();
	}

	/** this = the point of triangle p0 p1 p2 nearest to c. */
	public void faceClosestPoint(ZVector p0, ZVector p1, ZVector p2, ZVector c)
	{
		ZVector ab = new ZVector();
		ZVector ac = new ZVector();
		ZVector ap = new ZVector();
		ab.sub(p1, p0);
		ac.sub(p2, p0);
		ap.sub(c, p0);
		float d1 = ab.dot(ap), d2 = ac.dot(ap);
		if (d1 <= 0 && d2 <= 0)
		{
			copy(p0);
			return;
		}
		ZVector bp = new ZVector();
		bp.sub(c, p1);
		float d3 = ab.dot(bp), d4 = ac.dot(bp);
		if (d3 >= 0 && d4 <= d3)
		{
			copy(p1);
			return;
		}
		float vc = d1 * d4 - d3 * d2;
		if (vc <= 0 && d1 >= 0 && d3 <= 0)
		{
			mulAddMul(p0, 1, ab, d1 / (d1 - d3));
			return;
		}
		ZVector cp = new ZVector();
		cp.sub(c, p2);
		float d5 = ab.dot(cp), d6 = ac.dot(cp);
		if (d6 >= 0 && d5 <= d6)
		{
			copy(p2);
			return;
		}
		float vb = d5 * d2 - d1 * d6;
		if (vb <= 0 && d2 >= 0 && d6 <= 0)
		{
			mulAddMul(p0, 1, ac, d2 / (d2 - d6));
			return;
		}
		float va = d3 * d6 - d5 * d4;
		if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0)
		{
			ZVector bc = new ZVector();
			bc.sub(p2, p1);
			mulAddMul(p1, 1, bc, (d4 - d3) / ((d4 - d3) + (d5 - d6)));
			return;
		}
		float denom = 1.0f / (va + vb + vc);
		float v = vb * denom, w = vc * denom;
		copy(p0);
		addMul(ab, v);
		addMul(ac, w);
	}

	/**
	 * Ray from `from` along `dir` against triangle p0 p1 p2 (either side). Returns the distance
	 * along dir (in units of |dir|) and sets this to the hit point; returns -1 and leaves this
	 * unchanged when the ray misses or the triangle lies behind.
	 */
	public float faceProjectedPoint(ZVector p0, ZVector p1, ZVector p2, ZVector from, ZVector dir)
	{
		ZVector e1 = new ZVector();
		ZVector e2 = new ZVector();
		ZVector p = new ZVector();
		ZVector s = new ZVector();
		ZVector q = new ZVector();
		e1.sub(p1, p0);
		e2.sub(p2, p0);
		p.cross(dir, e2);
		float det = e1.dot(p);
		if (Math.abs(det) < 1e-9f)
			return -1;
		float inv = 1.0f / det;
		s.sub(from, p0);
		float u = s.dot(p) * inv;
		if (u < 0 || u > 1)
			return -1;
		q.cross(s, e1);
		float v = dir.dot(q) * inv;
		if (v < 0 || u + v > 1)
			return -1;
		float t = e2.dot(q) * inv;
		if (t < 0)
			return -1;
		mulAddMul(from, 1, dir, t);
		return t;
	}
}
