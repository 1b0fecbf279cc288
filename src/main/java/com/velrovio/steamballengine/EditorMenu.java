package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZFont;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

/**
 * Base of the editor's toolbar and popups: menus of square icons. The subclasses place each icon
 * (xMin..yMax) and then call one of IconItem's init methods.
 */
public class EditorMenu extends ZMenu
{
	/** The "tools" material is an atlas of 8 columns by 4 rows of square tiles. */
	static final int toolsColumns = 8;
	static final int toolsRows = 4;
	/** Icons that are not selected are drawn half transparent. */
	static final float unselectedAlpha = 0.5f;

	/**
	 * An icon: a cell's texture ("elevator", "bumper"), a floor tile or a tool tile, with an
	 * optional label at its bottom edge.
	 */
	public class IconItem extends ZMenu.Item
	{
		public LevelEditor mLevelEditor;
		protected boolean mSelected;
		protected ZInstance mIconInstance;
		protected ZInstance mTextInstance;

		/** The whole texture of the cellType material, turned by rotation quarter turns. */
		public void init(int id, int nameResourceID, boolean selected, String cellType, int rotation,
				LevelEditor levelEditor)
		{
			// corners 0 (left, bottom), 1 (right, bottom), 2 (left, top), 3 (right, top); v runs
			// down the image
			float[] u = { 0.0f, 1.0f, 0.0f, 1.0f };
			float[] v = { 1.0f, 1.0f, 0.0f, 0.0f };
			for (int i = 0; i < (rotation & 3); i++)
			{
				turn(u);
				turn(v);
			}
			initIcon(id, nameResourceID, selected, cellType, u, v, levelEditor);
		}

		/** The floor atlas tile of a static cell, as StaticCell.getTexUV maps it. */
		public void initCell(int id, int nameResourceID, boolean selected, int staticMaterialIndex,
				int rotation, LevelEditor levelEditor)
		{
			float[] u = new float[4];
			float[] v = new float[4];
			StaticCell.getTexUV(staticMaterialIndex, rotation, u, v);
			initIcon(id, nameResourceID, selected, "floor", u, v, levelEditor);
		}

		/** Tile (toolX, toolY) of the tools atlas, counted from its left and top. */
		public void initTool(int id, int nameResourceID, boolean selected, int toolX, int toolY,
				LevelEditor levelEditor)
		{
			float[] u = new float[4];
			float[] v = new float[4];
			getToolUV(toolX, toolY, u, v);
			initIcon(id, nameResourceID, selected, "tools", u, v, levelEditor);
		}

		/**
		 * A tools atlas tile a third of the icon's size, centred on the origin; the caller adds it
		 * to the scene and places it.
		 */
		public ZInstance initToolInstance(int toolX, int toolY)
		{
			float[] u = new float[4];
			float[] v = new float[4];
			getToolUV(toolX, toolY, u, v);
			return createInstance("tools", u, v, (xMax - xMin) / 6.0f, (yMax - yMin) / 6.0f);
		}

		@Override
		public void updateIdle(int time)
		{
			super.updateIdle(time);
			if (mIconInstance != null)
				mIconInstance.setAlpha(mSelected ? 1.0f : unselectedAlpha);
		}

		@Override
		public void destroy()
		{
			super.destroy();
			GameActivity.instance.mScene.remove(mIconInstance);
			GameActivity.instance.mScene.remove(mTextInstance);
			mIconInstance = null;
			mTextInstance = null;
		}

		private void initIcon(int id, int nameResourceID, boolean selected, String material, float[] u,
				float[] v, LevelEditor levelEditor)
		{
			mID = id;
			mSelected = selected;
			mLevelEditor = levelEditor;
			float x = (xMin + xMax) * 0.5f;
			float y = (yMin + yMax) * 0.5f;

			mIconInstance = createInstance(material, u, v, (xMax - xMin) * 0.5f, (yMax - yMin) * 0.5f);
			mIconInstance.setTranslation(new ZVector(x, y, 0.0f));
			mIconInstance.setAlpha(selected ? 1.0f : unselectedAlpha);
			GameActivity.instance.mScene.add2D(mIconInstance);

			if (nameResourceID != 0)
			{
				GameActivity activity = (GameActivity) GameActivity.instance;
				ZMesh mesh = activity.mFontSmall.createStringMesh(activity.mRenderer,
						activity.getResources().getString(nameResourceID), ZFont.AlignH.CENTER,
						ZFont.AlignV.BOTTOM);
				mTextInstance = new ZInstance(mesh);
				mTextInstance.setAlpha(true);
				mTextInstance.setTranslation(new ZVector(x, yMin, -1.0f));
				GameActivity.instance.mScene.add2D(mTextInstance);
			}
		}
	}

	/** Corner texture coordinates of tools atlas tile (toolX, toolY). */
	static void getToolUV(int toolX, int toolY, float[] u, float[] v)
	{
		float uMin = (float) toolX / toolsColumns;
		float uMax = (float) (toolX + 1) / toolsColumns;
		float vMin = (float) toolY / toolsRows;
		float vMax = (float) (toolY + 1) / toolsRows;
		u[0] = uMin;
		u[1] = uMax;
		u[2] = uMin;
		u[3] = uMax;
		v[0] = vMax;
		v[1] = vMax;
		v[2] = vMin;
		v[3] = vMin;
	}

	/** Turns corner values a quarter turn clockwise, as the cells' orientation does. */
	static void turn(float[] c)
	{
		float c0 = c[0];
		c[0] = c[1];
		c[1] = c[3];
		c[3] = c[2];
		c[2] = c0;
	}

	/** A textured quad of half size (halfX, halfY) centred on the origin. */
	static ZInstance createInstance(String material, float[] u, float[] v, float halfX, float halfY)
	{
		ZMesh mesh = new ZMesh();
		mesh.allocMesh(4, 2, false);
		mesh.setMaterial(material, GameActivity.instance);
		mesh.addVertex(new ZVector(-halfX, -halfY, 0.0f), null, u[0], v[0]);
		mesh.addVertex(new ZVector(halfX, -halfY, 0.0f), null, u[1], v[1]);
		mesh.addVertex(new ZVector(-halfX, halfY, 0.0f), null, u[2], v[2]);
		mesh.addVertex(new ZVector(halfX, halfY, 0.0f), null, u[3], v[3]);
		mesh.addFace(0, 1, 3);
		mesh.addFace(0, 3, 2);
		ZInstance instance = new ZInstance(mesh);
		// the atlases have transparent parts
		instance.setAlpha(true);
		return instance;
	}
}
