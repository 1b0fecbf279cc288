/*
 * Shows a two-row popup of height-editing options. The top row has four corner toggles, each drawn
 * with an extra arrow that points at its corner of the cell, turned to follow the camera. The
 * second row offers two mutually exclusive diagonal choices and a link toggle. Every tap changes a
 * field on the LevelEditor and rebuilds this popup so the icons reflect the new state.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZVector;

public class EditorMenuPopupEdit extends EditorMenuPopup {
	private static final int idLink = 20;
	private static final int idSW = 0;
	private static final int idSE = 1;
	private static final int idNW = 2;
	private static final int idNE = 3;
	private static final int idDiv03 = 10;
	private static final int idDiv12 = 11;

	public EditorMenuPopupEdit() {
		mNbIconRows = 2;
		mNbIconColumns = 4;
		GameActivity activity = (GameActivity) ZActivity.instance;
		LevelEditor editor = (LevelEditor) activity.mGame.mLevel;

		// The ids equal the indices into mEditCornerSelection (SW 0, SE 1, NW 2, NE 3), which
		// onItemSelected relies on. The on-screen order is NW, NE, SW, SE.
		mItems.add(new IconItemPopupHeight(idNW,  0, 0, 0,
				editor.mEditCornerSelection[2], 2, editor));
		mItems.add(new IconItemPopupHeight(idNE, 0, 1, 0,
				editor.mEditCornerSelection[3], 3, editor));
		mItems.add(new IconItemPopupHeight(idSW, 0, 2, 0,
				editor.mEditCornerSelection[0], 0, editor));
		mItems.add(new IconItemPopupHeight(idSE, 0, 3, 0,
				editor.mEditCornerSelection[1], 1, editor));

		// Both diagonal icons are derived from mEditDiv12, so exactly one of them is drawn
		// selected.
		mItems.add(new IconItemPopup(idDiv03, 0, 0, 1, !editor.mEditDiv12, 2,
				3, 0, editor));
		mItems.add(new IconItemPopup(idDiv12, 0, 1, 1, editor.mEditDiv12, 3,
				3, 0, editor));

		// The link icon's tile switches between (5,0) when linking is on and (6,0) when it is off.
		if (editor.mEditLink)
			mItems.add(new IconItemPopup(idLink, R.string.tool_link, 3, 1,
					false, 5, 0, 0, null));
		else
			mItems.add(new IconItemPopup(idLink, R.string.tool_link, 3, 1,
					false, 6, 0, 0, null));
	}

	/**
	 * An arrow instance is added to the 2D scene when the item is built and removed in destroy, so
	 * the two calls stay paired. The first updateIdle call places the arrow right away.
	 */
	public class IconItemPopupHeight extends IconItemPopup {
		protected ZInstance mArrowInstance;
		protected int mCorner;

		public IconItemPopupHeight(int id, int nameResourceID, int x, int y,
				boolean selected, int corner, LevelEditor levelEditor) {
			super(id, nameResourceID, x, y, selected, 4, 3, 0, levelEditor);
			mCorner = corner;
			mArrowInstance = initToolInstance(4,1);
			GameActivity.instance.mScene.add2D(mArrowInstance);

			updateIdle(0);
		}

		@Override
		public void destroy() {
			super.destroy();
			GameActivity.instance.mScene.remove(mArrowInstance);
		}

		@Override
		public void updateIdle(int dtMillis) {
			super.updateIdle(dtMillis);
			// The arrow sits two thirds of the way from the icon centre toward a corner. For a 0.4
			// icon, that is about 0.133 units on each axis.
			float w = (xMax - xMin) / 2 * 2 / 3;
			float h = (yMax - yMin) / 2 * 2 / 3;
			float x = (xMax + xMin) / 2;
			float y = (yMax + yMin) / 2;
			float vx, vy;

			// Corner 0 is lower left, 1 lower right, 2 upper left, and any other value upper
			// right.
			switch (mCorner) {
			case 0:
				vx = -w;
				vy = -h;
				break;
			case 1:
				vx = w;
				vy = -h;
				break;
			case 2:
				vx = -w;
				vy = h;
				break;
			default:
				vx = w;
				vy = h;
				break;
			}

			// The offset is rotated by minus the camera's Z pan so the arrow keeps pointing at the
			// same world corner. Its vertical part is then scaled by cos(1.57 - mCameraPanX): at a
			// pan X of 1.57 it stays full length, and it shrinks as the camera tilts away. With no
			// editor, the arrow is left unrotated.
			if (mLevelEditor != null) {
				float cs = (float) Math.cos(-mLevelEditor.mCameraPanZ);
				float sn = (float) Math.sin(-mLevelEditor.mCameraPanZ);

				float rvx = vx * cs - vy * sn;
				float rvy = vy * cs + vx * sn;
				vx = rvx;
				vy = rvy;

				// Compensate the camera tilt
				cs = (float) Math.cos((double) 1.57f
						- mLevelEditor.mCameraPanX);
				vy *= cs;

			}

			mArrowInstance.setTranslation(new ZVector(x + vx, y + vy, -1));

		}
	};

	@Override
	public void onItemSelected(ZMenu.Item item) {
		super.onItemSelected(item);
		
		GameActivity activity = (GameActivity) ZActivity.instance;
		LevelEditor editor = (LevelEditor) activity.mGame.mLevel;

		switch (item.mID) {
		case idSW:
		case idSE:
		case idNW:
		case idNE:
			// Works only because the four corner ids are valid array indices.
			editor.mEditCornerSelection[item.mID] = !editor.mEditCornerSelection[item.mID];
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupEdit());
			break;
		case idDiv03:
			editor.mEditDiv12 = false;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupEdit());
			break;
		case idDiv12:
			editor.mEditDiv12 = true;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupEdit());
			break;
		case idLink:
			editor.mEditLink = !editor.mEditLink;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupEdit());
			break;
		default:
			break;
		}
	}
}
