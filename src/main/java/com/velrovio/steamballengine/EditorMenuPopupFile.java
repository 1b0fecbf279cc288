/*
 * Shows the editor's file popup with new, load, save, optional upload, and delete actions. Each
 * action that shows a dialog posts that work to GameActivity.handler and immediately switches back
 * to the main toolbar, so dialogs open after this handler returns. Save and upload first require
 * the level to pass checkLevelFormat.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZMenu;

public class EditorMenuPopupFile extends EditorMenuPopup {
	private static final int idLoad = 0;
	private static final int idSave = 1;
	private static final int idUpload = 2;
	private static final int idNew = 5;
	private static final int idDelete = 6;

	public EditorMenuPopupFile() {

		// Upload appears only when the release settings allow it. With upload, the grid has 6
		// columns and delete sits at x=5, leaving x=4 empty. Without it, there are 5 columns,
		// delete sits at x=4 and x=3 is empty.
		if (ReleaseSettings.instance.UPLOAD_LEVELS) {
			mNbIconRows = 1;
			mNbIconColumns = 6;
			mItems.add(new IconItemPopup(idNew, R.string.tool_file_new, 0, 0,
					false, 7, 1, 0, null));
			mItems.add(new IconItemPopup(idLoad, R.string.tool_file_load, 1, 0,
					false, 6, 2, 0, null));
			mItems.add(new IconItemPopup(idSave, R.string.tool_file_save, 2, 0,
					false, 7, 2, 0, null));
			mItems.add(new IconItemPopup(idUpload, R.string.tool_file_upload, 3,
					0, false, 5, 1, 0, null));
			mItems.add(new IconItemPopup(idDelete, R.string.tool_file_delete, 5,
					0, false, 6, 1, 0, null));
		} else {
			mNbIconRows = 1;
			mNbIconColumns = 5;
			mItems.add(new IconItemPopup(idNew, R.string.tool_file_new, 0, 0,
					false, 7, 1, 0, null));
			mItems.add(new IconItemPopup(idLoad, R.string.tool_file_load, 1, 0,
					false, 6, 2, 0, null));
			mItems.add(new IconItemPopup(idSave, R.string.tool_file_save, 2, 0,
					false, 7, 2, 0, null));
			mItems.add(new IconItemPopup(idDelete, R.string.tool_file_delete, 4,
					0, false, 6, 1, 0, null));
		}
	}

	@Override
	public void onItemSelected(ZMenu.Item item) {
		super.onItemSelected(item);

		switch (item.mID) {
		// Unsaved changes show dlgConfirmNew instead of clearing the level. Otherwise the new level is
		// created immediately.
		case idNew:
			// This editor variable is in scope for the whole switch, so the later cases reassign
			// it rather than declare their own.
			LevelEditor editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
			if (editor.mModified)
				GameActivity.handler.post(new Runnable() {
					public void run() {
						GameActivity.instance.showDialog(GameActivity.dlgConfirmNew);
					}
				});
			else
				editor.newLevel();
			// The main toolbar is restored whether the level was cleared or a confirmation dialog
			// was posted.
			GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));

			break;
		case idLoad:
			editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
			// Unsaved changes lead to a load confirmation dialog; otherwise the load dialog is
			// posted directly.
			if (editor.mModified)
				GameActivity.handler.post(new Runnable() {
					public void run() {
						GameActivity.instance.showDialog(GameActivity.dlgConfirmLoad);
					}
				});
			else
				GameActivity.handler.post(new Runnable() {
					public void run() {
						// The posted task reads the editor again when it runs instead of capturing
						// the outer variable.
						LevelEditor editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
						editor.doLoadDialog();
					}
				});

			GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		case idSave:
			editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
			// A level that fails the format check shows dlgErrLevelStartGoal and never reaches the save
			// dialog.
			if (!editor.checkLevelFormat()) {
				GameActivity.handler.post(new Runnable() {
					public void run() {
						GameActivity.instance.showDialog(GameActivity.dlgErrLevelStartGoal);
					}
				});
				// The break leaves the switch here, so no save task is posted.
				GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));
				break;
			}

			// The task looks up the current editor when it runs and opens the save dialog.
			Runnable save = new Runnable() {
				public void run() {
					LevelEditor editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
					editor.doSaveDialog();
				};
			};
			GameActivity.handler.post(save);
			GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
		case idUpload:
			editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
			// Upload uses the same format check and error dialog as save.
			if (!editor.checkLevelFormat()) {
				GameActivity.handler.post(new Runnable() {
					public void run() {
						GameActivity.instance.showDialog(GameActivity.dlgErrLevelStartGoal);
					}
				});
				GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));
				break;
			}

			Runnable upload = new Runnable() {
				public void run() {
					LevelEditor editor = (LevelEditor) ((GameActivity) GameActivity.instance).mGame.mLevel;
					editor.doUploadDialog();
				};
			};
			GameActivity.handler.post(upload);
			GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;
			
		// dlgConfirmDelete is posted without checking mModified.
		case idDelete:

			GameActivity.handler.post(new Runnable() {
					public void run() {
						GameActivity.instance.showDialog(GameActivity.dlgConfirmDelete);
					}
			});
			GameActivity.instance.mScene.setMenu(new EditorMenuMain(null));
			break;

		default:
			break;
		}
	}
}
