/*
 * A placeholder cell that only records its grid position. It has no geometry, collision, updates
 * or XML form: getXml and getType return null, and getProjectionDistance returns 0 for any ray.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class EmptyCell implements Cell {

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

	@Override
	public void init3D(ZMesh floor, ZMesh wall) {
		// l'editeur gere l'affichage des cellules vides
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
		// Zero for every origin and direction, since there is no surface to test.
		return 0.0f;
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
