/*
 * Base class for the editor's centred popup menus, which lay out icons on a small grid. Subclasses
 * set the grid size, add IconItemPopup entries and handle taps. Back always returns to the main
 * editor toolbar, and the popup takes touches exclusively.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;

public class EditorMenuPopup extends EditorMenu {
	/**
	 * Subclasses must assign both grid sizes before adding items, because the item constructors
	 * read them when each item is built.
	 */
	protected int mNbIconRows = 1;
	protected int mNbIconColumns = 5;

	/**
	 * Grid cell (x, y) maps to a 0.4-unit square centred on the grid. For example, with 5 columns
	 * and 1 row, x=0 spans -1.0 to -0.6, x=4 spans 0.6 to 1.0, and y=0 spans -0.2 to 0.2.
	 */
	class IconItemPopup extends EditorMenu.IconItem {
		public IconItemPopup(int id, int nameResourceID, int x, int y,
				boolean selected, String cellType, int rotation,
				LevelEditor levelEditor) {
			xMin = (x - mNbIconColumns * 0.5f) * 0.4f;
			xMax = xMin + 0.4f;
			yMax = (mNbIconRows*0.5f - y) * 0.4f;
			yMin = yMax - 0.4f;
			init(id, nameResourceID, selected, cellType, rotation, levelEditor);
		}

		public IconItemPopup(int id, int nameResourceID, int x, int y,
				boolean selected, int staticMaterialIndex, int rotation,
				LevelEditor levelEditor) {
			xMin = (x - mNbIconColumns * 0.5f) * 0.4f;
			xMax = xMin + 0.4f;
			yMax = (mNbIconRows*0.5f - y) * 0.4f;
			yMin = yMax - 0.4f;
			initCell(id, nameResourceID, selected, staticMaterialIndex, rotation, levelEditor);
		}
		public IconItemPopup(int id, int nameResourceID, int x, int y,
				boolean selected, int toolPositionX, int toolPositionY,
				int rotation, LevelEditor levelEditor) {
			xMin = (x - mNbIconColumns * 0.5f) * 0.4f;
			xMax = xMin + 0.4f;
			yMax = (mNbIconRows*0.5f - y) * 0.4f;
			yMin = yMax - 0.4f;
			initTool(id, nameResourceID, selected, toolPositionX, toolPositionY, levelEditor);
		}
	};
	
	@Override
	public boolean handleBackKey()
	{
		ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
		destroy();
		return true;
	}
	
	@Override
	public boolean isTouchExclusive() {
		return true;
	}
}
