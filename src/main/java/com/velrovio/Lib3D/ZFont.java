package com.velrovio.Lib3D;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap font: a glyph atlas (material) and per-character metrics in pixels. The metrics file
 * is ASCII: the line height, then one line per glyph "code w h xOffset yOffset xAdvance u1 u2 v1
 * v2" (yOffset measured down from the line top; u and v are atlas pixels).
 */
public class ZFont
{
	public enum AlignH
	{
		LEFT, CENTER, RIGHT
	}

	public enum AlignV
	{
		CENTER, BOTTOM
	}

	private final HashMap<Character, C3dCharacter> mCharacters = new HashMap<Character, C3dCharacter>();
	private int mLineHeight;
	private ZMaterial mMaterial;

	/** Loads the atlas as the scene's material `name` and the metrics from the raw resource. */
	public void loadFromResources(Context context, GL10 gl, String name, int drawableId, int rawId)
	{
		ZMaterial material = ZActivity.instance.mScene.loadMaterialFromResource(gl, name, drawableId, true);
		try
		{
			load(context.getResources().openRawResource(rawId), material);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	void load(InputStream metrics, ZMaterial material) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(metrics, "US-ASCII"));
		try
		{
			mCharacters.clear();
			mMaterial = material;
			mLineHeight = Integer.parseInt(reader.readLine().trim());
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() == 0)
					continue;
				String[] f = line.trim().split(" ");
				C3dCharacter c = new C3dCharacter();
				c.mChar = (char) Integer.parseInt(f[0]);
				c.w = Integer.parseInt(f[1]);
				c.h = Integer.parseInt(f[2]);
				c.xOffset = Integer.parseInt(f[3]);
				c.yOffset = Integer.parseInt(f[4]);
				c.xAdvance = Integer.parseInt(f[5]);
				c.u1 = Integer.parseInt(f[6]);
				c.u2 = Integer.parseInt(f[7]);
				c.v1 = Integer.parseInt(f[8]);
				c.v2 = Integer.parseInt(f[9]);
				mCharacters.put(c.mChar, c);
			}
		}
		finally
		{
			reader.close();
		}
	}

	/** Width of the string in pixels: the sum of the pen advances (unknown characters count 0). */
	public int getStringWidth(String s)
	{
		int width = 0;
		for (int i = 0; i < s.length(); i++)
		{
			C3dCharacter c = mCharacters.get(s.charAt(i));
			if (c != null)
				width += c.xAdvance;
		}
		return width;
	}

	/** Line height in pixels. */
	public int getHeight()
	{
		return mLineHeight;
	}

	/**
	 * A mesh with one textured quad per character, in viewport units for the current screen
	 * (one pixel = 2 / screen height), placed so the origin is the left, centre or right end of
	 * the line and its vertical centre or bottom.
	 */
	public ZMesh createStringMesh(ZRenderer renderer, String text, AlignH alignH, AlignV alignV)
	{
		float pixel = ZRenderer.getViewportHeightF() / ZRenderer.getScreenHeight();
		float penX = 0;
		if (alignH == AlignH.CENTER)
			penX = -0.5f * getStringWidth(text);
		else if (alignH == AlignH.RIGHT)
			penX = -getStringWidth(text);
		float top = alignV == AlignV.CENTER ? 0.5f * mLineHeight : mLineHeight;
		float texW = mMaterial != null ? mMaterial.mWidth : 1;
		float texH = mMaterial != null ? mMaterial.mHeight : 1;

		ZMesh mesh = new ZMesh();
		mesh.allocMesh(text.length() * 4, text.length() * 2, false);
		mesh.setMaterial(mMaterial);
		ZVector p = new ZVector();
		for (int i = 0; i < text.length(); i++)
		{
			C3dCharacter c = mCharacters.get(text.charAt(i));
			if (c == null)
				continue;
			if (c.w > 0 && c.h > 0)
			{
				float x1 = (penX + c.xOffset) * pixel, x2 = x1 + c.w * pixel;
				float y1 = (top - c.yOffset) * pixel, y2 = y1 - c.h * pixel;
				int v = mesh.getNbVerts();
				p.set(x1, y1, 0);
				mesh.addVertex(p, null, c.u1 / texW, c.v1 / texH);
				p.set(x2, y1, 0);
				mesh.addVertex(p, null, c.u2 / texW, c.v1 / texH);
				p.set(x2, y2, 0);
				mesh.addVertex(p, null, c.u2 / texW, c.v2 / texH);
				p.set(x1, y2, 0);
				mesh.addVertex(p, null, c.u1 / texW, c.v2 / texH);
				mesh.addFace(v, v + 2, v + 1);
				mesh.addFace(v, v + 3, v + 2);
			}
			penX += c.xAdvance;
		}
		return mesh;
	}
}
