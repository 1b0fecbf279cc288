/*
 * Builds the level editor's main toolbar: a column of five icons down the left edge of the screen
 * for select, camera, height, cell type and file. Each icon's highlight, tile or cell preview is
 * read from the current LevelEditor's drag mode, camera sub-mode and edit cell settings. A tap
 * changes the editor's mode and then replaces the menu with a fresh EditorMenuMain so the icons
 * match the new state. A long touch opens the matching popup menu instead. The back key autosaves
 * and returns the game to the main menu.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZRenderer;

public class EditorMenuMain extends EditorMenu {
	private static final int idCamera = 1;
	private static final int idSelect = 2;
	private static final int idType = 3;
	private static final int idFile = 0;
	private static final int idHeight = 4;

	public EditorMenuMain(LevelEditor levelEditor) {
		// A null argument makes the constructor fetch the editor from the running GameActivity's
		// current level, which is how every handler here rebuilds the menu.
		if (levelEditor == null) {
			GameActivity activity = (GameActivity) ZActivity.instance;
			levelEditor = (LevelEditor) activity.mGame.mLevel;
		}

		mItems.add(new IconItemMain(idSelect, R.string.tool_select, 0,
				levelEditor.mDragMode == LevelEditor.DragMode.SELECT, 0, 2));

		// Camera tool
		int toolPositionX = 0, toolPositionY = 0;
		int stringID = 0;
		// Picks the camera icon's tile and label from the camera sub-mode, so the toolbar shows
		// pan (1,2), move (2,2) or zoom (3,2), the same tiles the camera popup uses.
		switch (levelEditor.mDragModeCamera) {
		case PAN:
			toolPositionX = 1;
			toolPositionY = 2;
			stringID = R.string.tool_pan;
			break;
		case MOVE:
			toolPositionX = 2;
			toolPositionY = 2;
			stringID = R.string.tool_move;
			break;
		case ZOOM: 
			toolPositionX = 3;
			toolPositionY = 2;
			stringID = R.string.tool_zoom;
			break;
		}
		mItems.add(new IconItemMain(idCamera, stringID, 1,
				levelEditor.mDragMode == LevelEditor.DragMode.CAMERA, toolPositionX, toolPositionY));
		
		mItems.add(new IconItemMain(idHeight, R.string.tool_height, 2,
				levelEditor.mDragMode == LevelEditor.DragMode.HEIGHT, 4, 2));

		// Cell type 2 always previews with rotation 0; other types use the editor's orientation.
		int rotation = levelEditor.mEditCellType != 2 ? levelEditor.mEditCellOrientation : 0;
		
		// Types 100 and 101 preview a named cell. Any other type is previewed by a static material
		// index equal to type plus variant, e.g. type 3 with variant 1 gives index 4.
		if (levelEditor.mEditCellType == 100) {
			mItems.add(new IconItemMain(idType, R.string.tool_type, 3, false,
					"elevator", rotation, levelEditor));
		} else if (levelEditor.mEditCellType == 101) {
			mItems.add(new IconItemMain(idType, R.string.tool_type, 3, false,
					"bumper", rotation, levelEditor));
		} else {
			mItems.add(new IconItemMain(idType, R.string.tool_type, 3, false,
					levelEditor.mEditCellType + levelEditor.mEditCellVariant, rotation,
					levelEditor));
		}
		mItems.add(new IconItemMain(idFile, R.string.tool_file, 4, false, 5, 2));

	}

	/**
	 * Each toolbar icon is a 0.4 by 0.4 square pinned to the left screen edge and stacked downward
	 * by order. For example, with a screen ratio of 1.5, x runs from -1.5 to -1.1; order 0 spans y
	 * 0.6 to 1.0, and order 4 spans y -1.0 to -0.6.
	 */
	class IconItemMain extends EditorMenu.IconItem {
		public IconItemMain(int id, int nameResourceID, int order,
				boolean selected, String cellType, int rotation,
				LevelEditor levelEditor) {
			xMin = -1 * ZRenderer.getScreenRatioF();
			xMax = xMin + 0.4f;
			yMax = 1.0f - (order * 0.4f);
			yMin = yMax - 0.4f;
			// A rotation of -1 is turned into 0 before the named-cell preview is set up.
			rotation = rotation == -1 ? 0 : rotation;
			init(id, nameResourceID, selected, cellType, rotation, levelEditor);
		}

		public IconItemMain(int id, int nameResourceID, int order,
				boolean selected, int toolPositionX, int toolPositionY) {
			xMin = -1 * ZRenderer.getScreenRatioF();
			xMax = xMin + 0.4f;
			yMax = 1.0f - (order * 0.4f);
			yMin = yMax - 0.4f;
			initTool(id, nameResourceID, selected, toolPositionX, toolPositionY, null);
		}
		public IconItemMain(int id, int nameResourceID, int order,
				boolean selected, int staticMaterialIndex, int rotation,
				LevelEditor levelEditor) {
			xMin = -1 * ZRenderer.getScreenRatioF();
			xMax = xMin + 0.4f;
			yMax = 1.0f - order * 0.4f;
			yMin = yMax - 0.4f;
			initCell(id, nameResourceID, selected, staticMaterialIndex, rotation, levelEditor);
		}
	};
	
	@Override
	public void onItemSelected(ZMenu.Item item) {
		// The base handler runs before the editor state is changed and the menu is replaced.
		super.onItemSelected(item);

		GameActivity activity = (GameActivity) GameActivity.instance;
		LevelEditor levelEditor = (LevelEditor) activity.mGame.mLevel;

		switch (item.mID) {
		case idSelect:
			levelEditor.mDragMode = LevelEditor.DragMode.SELECT;
			// Rebuilding the menu is what moves the highlight to the newly chosen tool.
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;

		case idCamera:
			levelEditor.mDragMode = LevelEditor.DragMode.CAMERA;
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;

		case idHeight:
			levelEditor.mDragMode = LevelEditor.DragMode.HEIGHT;
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;

		case idType:
			// The editor applies its selectionSetType step, and the rebuilt menu then shows the
			// current cell preview.
			levelEditor.selectionSetType();
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		case idFile:
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupFile());
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onItemLongTouched(ZMenu.Item item) {
		// Returns true when the long touch was handled; an unknown id returns false so the event
		// is not consumed.
		boolean ret = true;

		GameActivity activity = (GameActivity) GameActivity.instance;
		LevelEditor levelEditor = (LevelEditor) activity.mGame.mLevel;

		switch (item.mID) {
		case idSelect:
			levelEditor.mDragMode = LevelEditor.DragMode.SELECT;
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		case idCamera:
			levelEditor.mDragMode = LevelEditor.DragMode.CAMERA;
			// The camera and height long touches set the drag mode before opening their popups, so
			// the toolbar shown when the popup closes already highlights that tool.
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupCamera());
			break;
		case idHeight:
			levelEditor.mDragMode = LevelEditor.DragMode.HEIGHT;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupEdit());
			break;
		// A long touch on the type icon opens the type picker without changing the drag mode.
		case idType:
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idFile:
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupFile());
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}
	
	@Override
	public boolean handleBackKey()
	{
		GameActivity activity = (GameActivity) GameActivity.instance;
		LevelEditor levelEditor = (LevelEditor)activity.mGame.mLevel;
		
		 // Autosave
		levelEditor.autoSave();
		
		// Leave editor
		((GameActivity)GameActivity.instance).mGame.setState(Game.State.MAINMENU);
		destroy();
		// Returning true marks the back key as consumed.
		return true;
	}
}
