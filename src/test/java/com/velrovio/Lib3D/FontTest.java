package com.velrovio.Lib3D;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/** Font metrics: string width in pixels and the placement of string meshes in viewport units. */
public class FontTest
{
	static final float EPS = 1e-5f;

	static ZFont font() throws Exception
	{
		ZMaterial atlas = new ZMaterial("font");
		atlas.mWidth = 64;
		atlas.mHeight = 32;
		ZFont font = new ZFont();
		font.load(new ByteArrayInputStream("10\n65 6 8 1 1 8 0 6 0 8\n66 5 8 0 2 7 8 13 16 24\n".getBytes()), atlas);
		ZRenderer.sScreenWidth = 200;
		ZRenderer.sScreenHeight = 100;
		return font;
	}

	/** {xMin, xMax, yMin, yMax} of the mesh's vertices. */
	static float[] bounds(ZMesh mesh)
	{
		float[] b = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int i = 0; i < mesh.getNbVerts(); i++)
		{
			for (int a = 0; a < 2; a++)
			{
				b[a * 2] = Math.min(b[a * 2], mesh.mPos[i * 3 + a]);
				b[a * 2 + 1] = Math.max(b[a * 2 + 1], mesh.mPos[i * 3 + a]);
			}
		}
		return b;
	}

	@Test
	public void widthAndHeight() throws Exception
	{
		ZFont font = font();
		assertEquals(15, font.getStringWidth("AB"));
		assertEquals(15, font.getStringWidth("A?B"));
		assertEquals(10, font.getHeight());
	}

	@Test
	public void alignment() throws Exception
	{
		ZFont font = font();
		float px = 2.0f / 100;
		// centred: the line (15 px wide, 10 high) is centred on the origin
		ZMesh mesh = font.createStringMesh(null, "AB", ZFont.AlignH.CENTER, ZFont.AlignV.CENTER);
		assertEquals(8, mesh.getNbVerts());
		float[] b = bounds(mesh);
		assertEquals((-7.5f + 1) * px, b[0], EPS);
		assertEquals((-7.5f + 8 + 5) * px, b[1], EPS);
		assertEquals((5 - 2 - 8) * px, b[2], EPS);
		assertEquals((5 - 1) * px, b[3], EPS);
		// right / bottom: the pen ends at the origin, the line's bottom is y = 0
		b = bounds(font.createStringMesh(null, "AB", ZFont.AlignH.RIGHT, ZFont.AlignV.BOTTOM));
		assertEquals((-15 + 1) * px, b[0], EPS);
		assertEquals((10 - 1) * px, b[3], EPS);
		b = bounds(font.createStringMesh(null, "A", ZFont.AlignH.LEFT, ZFont.AlignV.BOTTOM));
		assertEquals(1 * px, b[0], EPS);
		// texture coordinates: atlas pixels over the atlas size, v1 at the glyph's top
		assertEquals(6 / 64f, mesh.mUV[2], EPS);
		assertEquals(0, mesh.mUV[3], EPS);
		assertEquals(24 / 32f, mesh.mUV[4 * 2 + 5], EPS);
	}
}
