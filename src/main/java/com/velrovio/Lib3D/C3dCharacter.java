/*
 * Holds one char plus nine public int fields, with no logic.
 */
package com.velrovio.Lib3D;

class C3dCharacter
{
	public char mChar;
	public int w;
	public int h;
	public int xOffset;
	public int yOffset;
	public int xAdvance;
	public int u1;
	public int u2;
	public int v1;
	public int v2;
}
