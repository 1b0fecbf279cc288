package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

/**
 * One square of a level grid. Level builds the cells from the XML (load), places them
 * (setPosition), builds their geometry (init3D), lets the ball interact with them in play, and
 * writes them back (getXml).
 */
public interface Cell
{
	/** Grid position; cell (x, y) spans x..x+1, y..y+1. */
	void setPosition(int x, int y);

	int getX();

	int getY();

	/** True when the level must call update every frame. */
	boolean isUpdatable();

	/** Height of corner i: 0 (x, y), 1 (x+1, y), 2 (x, y+1), 3 (x+1, y+1). */
	float getHeight(int i);

	void setHeight(int i, float h);

	/** Removes what the cell added to the scene. */
	void destroy();

	/** Appends the cell's floor and wall faces to the shared meshes, or adds its own instances. */
	void init3D(ZMesh floor, ZMesh wall);

	/** Reports the ball's overlaps with the cell through ball.cellCollision. */
	void interact(LevelPlay level, Ball ball);

	void update(int elapsedTime);

	/** Reads the cell's properties from the attributes of its cell element. */
	void load(Attributes attributes);

	/** The cell element that load reads back, or null for a cell that is not saved. */
	String getXml();

	/** Called when this cell gave the ball's first contact of the step. */
	void onBallContact(Ball ball);

	/** The type attribute of the cell element, or null for a cell that is not saved. */
	String getType();

	/** Editor selection. */
	void select(boolean selected);

	/** Distance along the ray from From in Direction to the cell's top, negative on a miss. */
	float getProjectionDistance(ZVector From, ZVector Direction);

	/** Adds the part of the shadow rectangle that lies on this cell to shadowMesh. */
	void buildShadowMesh(float xMin, float yMin, float xMax, float yMax, ZMesh shadowMesh, float zBias);
}
