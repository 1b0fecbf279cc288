/*
 * Models one fixed terrain cell: a unit square at grid (mX, mY) with four corner heights, split
 * into two floor triangles along a diagonal chosen by div12. getHeight interpolates over those
 * triangles, init3D writes the floor and any side walls into shared meshes, and
 * getProjectionDistance casts a ray against the same two triangles. init3D also leaves the two
 * plain floor triangles in mV[0..5], which interact reads, so init3D must run before any collision
 * test. load and getXmlAttributes round-trip the heights, split, orientation and material variant,
 * and buildShadowMesh lays a clipped patch over the cell that follows its surface.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class StaticCell implements Cell {
	/**
	 * 8 is two triangles for each of the four sides; it is an upper bound, since a side gets a
	 * wall only when the far side is lower. 24 is 8 × 3.
	 */
	public final static int wallNbFaces = 8;
	public final static int wallNbVerts = 24;
	/**
	 * Low-poly floor: two triangles, each with its own three vertices so each can carry its own
	 * flat normal.
	 */
	public final static int floorNbFacesLoPoly = 2;
	public final static int floorNbVertsLoPoly = 6;
	/**
	 * High-poly floor: 4 outer corners plus 6 inset vertices for the two raised top triangles,
	 * joined by 8 rim triangles for 10 faces in all.
	 */
	public final static int floorNbFacesHiPoly = 10;
	public final static int floorNbVertsHiPoly = 10;
	/**
	 * Distance by which inner vertices are inset in x and y and raised in z, and the fraction of
	 * the tile by which their UVs are inset.
	 */
	final static float hiPolyBorder = 0.05f;

	/**
	 * Grid position; the cell covers x in [mX, mX+1] and y in [mY, mY+1].
	 */
	public int mX, mY;
	/**
	 * Tile index in the 4×4 material grid: column = index % 4, row = index / 4, so the default 8
	 * is column 0, row 2. load adds the variant to it.
	 */
	public int materialIndex = 8; // coordinates in texture matrix from lower
									// left to upper right :
	public int materialOrientation = 0;

	// true: cell split along the (1,0)-(0,1) diagonal, false: along the (0,0)-(1,1) diagonal
	public boolean div12 = true;

	// 2 3
	// 0 1
	protected float[] mHeights = new float[4];
	/**
	 * A 4×4 material grid makes each tile 0.25 wide and 0.25 high in texture space.
	 */
	static final public int materialGridSizeX = 4;
	static final public int materialGridSizeY = 4;
	static final public float materialUMargin = 1.0f / 256.0f; // avoid
																// bleeding
																// between
																// quads in
																// texture
	static final public float materialVMargin = 1.0f / 256.0f; // avoid
																// bleeding
																// between
																// quads in
																// texture

	protected ZVector[] mN;
	/**
	 * Floor vertices, null until init3D. After init3D, mV[0..2] and mV[3..5] hold the two floor
	 * triangles in both quality modes. mN holds the matching normals.
	 */
	protected ZVector[] mV;
	/**
	 * Scratch vectors shared by all cells; interact writes them before it reads them.
	 */
	private static ZVector P = new ZVector();
	private static ZVector N = new ZVector();

	/**
	 * All corners start at 0, which gives a flat cell at ground level.
	 */
	public StaticCell() {
		setHeight(0.0f);
	}

	@Override
	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
	}

	@Override
	public boolean isUpdatable() {
		return false;
	}

	/**
	 * Sets all four corners to one value, making the cell flat.
	 */
	public void setHeight(float h) {
		for (int i = 0; i < 4; i++)
			mHeights[i] = h;
	}

	@Override
	public void setHeight(int i, float h) {
		mHeights[i] = h;
	}

	@Override
	public float getHeight(int i) {
		return mHeights[i];
	}

	/**
	 * Together with getHeightMin, lets getXmlAttributes tell whether the cell is flat.
	 */
	public float getHeightMax() {
		float h = mHeights[0];
		for (int i = 1; i < 4; i++)
			if (h < mHeights[i]) {
				h = mHeights[i];
			}

		return h;
	}

	public float getHeightMin() {
		float h = mHeights[0];

		for (int i = 1; i < 4; i++)
			if (h > mHeights[i]) {
				h = mHeights[i];
			}

		return h;
	}

	/**
	 * Interpolates in two steps inside the triangle that holds (x, y). Example with div12, mX = mY
	 * = 0, heights 0, 1, 2, 3 and (0.5, 0.25): fx + fy ≤ 1, so h = 0 + 1 × 0.5 = 0.5, then 0.5 +
	 * (2 − 0.5) × 0.25 = 0.875. The formulas give each corner's own height back at that corner.
	 */
	public float getHeight(float x, float y) {
		float h;
		float fx, fy;

		// Points outside the square get 0; points on its edges count as inside.
		if ((x < mX) || (x > mX + 1) || (y < mY) || (y > mY + 1))
			return 0.0f;

		fx = x - mX;
		fy = y - mY;

		// With div12 the diagonal runs from corner 1 to corner 2, so fx + fy > 1 means the point
		// is in the triangle that holds corner 3.
		if (div12) {
			if ((x + y) > (mX + mY + 1))
				// lower left side
				h = mHeights[2] + (mHeights[3] - mHeights[2]) * fx;
			else
				// upper right side
				h = mHeights[0] + (mHeights[1] - mHeights[0]) * fx;
			// Second step: blends toward corner 1 by 1 − fy on the corner-3 side, and toward
			// corner 2 by fy on the corner-0 side.
			if ((x + y) > (mX + mY + 1))
				// lower left side
				h = h + (mHeights[1] - h) * (1.0f - fy);
			else
				// upper right side
				h = h + (mHeights[2] - h) * fy;
		} else {
			// Without div12 the diagonal runs from corner 0 to corner 3, so fx < fy means the
			// point is in the triangle that holds corner 2. The second step blends toward corner 3
			// by fx or by fy.
			if ((x - y) < (mX - mY))
				h = mHeights[0] + (mHeights[2] - mHeights[0]) * fy;
			else
				h = mHeights[0] + (mHeights[1] - mHeights[0]) * fx;
			if ((x - y) < (mX - mY))
				h = h + (mHeights[3] - h) * fx;
			else
				h = h + (mHeights[3] - h) * fy;
		}
		return h;
	}

	static public int getWallNbVerts() {
		return wallNbVerts;
	}

	static public int getWallNbFaces() {
		return wallNbFaces;
	}

	/**
	 * Reads GameActivity.prefsHiPoly on every call, the same flag init3D branches on, so these
	 * counts match the mesh only while the flag stays unchanged.
	 */
	static public int getFloorNbVerts() {
		return (GameActivity.prefsHiPoly ? floorNbVertsHiPoly : floorNbVertsLoPoly);
	}

	static public int getFloorNbFaces() {
		return (GameActivity.prefsHiPoly ? floorNbFacesHiPoly : floorNbFacesLoPoly);
	}

	/**
	 * Fills u[k], v[k] for corner k (0..3) with the corners of tile index, arranged by
	 * orientation.
	 */
	public static void getTexUV(int index, int orientation, float[] u, float[] v) {
		// coordinates corrected to avoid bleeding between non contiguous textures
		// (because of GL filtering)
		float Umin = (index % materialGridSizeX) / (float) materialGridSizeX;
		float Umax = Umin + (float) 1 / materialGridSizeX;
		// Example for index 8: Umin = 0 / 4 = 0 and Vmin = (8 / 4) / 4 = 0.5, so before the
		// margins the tile spans u 0..0.25 and v 0..0.5 plus 0.25.
		float Vmin = (index / materialGridSizeX) / (float) materialGridSizeY;
		float Vmax = Vmin + (float) 1 / materialGridSizeY;

		// Shrinks the tile by the margin on every side before any corner is assigned, so every
		// orientation uses the same inset rectangle.
		Umin += materialUMargin;
		Umax -= materialUMargin;
		Vmin += materialVMargin;
		Vmax -= materialVMargin;

		// Each case is a different rotation or mirror of the four corners. For 0, corner 0 gets
		// (Umin, Vmax) and corner 3 gets (Umax, Vmin), so v runs against y. The default branch
		// covers 7 and any other value.
		switch (orientation) {
		case 0:
			u[2] = Umin;
			u[0] = Umin;
			u[3] = Umax;
			u[1] = Umax;
			v[3] = Vmin;
			v[2] = Vmin;
			v[1] = Vmax;
			v[0] = Vmax;
			break;
		case 1:
			u[3] = Umin;
			u[2] = Umin;
			u[1] = Umax;
			u[0] = Umax;
			v[3] = Vmin;
			v[1] = Vmin;
			v[2] = Vmax;
			v[0] = Vmax;
			break;
		case 2:
			u[3] = Umin;
			u[1] = Umin;
			u[2] = Umax;
			u[0] = Umax;
			v[1] = Vmin;
			v[0] = Vmin;
			v[3] = Vmax;
			v[2] = Vmax;
			break;
		case 3:
			u[1] = Umin;
			u[0] = Umin;
			u[3] = Umax;
			u[2] = Umax;
			v[2] = Vmin;
			v[0] = Vmin;
			v[3] = Vmax;
			v[1] = Vmax;
			break;
		case 4:
			u[3] = Umin;
			u[1] = Umin;
			u[2] = Umax;
			u[0] = Umax;
			v[3] = Vmin;
			v[2] = Vmin;
			v[1] = Vmax;
			v[0] = Vmax;
			break;
		case 5:
			u[1] = Umin;
			u[0] = Umin;
			u[3] = Umax;
			u[2] = Umax;
			v[3] = Vmin;
			v[1] = Vmin;
			v[2] = Vmax;
			v[0] = Vmax;
			break;
		case 6:
			u[2] = Umin;
			u[0] = Umin;
			u[3] = Umax;
			u[1] = Umax;
			v[1] = Vmin;
			v[0] = Vmin;
			v[3] = Vmax;
			v[2] = Vmax;
			break;
		default:
			u[3] = Umin;
			u[2] = Umin;
			u[1] = Umax;
			u[0] = Umax;
			v[2] = Vmin;
			v[0] = Vmin;
			v[3] = Vmax;
			v[1] = Vmax;
			break;
		}
	}

	/**
	 * Adds this cell's floor to floor and its walls to wall, reading neighbours' heights through
	 * the current level. New vertices are numbered from the floor's vertex count taken before they
	 * are added, so face indices are offsets into this cell's own run. It must run after the
	 * heights, div12 and material are set, and before interact.
	 */
	@Override
	public void init3D(ZMesh floor, ZMesh wall) {
		int i;

		// High-poly: outer corners at cell height, a raised and inset top of two triangles, and a
		// sloped rim between them.
		if (GameActivity.prefsHiPoly) {
			// allocate vertices and normal vectors
			mV = new ZVector[floorNbVertsHiPoly];
			for (i = 0; i < floorNbVertsHiPoly; i++)
				mV[i] = new ZVector();
			// 6 normals: two top-face normals (0, 1) and four diagonal rim normals (2..5), one for
			// each outer corner.
			mN = new ZVector[floorNbVertsHiPoly - floorNbVertsLoPoly + 2];
			for (i = 0; i < floorNbVertsHiPoly - floorNbVertsLoPoly + 2; i++)
				mN[i] = new ZVector();

			// modify uv so that they appear inner to orginal border
			float[] uv = new float[12];
			float[] u = new float[8];
			float[] v = new float[8];
			int vIndex;
			// Needs u and v of length 8: entries 0..3 come from getTexUV and 4..7 are the inset
			// UVs worked out below.
			getTexUV(materialIndex, materialOrientation, u, v);
			// dux, duy and dvx, dvy are 5% of the tile's UV step along the cell's x edge (corner 0
			// to 1) and y edge (corner 0 to 2). Moving corner UVs inward by them keeps the inset
			// UVs inside the tile for every orientation.
			float dux = (u[1] - u[0]) * hiPolyBorder;
			float duy = (u[2] - u[0]) * hiPolyBorder;
			float dvx = (v[1] - v[0]) * hiPolyBorder;
			float dvy = (v[2] - v[0]) * hiPolyBorder;
			u[4] = u[0] + dux + duy;
			u[5] = u[1] - dux + duy;
			u[6] = u[2] + dux - duy;
			u[7] = u[3] - dux - duy;
			v[4] = v[0] + dvx + dvy;
			v[5] = v[1] - dvx + dvy;
			v[6] = v[2] + dvx - dvy;
			v[7] = v[3] - dvx - dvy;

			// Vertex count before this cell's vertices are added, used as the base of every face
			// index below.
			vIndex = floor.getNbVerts();
			if (div12) {
				mV[0].set(mX, mY, mHeights[0]);
				mV[1].set(mX + 1.0f, mY, mHeights[1]);
				mV[2].set(mX, mY + 1.0f, mHeights[2]);
				mV[3].set(mX + 1.0f, mY + 1.0f, mHeights[3]);

				// mV[4..6] are the inset copies of corners 2, 0, 1 and mV[7..9] of corners 2, 1,
				// 3: the two top triangles of the div12 split. Vertices 4 and 7 sit at the same
				// point but carry different face normals.
				mV[4].set(mX + hiPolyBorder, mY + 1.0f - hiPolyBorder, mHeights[2] + hiPolyBorder);
				uv[0] = u[6];
				uv[1] = v[6];
				mV[5].set(mX + hiPolyBorder, mY + hiPolyBorder, mHeights[0] + hiPolyBorder);
				uv[2] = u[4];
				uv[3] = v[4];
				mV[6].set(mX + 1.0f - hiPolyBorder, mY + hiPolyBorder, mHeights[1] + hiPolyBorder);
				uv[4] = u[5];
				uv[5] = v[5];

				mV[7].set(mX + hiPolyBorder, mY + 1.0f - hiPolyBorder, mHeights[2] + hiPolyBorder);
				uv[6] = u[6];
				uv[7] = v[6];
				mV[8].set(mX + 1.0f - hiPolyBorder, mY + hiPolyBorder, mHeights[1] + hiPolyBorder);
				uv[8] = u[5];
				uv[9] = v[5];
				mV[9].set(mX + 1.0f - hiPolyBorder, mY + 1.0f - hiPolyBorder,
						mHeights[3] + hiPolyBorder);
				uv[10] = u[7];
				uv[11] = v[7];

				// The top triangles get their own face normals. Each outer corner gets a
				// horizontal unit normal pointing away from the cell, e.g. corner 0 gets (−1, −1,
				// 0) / √2 ≈ (−0.707, −0.707, 0).
				mN[0].faceNormal(mV[4], mV[5], mV[6]);
				mN[1].faceNormal(mV[7], mV[8], mV[9]);
				mN[2].set(-1.0f, -1.0f, 0);
				mN[2].normalize();
				mN[3].set(1.0f, -1.0f, 0);
				mN[3].normalize();
				mN[4].set(-1.0f, 1.0f, 0);
				mN[4].normalize();
				mN[5].set(1.0f, 1.0f, 0);
				mN[5].normalize();

				// Mesh order: outer corners vIndex+0..3 with rim normals, then inset vertices
				// vIndex+4..9. i / 3 gives normal 0 to the first three and normal 1 to the last
				// three.
				for (i = 0; i < 4; i++)
					floor.addVertex(mV[i], mN[i + 2], u[i], v[i]);
				for (i = 0; i < 6; i++)
					floor.addVertex(mV[i + 4], mN[i / 3], uv[i * 2], uv[i * 2 + 1]);

				// Two rim triangles per side (bottom 0-1, right 1-3, top 2-3, left 0-2) joining
				// outer corners to inset vertices, then the two top triangles. That makes 10
				// faces, matching floorNbFacesHiPoly.
				floor.addFace(vIndex + 0, vIndex + 1, vIndex + 5);
				floor.addFace(vIndex + 5, vIndex + 1, vIndex + 6);
				floor.addFace(vIndex + 1, vIndex + 3, vIndex + 8);
				floor.addFace(vIndex + 8, vIndex + 3, vIndex + 9);
				floor.addFace(vIndex + 2, vIndex + 7, vIndex + 3);
				floor.addFace(vIndex + 7, vIndex + 9, vIndex + 3);
				floor.addFace(vIndex + 0, vIndex + 5, vIndex + 4);
				floor.addFace(vIndex + 0, vIndex + 4, vIndex + 2);
				floor.addFace(vIndex + 4, vIndex + 5, vIndex + 6);
				floor.addFace(vIndex + 7, vIndex + 8, vIndex + 9);

				// Overwrites mV[0..5] with the two full-size triangles at cell height: (2, 0, 1)
				// and (2, 1, 3). interact tests these, not the bevelled mesh.
				mV[0].set(mX, mY + 1.0f, mHeights[2]);
				mV[1].set(mX, mY, mHeights[0]);
				mV[2].set(mX + 1.0f, mY, mHeights[1]);
				mV[3].set(mX, mY + 1.0f, mHeights[2]);
				mV[4].set(mX + 1.0f, mY, mHeights[1]);
				mV[5].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
			} else {
				// The same construction for the 0–3 diagonal. The top triangles are inset corners
				// (2, 0, 3) in mV[4..6] and (0, 1, 3) in mV[7..9], so the rim faces use different
				// inset indices.
				mV[0].set(mX, mY, mHeights[0]);
				mV[1].set(mX + 1.0f, mY, mHeights[1]);
				mV[2].set(mX, mY + 1.0f, mHeights[2]);
				mV[3].set(mX + 1.0f, mY + 1.0f, mHeights[3]);

				mV[4].set(mX + hiPolyBorder, mY + 1.0f - hiPolyBorder, mHeights[2] + hiPolyBorder);
				uv[0] = u[6];
				uv[1] = v[6];
				mV[5].set(mX + hiPolyBorder, mY + hiPolyBorder, mHeights[0] + hiPolyBorder);
				uv[2] = u[4];
				uv[3] = v[4];
				mV[6].set(mX + 1.0f - hiPolyBorder, mY + 1.0f - hiPolyBorder,
						mHeights[3] + hiPolyBorder);
				uv[4] = u[7];
				uv[5] = v[7];

				mV[7].set(mX + hiPolyBorder, mY + hiPolyBorder, mHeights[0] + hiPolyBorder);
				uv[6] = u[4];
				uv[7] = v[4];
				mV[8].set(mX + 1.0f - hiPolyBorder, mY + hiPolyBorder, mHeights[1] + hiPolyBorder);
				uv[8] = u[5];
				uv[9] = v[5];
				mV[9].set(mX + 1.0f - hiPolyBorder, mY + 1.0f - hiPolyBorder,
						mHeights[3] + hiPolyBorder);
				uv[10] = u[7];
				uv[11] = v[7];

				mN[0].faceNormal(mV[4], mV[5], mV[6]);
				mN[1].faceNormal(mV[7], mV[8], mV[9]);
				mN[2].set(-1.0f, -1.0f, 0);
				mN[2].normalize();
				mN[3].set(1.0f, -1.0f, 0);
				mN[3].normalize();
				mN[4].set(-1.0f, 1.0f, 0);
				mN[4].normalize();
				mN[5].set(1.0f, 1.0f, 0);
				mN[5].normalize();

				for (i = 0; i < 4; i++)
					floor.addVertex(mV[i], mN[i + 2], u[i], v[i]);
				for (i = 0; i < 6; i++)
					floor.addVertex(mV[i + 4], mN[i / 3], uv[i * 2], uv[i * 2 + 1]);

				floor.addFace(vIndex + 0, vIndex + 1, vIndex + 7);
				floor.addFace(vIndex + 7, vIndex + 1, vIndex + 8);
				floor.addFace(vIndex + 1, vIndex + 3, vIndex + 8);
				floor.addFace(vIndex + 8, vIndex + 3, vIndex + 9);
				floor.addFace(vIndex + 2, vIndex + 4, vIndex + 3);
				floor.addFace(vIndex + 4, vIndex + 6, vIndex + 3);
				floor.addFace(vIndex + 0, vIndex + 5, vIndex + 4);
				floor.addFace(vIndex + 0, vIndex + 4, vIndex + 2);
				floor.addFace(vIndex + 4, vIndex + 5, vIndex + 6);
				floor.addFace(vIndex + 7, vIndex + 8, vIndex + 9);

				// Leaves triangles (2, 0, 3) and (0, 1, 3) in mV[0..5] for interact.
				mV[0].set(mX, mY + 1.0f, mHeights[2]);
				mV[1].set(mX, mY, mHeights[0]);
				mV[2].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
				mV[3].set(mX, mY, mHeights[0]);
				mV[4].set(mX + 1.0f, mY, mHeights[1]);
				mV[5].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
			}
		} else {
			// Low-poly: two triangles with unshared vertices and only one normal per triangle.
			mV = new ZVector[floorNbVertsLoPoly];
			for (i = 0; i < floorNbVertsLoPoly; i++)
				mV[i] = new ZVector();
			mN = new ZVector[floorNbVertsLoPoly / 3];
			for (i = 0; i < floorNbVertsLoPoly / 3; i++)
				mN[i] = new ZVector();

			float[] uv = new float[floorNbVertsLoPoly * 2];
			float[] u = new float[4];
			float[] v = new float[4];
			int vIndex;
			getTexUV(materialIndex, materialOrientation, u, v);

			vIndex = floor.getNbVerts();
			// div12 gives triangles (2, 0, 1) and (2, 1, 3), which share the 1–2 diagonal.
			if (div12) {
				mV[0].set(mX, mY + 1.0f, mHeights[2]);
				uv[0] = u[2];
				uv[1] = v[2];
				mV[1].set(mX, mY, mHeights[0]);
				uv[2] = u[0];
				uv[3] = v[0];
				mV[2].set(mX + 1.0f, mY, mHeights[1]);
				uv[4] = u[1];
				uv[5] = v[1];

				mV[3].set(mX, mY + 1.0f, mHeights[2]);
				uv[6] = u[2];
				uv[7] = v[2];
				mV[4].set(mX + 1.0f, mY, mHeights[1]);
				uv[8] = u[1];
				uv[9] = v[1];
				mV[5].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
				uv[10] = u[3];
				uv[11] = v[3];
			} else {
				// The other split gives triangles (2, 0, 3) and (0, 1, 3), which share the 0–3
				// diagonal.
				mV[0].set(mX, mY + 1.0f, mHeights[2]);
				uv[0] = u[2];
				uv[1] = v[2];
				mV[1].set(mX, mY, mHeights[0]);
				uv[2] = u[0];
				uv[3] = v[0];
				mV[2].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
				uv[4] = u[3];
				uv[5] = v[3];

				mV[3].set(mX, mY, mHeights[0]);
				uv[6] = u[0];
				uv[7] = v[0];
				mV[4].set(mX + 1.0f, mY, mHeights[1]);
				uv[8] = u[1];
				uv[9] = v[1];
				mV[5].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
				uv[10] = u[3];
				uv[11] = v[3];
			}
			// One face normal per triangle, worked out from the stored vertices, gives flat
			// shading. Each triangle's vertices sit together, so vertex i takes normal i / 3.
			mN[0].faceNormal(mV[0], mV[1], mV[2]);
			mN[1].faceNormal(mV[3], mV[4], mV[5]);
			for (i = 0; i < floorNbVertsLoPoly; i++)
				floor.addVertex(mV[i], mN[i / 3], uv[i * 2], uv[i * 2 + 1]);
			floor.addFace(vIndex + 0, vIndex + 1, vIndex + 2);
			floor.addFace(vIndex + 3, vIndex + 4, vIndex + 5);
		}

		// Builds the walls side by side. V[0] and V[1] are the far side's bottom edge, V[2] and
		// V[3] this cell's top edge on that side.
		ZVector[] V = new ZVector[4];
		for (i = 0; i < 4; i++)
			V[i] = new ZVector();
		// This local N hides the static scratch N, so wall building leaves interact's scratch
		// untouched.
		ZVector N = new ZVector();

		N.set(0.0f, 1.0f, 0.0f);

		// +y side, normal (0, 1, 0). With no neighbour the bottom edge is at z = 0.
		V[0].set(mX + 1.0f, mY + 1.0f, 0.0f);
		V[1].set(mX, mY + 1.0f, 0.0f);
		V[2].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
		V[3].set(mX, mY + 1.0f, mHeights[2]);
		// The +y neighbour's corners 1 and 0 touch this cell's corners 3 and 2, so the wall's
		// bottom follows the neighbour's surface. When getCell gives null, the bottom stays at 0.
		Cell neighbour = ((GameActivity) (ZActivity.instance)).mGame.mLevel.getCell(mX, mY + 1);
		if (neighbour != null) {
			V[0].set(2, neighbour.getHeight(1));
			V[1].set(2, neighbour.getHeight(0));
		}
		// add a wall only where the neighbouring side is lower
		if (V[0].get(2) + V[1].get(2) < V[2].get(2) + V[3].get(2)) {
			// u is 0 or 1 across the wall and v is −z, so the texture repeats vertically with
			// height instead of stretching. Example: edge heights 1 over ground 0 give v from 0 to
			// −1.
			wall.addFace(V[0], V[3], V[2], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[3].get(2), 0.0f,
					-V[2].get(2));
			wall.addFace(V[0], V[1], V[3], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[1].get(2), 1.0f,
					-V[3].get(2));
		}

		// −x side: the neighbour at mX−1 touches with its corners 3 and 1.
		N.set(-1.0f, 0.0f, 0.0f);
		V[0].set(mX, mY + 1.0f, 0.0f);
		V[1].set(mX, mY, 0.0f);
		V[2].set(mX, mY + 1.0f, mHeights[2]);
		V[3].set(mX, mY, mHeights[0]);
		neighbour = ((GameActivity) (ZActivity.instance)).mGame.mLevel.getCell(mX - 1, mY);
		if (neighbour != null) {
			V[0].set(2, neighbour.getHeight(3));
			V[1].set(2, neighbour.getHeight(1));
		}
		if (V[0].get(2) + V[1].get(2) < V[2].get(2) + V[3].get(2)) {
			wall.addFace(V[0], V[3], V[2], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[3].get(2), 0.0f,
					-V[2].get(2));
			wall.addFace(V[0], V[1], V[3], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[1].get(2), 1.0f,
					-V[3].get(2));
		}

		// −y side: the neighbour at mY−1 touches with its corners 2 and 3.
		N.set(0.0f, -1.0f, 0.0f);
		V[0].set(mX, mY, 0.0f);
		V[1].set(mX + 1.0f, mY, 0.0f);
		V[2].set(mX, mY, mHeights[0]);
		V[3].set(mX + 1.0f, mY, mHeights[1]);
		neighbour = ((GameActivity) (ZActivity.instance)).mGame.mLevel.getCell(mX, mY - 1);
		if (neighbour != null) {
			V[0].set(2, neighbour.getHeight(2));
			V[1].set(2, neighbour.getHeight(3));
		}
		if (V[0].get(2) + V[1].get(2) < V[2].get(2) + V[3].get(2)) {
			wall.addFace(V[0], V[3], V[2], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[3].get(2), 0.0f,
					-V[2].get(2));
			wall.addFace(V[0], V[1], V[3], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[1].get(2), 1.0f,
					-V[3].get(2));
		}

		// +x side: the neighbour at mX+1 touches with its corners 0 and 2.
		N.set(1.0f, 0.0f, 0.0f);
		V[0].set(mX + 1.0f, mY, 0.0f);
		V[1].set(mX + 1.0f, mY + 1.0f, 0.0f);
		V[2].set(mX + 1.0f, mY, mHeights[1]);
		V[3].set(mX + 1.0f, mY + 1.0f, mHeights[3]);
		neighbour = ((GameActivity) (ZActivity.instance)).mGame.mLevel.getCell(mX + 1, mY);
		if (neighbour != null) {
			V[0].set(2, neighbour.getHeight(0));
			V[1].set(2, neighbour.getHeight(2));
		}
		if (V[0].get(2) + V[1].get(2) < V[2].get(2) + V[3].get(2)) {
			wall.addFace(V[0], V[3], V[2], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[3].get(2), 0.0f,
					-V[2].get(2));
			wall.addFace(V[0], V[1], V[3], N, N, N, 0.0f, -V[0].get(2), 1.0f, -V[1].get(2), 1.0f,
					-V[3].get(2));
		}
	}

	// ball physic update
	@Override
	public void interact(LevelPlay level, Ball ball) {
		int i;

		// Tests the ball against the two triangles in mV, so init3D must have run. Each triangle
		// within the ball's radius sends one cellCollision call, so a ball touching both gets two.
		for (i = 0; i < 2; i++) {
			ZVector C = ball.getPosition();
			// P is the point of triangle i nearest the ball centre.
			P.faceClosestPoint(mV[i * 3], mV[i * 3 + 1], mV[i * 3 + 2], C);

			// if ball is below a cell, move cell point to be just above to ball
			if (P.get(2) > C.get(2)) {
				// When that point is above the centre, the ball is below the surface: P is lowered
				// to the centre's height, so the push is horizontal.
				P.set(2, C.get(2));

				// if ball nearthe cell, move cell point to be just beside ball
				// (checking diff12)
				if ((div12 && i == 0 && C.get(0) + C.get(1) <= mX + mY + 1)
						|| (div12 && i == 1 && C.get(0) + C.get(1) >= mX + mY + 1)
						|| (!div12 && i == 0 && C.get(0) - C.get(1) <= mX - mY)
						|| (!div12 && i == 1 && C.get(0) - C.get(1) >= mX - mY)) {
					// When the centre also lies on this triangle's side of the diagonal, P becomes
					// the centre clamped to the cell square. Example: mX = 0 and centre x = −0.1
					// give P.x = 0, a horizontal distance of 0.1. With the centre inside the
					// square, P equals the centre, the distance is 0 and nothing fires.
					P.copy(C);
					if (P.get(0) < mX)
						P.set(0, mX);
					if (P.get(0) > mX + 1)
						P.set(0, mX + 1);
					if (P.get(1) < mY)
						P.set(1, mY);
					if (P.get(1) > mY + 1)
						P.set(1, mY + 1);
				}
			}
			// dist is the length of the offset from P to the centre. The lower bound keeps the
			// division below from blowing up. The last argument is the overlap: radius 0.25 and
			// dist 0.1 give 0.15.
			N.sub(C, P);
			float dist = N.norme();
			if ((dist < ball.getRay()) && (dist > 0.0001f)) {
				N.mul(1.0f / dist);
				ball.cellCollision(N, P, this, ball.getRay() - dist);
			}
		}
	}

	@Override
	public void update(int elapsedTime) {

	}

	@Override
	public String getXml() {
		// One level-file line with type and grid position, followed by getXmlAttributes' text.
		return String.format("    <cell type=\"%s\" x=\"%d\" y=\"%d\" %s/>\n", getType(), mX, mY,
				getXmlAttributes());
	}

	public String getXmlAttributes() {
		String attr;

		// A flat cell writes a single h; otherwise all four corner heights are written. load reads
		// either form.
		if (getHeightMin() == getHeightMax())
			attr = String.format(" h=\"%s\" div12=\"%b\"", Float.toString(mHeights[0]), div12);
		else
			attr = String.format(" h0=\"%s\" h1=\"%s\" h2=\"%s\" h3=\"%s\" div12=\"%b\"",
					Float.toString(mHeights[0]), Float.toString(mHeights[1]),
					Float.toString(mHeights[2]), Float.toString(mHeights[3]), div12);

		if (0 != materialOrientation)
			attr += String.format(" orientation=\"%d\"", materialOrientation);

		// Only materialIndex 9..15 writes a variant, stored as its offset from the default 8. load
		// adds it back, so variant 3 gives index 11 and writes variant 3 again.
		if ((materialIndex > 8) && (materialIndex < 16))
			attr += String.format(" variant=\"%d\"", materialIndex - 8);

		return attr;
	}

	@Override
	public void onBallContact(Ball ball) {

	}

	@Override
	public String getType() {
		return "static";
	}

	@Override
	public void load(Attributes attributes) {
		String s;

		// h sets all four corners first, then any h0..h3 present overrides single corners, so a
		// file may mix a base height with per-corner values.
		if (null != ((s = attributes.getValue("", "h"))))
			setHeight(Float.parseFloat(s));

		if (null != ((s = attributes.getValue("", "h0"))))
			mHeights[0] = Float.parseFloat(s);
		if (null != ((s = attributes.getValue("", "h1"))))
			mHeights[1] = Float.parseFloat(s);
		if (null != ((s = attributes.getValue("", "h2"))))
			mHeights[2] = Float.parseFloat(s);
		if (null != ((s = attributes.getValue("", "h3"))))
			mHeights[3] = Float.parseFloat(s);

		if (null != ((s = attributes.getValue("", "div12"))))
			div12 = Boolean.parseBoolean(s);

		// Adds to the current index rather than replacing it, so the result depends on
		// materialIndex still holding its default of 8.
		if (null != ((s = attributes.getValue("", "variant"))))
			materialIndex += Integer.parseInt(s);

		if (null != ((s = attributes.getValue("", "orientation"))))
			materialOrientation = Integer.parseInt(s);
		// Math.random() is below 1, so the cast gives 0..7, one of the eight layouts in getTexUV.
		if (-1 == materialOrientation)
			materialOrientation = (int) (Math.random() * 8);
	}

	@Override
	public void destroy() {

	}

	// projection of a ray on the two floor triangles of the cell,
	// returns the nearest non-negative distance when there is one
	@Override
	public float getProjectionDistance(ZVector From, ZVector Direction) {
		float dist2;
		float dist1;

		ZVector Proj = new ZVector();

		// Corners follow the mHeights layout. The triangles picked below are the same split as the
		// floor mesh.
		ZVector P0 = new ZVector(mX, mY, mHeights[0]);
		ZVector P1 = new ZVector(mX + 1, mY, mHeights[1]);
		ZVector P2 = new ZVector(mX, mY + 1, mHeights[2]);
		ZVector P3 = new ZVector(mX + 1, mY + 1, mHeights[3]);

		if (div12) {
			dist1 = Proj.faceProjectedPoint(P0, P1, P2, From, Direction);
			dist2 = Proj.faceProjectedPoint(P1, P3, P2, From, Direction);
		} else {
			dist1 = Proj.faceProjectedPoint(P0, P3, P2, From, Direction);
			dist2 = Proj.faceProjectedPoint(P0, P1, P3, From, Direction);
		}

		// A negative distance counts as a miss. If only one is a hit, that one is returned; if
		// both are hits, the smaller is. Example: −1 and 3 give 3, 2 and 3 give 2, and two misses
		// return dist2, still negative.
		return (dist1 < 0.0f ? dist2 : (dist2 < 0.0f ? dist1 : (dist1 < dist2 ? dist1 : dist2)));
	}

	@Override
	public int getX() {
		return mX;
	}

	@Override
	public int getY() {
		return mY;
	}

	@Override
	public void select(boolean selected) {
	}

	private void addShadowMeshPoint(float x, float y, float xMin, float yMin, ZMesh shadowMesh,
			float zBias) {
		// Puts the vertex on the cell surface raised by zBias, with no normal. UV is one unit per
		// world unit from (xMin, yMin), with v flipped: the point (xMin + 0.5, yMin + 0.25) gets
		// (0.5, 0.75).
		shadowMesh.addVertex(new ZVector(x, y, getHeight(x, y) + zBias), null, x - xMin, 1.0f - (y - yMin));
	}

	// build a arbitrary shadow mesh on the cell, bounded by given bounding
	// rectangle
	@Override
	public void buildShadowMesh(float xMin, float yMin, float xMax, float yMax, ZMesh shadowMesh,
			float zBias) {
		// if this rectangle has nothing to see with the cell, just return
		if ((xMin > mX + 1) || (yMin > mY + 1) || (xMax < mX) || (yMax < mY))
			return;

		// The rectangle overlaps the cell here. The four branches below cover every way xMin and
		// yMin can compare with mX and mY, so exactly one runs. Each builds the region between one
		// cell corner and the rectangle's far corner, adding points where the split diagonal
		// crosses it, so every triangle lies inside one floor triangle and follows its height.
		int index = shadowMesh.getNbVerts();
		// Region from cell corner (mX, mY) to (xMax, yMax).
		if ((xMin <= mX && ((yMin <= mY)))) {
			if (div12) {
				// big segment is on side 0
				if ((xMax + yMax) > (mX + mY + 1)) {
					// small X exit segement AD
					addShadowMeshPoint(mX, mY, xMin, yMin, shadowMesh, zBias); // A
					addShadowMeshPoint(mX, yMax, xMin, yMin, shadowMesh, zBias); // D
					// Corner (xMax, yMax) is past the 1–2 diagonal x + y = mX + mY + 1, so the
					// diagonal crosses the top edge at x = mX + mY + 1 − yMax and the right edge
					// at y = mX + mY + 1 − xMax. Example: mX = mY = 0 and xMax = yMax = 0.8 give
					// (0.2, 0.8) and (0.8, 0.2).
					addShadowMeshPoint((mX + (mY + 1)) - yMax, yMax, xMin, yMin, shadowMesh, zBias); // DT

					addShadowMeshPoint(xMax, yMax, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMax, (mY + (mX + 1)) - xMax, xMin, yMin, shadowMesh, zBias); // XB

					addShadowMeshPoint(xMax, mY, xMin, yMin, shadowMesh, zBias); // C

					// ADT
					shadowMesh.addFace(index, index + 2, index + 1);
					// AT B
					shadowMesh.addFace(index, index + 4, index + 2);
					// X C,B
					shadowMesh.addFace(index, index + 5, index + 4);
					shadowMesh.addFace(index + 4, index + 3, index + 2); // EXIT
																			// CORNER

				} else {
					// small exit segement AB
					addShadowMeshPoint(mX, mY, xMin, yMin, shadowMesh, zBias); // A
					// The whole region lies on the corner-0 side of the diagonal, so four points
					// and two triangles are enough.
					addShadowMeshPoint(mX, yMax, xMin, yMin, shadowMesh, zBias); // D
					addShadowMeshPoint(xMax, yMax, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMax, mY, xMin, yMin, shadowMesh, zBias); // C

					// ADB
					shadowMesh.addFace(index, index + 2, index + 1);
					// AB C
					shadowMesh.addFace(index, index + 3, index + 2); // EXIT
																		// CORNER
				}
			} else {
				// The 0–3 diagonal is x − y = mX − mY. When the region's far corner is above it,
				// the diagonal leaves through the right edge at y = mY + xMax − mX; otherwise
				// through the top edge at x = mX + yMax − mY. Example: mX = mY = 0, xMax = 0.4 and
				// yMax = 0.7 give (0.4, 0.4).
				if ((xMax - yMax) < (mX - mY)) {
					// small exit segement AT
					// ABXC
					addShadowMeshPoint(mX, mY, xMin, yMin, shadowMesh, zBias); // A
					addShadowMeshPoint(mX, yMax, xMin, yMin, shadowMesh, zBias); // D
					addShadowMeshPoint(xMax, yMax, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMax, (mY + xMax) - mX, xMin, yMin, shadowMesh, zBias); // X
					addShadowMeshPoint(xMax, mY, xMin, yMin, shadowMesh, zBias); // C

					// A X C
					shadowMesh.addFace(index, index + 3, index + 1);
					// X B C
					shadowMesh.addFace(index + 1, index + 3, index + 2);
					// AD X
					shadowMesh.addFace(index, index + 4, index + 3); // EXIT
																		// CORNER
				} else {
					// big exit segement DT
					// ADTC
					addShadowMeshPoint(mX, mY, xMin, yMin, shadowMesh, zBias); // A
					addShadowMeshPoint(mX, yMax, xMin, yMin, shadowMesh, zBias); // D
					// Crossing on the top edge: with xMax = 0.7 and yMax = 0.4 it lands at (0.4,
					// 0.4).
					addShadowMeshPoint((mX + yMax) - mY, yMax, xMin, yMin, shadowMesh, zBias); // T
					addShadowMeshPoint(xMax, yMax, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMax, mY, xMin, yMin, shadowMesh, zBias); // C

					// ADT
					shadowMesh.addFace(index, index + 2, index + 1);
					// B C T
					shadowMesh.addFace(index + 4, index + 3, index + 2);
					// A T C
					shadowMesh.addFace(index, index + 4, index + 2); // EXIT
																		// CORNER
				}
			}
		} else if (xMin >= mX && yMin <= mY) {
			// Region from (xMin, mY) to (mX + 1, yMax).
			if (div12) {
				// big segment is on side 0
				if ((xMin + yMax) < (mX + mY + 1)) {
					// small X exit segement EC
					addShadowMeshPoint(mX + 1, mY, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMin, mY, xMin, yMin, shadowMesh, zBias); // E
					addShadowMeshPoint(xMin, yMax, xMin, yMin, shadowMesh, zBias); // CT_

					// The region's top-left corner is below the 1–2 diagonal, so the diagonal
					// crosses the top edge at x = mX + 1 − (yMax − mY). Example: mX = mY = 0 and
					// yMax = 0.5 give (0.5, 0.5).
					addShadowMeshPoint((mX + 1.0f) - (yMax - mY), yMax, xMin, yMin, shadowMesh, zBias); // T
					addShadowMeshPoint(mX + 1, yMax, xMin, yMin, shadowMesh, zBias); // C

					// EXIT CORNER
					// B E T
					shadowMesh.addFace(index, index + 3, index + 1);
					// T E _T
					shadowMesh.addFace(index + 1, index + 3, index + 2);
					// BT C
					shadowMesh.addFace(index, index + 4, index + 3);
				} else {
					// small exit segement DT
					addShadowMeshPoint(mX + 1, mY, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMin, mY, xMin, yMin, shadowMesh, zBias); // E
					// Otherwise the diagonal crosses the left edge x = xMin at y = mX + mY + 1 −
					// xMin.
					addShadowMeshPoint(xMin, ((mY + mX + 1.0f) - xMin), xMin, yMin, shadowMesh, zBias); // ET_
					addShadowMeshPoint(xMin, yMax, xMin, yMin, shadowMesh, zBias); // T_
					addShadowMeshPoint(mX + 1, yMax, xMin, yMin, shadowMesh, zBias); // C

					// EXIT CORNER
					// B E _T
					shadowMesh.addFace(index, index + 2, index + 1);
					// T C B
					shadowMesh.addFace(index + 4, index + 3, index + 2);
					// BT C
					shadowMesh.addFace(index, index + 4, index + 2);
				}
			} else {
				// When the top-left corner is above the 0–3 diagonal, it crosses both the left
				// edge and the top edge. Otherwise the smallest x − y in the region is at least mX
				// − mY, the whole region lies on one side, and four points suffice.
				if ((xMin - yMax) < (mX - mY)) {
					// small exit segement EB
					addShadowMeshPoint(mX + 1, mY, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMin, mY, xMin, yMin, shadowMesh, zBias); // E
					addShadowMeshPoint(xMin, (mY + xMin) - mX, xMin, yMin, shadowMesh, zBias); // _Y
					addShadowMeshPoint(xMin, yMax, xMin, yMin, shadowMesh, zBias); // T_
					addShadowMeshPoint((mX + yMax) - mY, yMax, xMin, yMin, shadowMesh, zBias); // T
					addShadowMeshPoint(mX + 1, yMax, xMin, yMin, shadowMesh, zBias); // C

					// ABE
					shadowMesh.addFace(index, index + 2, index + 1);
					// BX_
					shadowMesh.addFace(index, index + 4, index + 2);
					// B _T
					shadowMesh.addFace(index, index + 5, index + 4);
					// C TX
					shadowMesh.addFace(index + 4, index + 3, index + 2);
				} else {
					// big exit segement EB
					addShadowMeshPoint(mX + 1, mY, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMin, mY, xMin, yMin, shadowMesh, zBias); // E
					addShadowMeshPoint(xMin, yMax, xMin, yMin, shadowMesh, zBias); // T_
					addShadowMeshPoint(mX + 1, yMax, xMin, yMin, shadowMesh, zBias); // C

					// EXIT CORNER
					// BEXT
					shadowMesh.addFace(index, index + 2, index + 1);
					// CBT
					shadowMesh.addFace(index, index + 3, index + 2);
				}
			}

		} else if (xMin <= mX && yMin >= mY) {
			// Region from (mX, yMin) to (xMax, mY + 1).
			if (div12) {
				// big segment is on side 0
				if ((xMax + yMin) < (mX + mY + 1)) {
					// small X exit segement DC
					addShadowMeshPoint(mX, mY + 1, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMax, mY + 1, xMin, yMin, shadowMesh, zBias);
					// The lower-right corner (xMax, yMin) is below the 1–2 diagonal, so it crosses
					// the right edge at y = mY + mX + 1 − xMax. Otherwise it crosses the bottom
					// edge, at x = mX + mY + 1 − yMin.
					addShadowMeshPoint(xMax, mY + (mX + 1.0f - xMax), xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMax, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(mX, yMin, xMin, yMin, shadowMesh, zBias);

					// ED_
					shadowMesh.addFace(index, index + 2, index + 1);
					// DC T
					shadowMesh.addFace(index + 4, index + 3, index + 2);
					// ED T
					shadowMesh.addFace(index, index + 4, index + 2);
				} else {
					// small exit segement DC
					// EDCT
					addShadowMeshPoint(mX, mY + 1, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMax, mY + 1, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMax, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(mX + mY + 1.0f - yMin, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(mX, yMin, xMin, yMin, shadowMesh, zBias);

					// EDT
					shadowMesh.addFace(index, index + 3, index + 1);
					// T C D
					shadowMesh.addFace(index + 1, index + 3, index + 2);
					// E T_
					shadowMesh.addFace(index, index + 4, index + 3);
				}
			} else {
				// When the lower-right corner is above the 0–3 diagonal, the whole region is too,
				// since that corner has the largest x − y. Otherwise the diagonal crosses the
				// right edge and the bottom edge.
				if ((xMax - yMin) < (mX - mY)) {
					// small segment DT
					addShadowMeshPoint(mX, mY + 1, xMin, yMin, shadowMesh, zBias); // D
					addShadowMeshPoint(xMax, mY + 1, xMin, yMin, shadowMesh, zBias); // X
					addShadowMeshPoint(xMax, yMin, xMin, yMin, shadowMesh, zBias); // C
					addShadowMeshPoint(mX, yMin, xMin, yMin, shadowMesh, zBias); // E

					// E D X
					shadowMesh.addFace(index, index + 2, index + 1);
					// X C E
					shadowMesh.addFace(index, index + 3, index + 2);
				} else {
					// big segment EC
					addShadowMeshPoint(mX, mY + 1, xMin, yMin, shadowMesh, zBias); // D
					addShadowMeshPoint(xMax, mY + 1, xMin, yMin, shadowMesh, zBias); // X
					addShadowMeshPoint(xMax, (mY + xMax) - mX, xMin, yMin, shadowMesh, zBias); // Y
					addShadowMeshPoint(xMax, yMin, xMin, yMin, shadowMesh, zBias); // C
					addShadowMeshPoint((mX + yMin) - mY, yMin, xMin, yMin, shadowMesh, zBias); // E_
					addShadowMeshPoint(mX, yMin, xMin, yMin, shadowMesh, zBias); // E

					// E DX
					shadowMesh.addFace(index, index + 2, index + 1);
					// EXY
					shadowMesh.addFace(index, index + 4, index + 2);
					// DXY
					shadowMesh.addFace(index, index + 5, index + 4);
					// CYE_
					shadowMesh.addFace(index + 4, index + 3, index + 2);
				}
			}
		} else if (xMin >= mX && yMin >= mY) {
			// Region from (xMin, yMin) to the far cell corner (mX + 1, mY + 1).
			if (div12) {
				// big segment is on side 0
				if ((xMin + yMin) < (mX + mY + 1)) {
					// small X exit segement BD
					addShadowMeshPoint(mX + 1, mY + 1, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(mX + 1, yMin, xMin, yMin, shadowMesh, zBias);
					// The lower-left corner is below the 1–2 diagonal, so it crosses the bottom
					// edge at x = mX + 1 − (yMin − mY) and the left edge at y = mY + 1 − (xMin −
					// mX). Otherwise the whole region lies beyond it and four points are used.
					addShadowMeshPoint(mX + 1.0f - (yMin - mY), yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, (mY + 1.0f) - (xMin - mX), xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, mY + 1, xMin, yMin, shadowMesh, zBias);

					// BC D
					shadowMesh.addFace(index, index + 2, index + 1);
					// TBD
					shadowMesh.addFace(index, index + 4, index + 2);
					// TD _D
					shadowMesh.addFace(index, index + 5, index + 4);
					// B_ _D
					shadowMesh.addFace(index + 4, index + 3, index + 2);
				} else {
					// small exit segement BC
					addShadowMeshPoint(mX + 1, mY + 1, xMin, yMin, shadowMesh, zBias); // C
					addShadowMeshPoint(mX + 1, yMin, xMin, yMin, shadowMesh, zBias); // B
					addShadowMeshPoint(xMin, yMin, xMin, yMin, shadowMesh, zBias); // E
					addShadowMeshPoint(xMin, mY + 1, xMin, yMin, shadowMesh, zBias); // D

					// CBE
					shadowMesh.addFace(index, index + 2, index + 1);
					// CE D
					shadowMesh.addFace(index, index + 3, index + 2);
				}

			} else {
				// When the lower-left corner is above the 0–3 diagonal, it crosses the bottom edge
				// at x = mX + yMin − mY. Otherwise it crosses the left edge at y = mY + xMin − mX.
				if ((xMin - yMin) < (mX - mY)) {
					// small exit segement BE
					addShadowMeshPoint(mX + 1, mY + 1, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(mX + 1, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint((mX + yMin) - mY, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, mY + 1, xMin, yMin, shadowMesh, zBias);
					shadowMesh.addFace(index, index + 2, index + 1);
					shadowMesh.addFace(index + 4, index + 3, index + 2);
					shadowMesh.addFace(index, index + 4, index + 2);
				} else {
					// big exit segement _YE
					addShadowMeshPoint(mX + 1, mY + 1, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(mX + 1, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, yMin, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, (mY + xMin) - mX, xMin, yMin, shadowMesh, zBias);
					addShadowMeshPoint(xMin, mY + 1, xMin, yMin, shadowMesh, zBias);

					shadowMesh.addFace(index, index + 3, index + 1);
					shadowMesh.addFace(index + 1, index + 3, index + 2);
					shadowMesh.addFace(index, index + 4, index + 3);
				}
			}
		}
	}

}
