/*
 * The editor form of an empty cell. init3D adds a flat textured square at z=0 to the shared floor
 * mesh unless the release settings hide empty cells, and getProjectionDistance picks the same
 * square with a ray. It has no collision, updates or XML form.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class EmptyCellEdit implements Cell {

	@Override
	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
	}

	@Override
	public boolean isUpdatable() {
		return false;
	}

	@Override
	public float getHeight(int i) {
		return 0;
	}

	@Override
	public void destroy() {
	}

	// calculs pour le tracé des cellules vides en mode edition
	private static ZVector P0 = new ZVector();
	/**
	 * Static scratch vectors shared by all instances, reused by init3D so no vectors are allocated
	 * per cell.
	 */
	private static ZVector P1 = new ZVector();
	private static ZVector P2 = new ZVector();
	private static ZVector P3 = new ZVector();
	private static ZVector N = new ZVector();

	@Override
	public void init3D(ZMesh floor, ZMesh wall) {
		float Umin, Umax, Vmin, Vmax;
		if (ReleaseSettings.instance.EDITOR_HIDE_EMPTY)
			return;

		// Selects a quarter-size texture tile starting at U=0.5, V=0.
		Umin = 0.5f;
		Umax = Umin + 0.25f;
		Vmin = 0.0f;
		Vmax = Vmin + 0.25f;

		// corrige les Uv pour eviter les artefacts de filtrage
		// (evite l'utilisation d'un edge clamp)
		float UVcorrect = 0.5f / 128.0f;
		// Insets each edge by half a texel of a 128-wide texture (0.00390625); Umin becomes
		// 0.50390625 and Umax becomes 0.74609375.
		Umin += UVcorrect;
		Umax -= UVcorrect;
		Vmin += UVcorrect;
		Vmax -= UVcorrect;

		P0.set(mX, mY, 0);
		P1.set(mX + 1, mY, 0);
		P2.set(mX, mY + 1, 0);
		P3.set(mX + 1, mY + 1, 0);
		N.set(0, 0, 1);

		// Two triangles, P0-P1-P3 and P0-P3-P2, cover the square, with each UV pair matching its
		// corner and all normals pointing up.
		floor.addFace(P0, P1, P3, N, N, N, Umin, Vmin, Umax, Vmin, Umax, Vmax);
		floor.addFace(P0, P3, P2, N, N, N, Umin, Vmin, Umax, Vmax, Umin, Vmax);
	}

	@Override
	public void interact(LevelPlay Level, Ball ball) {
	}

	@Override
	public void update(int dt) {
	}

	@Override
	public void load(Attributes attributes) {
	}

	@Override
	public String getXml() {
		return null;
	}

	@Override
	public void onBallContact(Ball ball) {
	}


	int mX;
	int mY;

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void select(boolean yes) {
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
	public float getProjectionDistance(ZVector From, ZVector Direction) {
		// These locals hide the static scratch vectors. The ray is tested against the same z=0
		// square that init3D draws, split as P0-P1-P2 and P1-P3-P2.
		ZVector Proj = new ZVector();
		ZVector P0 = new ZVector(mX + 0, mY + 0, 0);
		ZVector P1 = new ZVector(mX + 1, mY + 0, 0);
		ZVector P2 = new ZVector(mX + 0, mY + 1, 0);
		ZVector P3 = new ZVector(mX + 1, mY + 1, 0);
		float d1 = Proj.faceProjectedPoint(P0, P1, P2, From, Direction);
		float d2 = Proj.faceProjectedPoint(P1, P3, P2, From, Direction);

		if (d1 < 0)
			return d2;
		if (d2 < 0)
			return d1;
		return (d1 < d2) ? d1 : d2;
	}

	@Override
	public void buildShadowMesh(float xMin, float yMin, float xMax, float yMax, ZMesh shadowMesh,
			float zBias) {
		// do nothing
	};
	@Override
	public void setHeight(int numPt, float newZ) {
	}
}
