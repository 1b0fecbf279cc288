/*
 * Shows a one-row, three-icon popup for choosing the editor camera's drag sub-mode. A tap sets the
 * drag mode to CAMERA together with pan, move or zoom, then returns to the main toolbar, where the
 * camera icon shows that sub-mode's tile.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;

public class EditorMenuPopupCamera extends EditorMenuPopup {
	private static final int idMove = 1;
	private static final int idPan = 0;
	private static final int idZoom = 2;

	public EditorMenuPopupCamera() {
		// With three columns, the icons span x -0.6 to 0.6.
		mNbIconRows = 1;
		mNbIconColumns = 3;
		
		// The tile positions (1,2), (2,2) and (3,2) match the tiles the main toolbar uses for pan,
		// move and zoom.
		mItems.add(new IconItemPopup(idPan, R.string.tool_pan, 0, 0, false,
				1, 2, 0, null));

		mItems.add(new IconItemPopup(idMove, R.string.tool_move, 1, 0, false,
				2, 2, 0, null));
		mItems.add(new IconItemPopup(idZoom, R.string.tool_zoom, 2, 0, false,
				3, 2, 0, null));
	}

	@Override
	public void onItemSelected(ZMenu.Item item) {
		super.onItemSelected(item);

		GameActivity activity = (GameActivity) ZActivity.instance;
		LevelEditor editor = (LevelEditor) activity.mGame.mLevel;

		switch (item.mID) {
		case idPan:
			editor.mDragMode = LevelEditor.DragMode.CAMERA;
			editor.mDragModeCamera = LevelEditor.DragModeCamera.PAN;
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		case idMove:
			editor.mDragMode = LevelEditor.DragMode.CAMERA;
			editor.mDragModeCamera = LevelEditor.DragModeCamera.MOVE;
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		case idZoom:
			editor.mDragMode = LevelEditor.DragMode.CAMERA;
			editor.mDragModeCamera = LevelEditor.DragModeCamera.ZOOM;
			ZActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		default:
			break;
		}
	}
}
