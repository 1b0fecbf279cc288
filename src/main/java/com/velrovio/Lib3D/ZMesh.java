package com.velrovio.Lib3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * An indexed triangle mesh: positions, optional normals, texture coordinates and faces.
 */
public class ZMesh extends ZObject
{
	float[] mPos = new float[0];
	float[] mNormals = new float[0];
	float[] mUV = new float[0];
	short[] mFaces = new short[0];
	int mNbVerts;
	int mNbFaces;
	boolean mWithNormals;

	private FloatBuffer mPosBuffer, mNormalBuffer, mUVBuffer;
	private ShortBuffer mFaceBuffer;
	private boolean mDirty = true;

	/** Empties the mesh and reserves room for that many vertices and faces. */
	public void allocMesh(int maxVerts, int maxFaces, boolean withNormals)
	{
		mNbVerts = mNbFaces = 0;
		mWithNormals = withNormals;
		mPos = new float[maxVerts * 3];
		mNormals = new float[withNormals ? maxVerts * 3 : 0];
		mUV = new float[maxVerts * 2];
		mFaces = new short[maxFaces * 3];
		mDirty = true;
	}

	public int getNbVerts()
	{
		return mNbVerts;
	}

	/** normal may be null (then (0, 0, 1) is kept when the mesh has normals). */
	public void addVertex(ZVector pos, ZVector normal, float u, float v)
	{
		if (mNbVerts * 3 >= mPos.length)
		{
			int n = Math.max(4, mNbVerts * 2);
			mPos = Arrays.copyOf(mPos, n * 3);
			mUV = Arrays.copyOf(mUV, n * 2);
			if (mWithNormals)
				mNormals = Arrays.copyOf(mNormals, n * 3);
		}
		for (int i = 0; i < 3; i++)
		{
			mPos[mNbVerts * 3 + i] = pos.get(i);
			if (mWithNormals)
				mNormals[mNbVerts * 3 + i] = normal != null ? normal.get(i) : (i == 2 ? 1 : 0);
		}
		mUV[mNbVerts * 2] = u;
		mUV[mNbVerts * 2 + 1] = v;
		mNbVerts++;
		mDirty = true;
	}

	public void addFace(int a, int b, int c)
	{
		if (mNbFaces * 3 >= mFaces.length)
			mFaces = Arrays.copyOf(mFaces, Math.max(6, mNbFaces * 6));
		mFaces[mNbFaces * 3] = (short) a;
		mFaces[mNbFaces * 3 + 1] = (short) b;
		mFaces[mNbFaces * 3 + 2] = (short) c;
		mNbFaces++;
		mDirty = true;
	}

	/** One face with its own three vertices. */
	public void addFace(ZVector p0, ZVector p1, ZVector p2, ZVector n0, ZVector n1, ZVector n2,
			float u0, float v0, float u1, float v1, float u2, float v2)
	{
		int i = mNbVerts;
		addVertex(p0, n0, u0, v0);
		addVertex(p1, n1, u1, v1);
		addVertex(p2, n2, u2, v2);
		addFace(i, i + 1, i + 2);
	}

	/** Replaces the content by the rectangle (x1,y1)-(x2,y2) in the z = 0 plane, (u1,v1) at (x1,y1). */
	public void createRectangle(float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2)
	{
		allocMesh(4, 2, true);
		addVertex(new ZVector(x1, y1, 0), ZVector.constZ, u1, v1);
		addVertex(new ZVector(x2, y1, 0), ZVector.constZ, u2, v1);
		addVertex(new ZVector(x2, y2, 0), ZVector.constZ, u2, v2);
		addVertex(new ZVector(x1, y2, 0), ZVector.constZ, u1, v2);
		addFace(0, 1, 2);
		addFace(0, 2, 3);
	}

	/** Replaces the content by a box around the origin, each face showing the whole texture. */
	public void createBox(ZVector halfSize)
	{
		allocMesh(24, 12, true);
		ZVector n = new ZVector(), p = new ZVector();
		float[] us = { 0, 1, 1, 0 }, vs = { 1, 1, 0, 0 };
		for (int face = 0; face < 6; face++)
		{
			// face normal along axis a, sign sg; b and c span the face so that b x c = normal
			int a = face / 2, b = (a + 1) % 3, c = (a + 2) % 3;
			float sg = face % 2 == 0 ? 1 : -1;
			n.set(0, 0, 0);
			n.set(a, sg);
			int first = mNbVerts;
			for (int k = 0; k < 4; k++)
			{
				float db = (k == 1 || k == 2) ? 1 : -1, dc = k >= 2 ? 1 : -1;
				p.set(a, sg * halfSize.get(a));
				p.set(b, sg * db * halfSize.get(b));
				p.set(c, dc * halfSize.get(c));
				addVertex(p, n, us[k], vs[k]);
			}
			addFace(first, first + 1, first + 2);
			addFace(first, first + 2, first + 3);
		}
	}

	/** Replaces the content by a sphere of radius ray around the origin, faces outwards. */
	public void createSphere(int resolX, int resolY, float ray)
	{
		buildSphere(resolX, resolY, ray, true);
	}

	/** Replaces the content by a large sphere seen from inside, v = 0 at the top. */
	public void createSkySphere(int resolX, int resolY)
	{
		buildSphere(resolX, resolY, 50, false);
	}

	private void buildSphere(int resolX, int resolY, float ray, boolean outside)
	{
		allocMesh((resolX + 1) * (resolY + 1), resolX * resolY * 2, outside);
		ZVector n = new ZVector();
		ZVector p = new ZVector();
		for (int j = 0; j <= resolY; j++)
		{
			double theta = Math.PI * j / resolY;
			for (int i = 0; i <= resolX; i++)
			{
				double phi = 2 * Math.PI * i / resolX;
				n.set((float) (Math.sin(theta) * Math.cos(phi)), (float) (Math.sin(theta) * Math.sin(phi)),
						(float) Math.cos(theta));
				p.mul(n, ray);
				addVertex(p, n, (float) i / resolX, (float) j / resolY);
			}
		}
		for (int j = 0; j < resolY; j++)
		{
			for (int i = 0; i < resolX; i++)
			{
				int a = j * (resolX + 1) + i, b = a + 1, c = a + resolX + 1, d = c + 1;
				if (outside)
				{
					addFace(a, c, d);
					addFace(a, d, b);
				}
				else
				{
					addFace(a, d, c);
					addFace(a, b, d);
				}
			}
		}
	}

	private static FloatBuffer floatBuffer(float[] a, int n)
	{
		FloatBuffer b = ByteBuffer.allocateDirect(Math.max(1, n) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(a, 0, n).position(0);
		return b;
	}

	@Override
	void draw(GL10 gl)
	{
		if (mNbFaces == 0)
			return;
		if (mDirty)
		{
			mPosBuffer = floatBuffer(mPos, mNbVerts * 3);
			mUVBuffer = floatBuffer(mUV, mNbVerts * 2);
			mNormalBuffer = mWithNormals ? floatBuffer(mNormals, mNbVerts * 3) : null;
			mFaceBuffer = ByteBuffer.allocateDirect(mNbFaces * 6).order(ByteOrder.nativeOrder()).asShortBuffer();
			mFaceBuffer.put(mFaces, 0, mNbFaces * 3).position(0);
			mDirty = false;
		}
		ZRenderer.bindMaterial(gl, mMaterial);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mPosBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mUVBuffer);
		if (mNormalBuffer != null)
		{
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormalBuffer);
		}
		else
		{
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormal3f(0, 0, 1);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, mNbFaces * 3, GL10.GL_UNSIGNED_SHORT, mFaceBuffer);
	}
}
