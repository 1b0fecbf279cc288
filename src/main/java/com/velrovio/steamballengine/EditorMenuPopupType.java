/*
 * Builds the level editor's popup for choosing the cell type, variant and orientation that the
 * editor places next, and applies the choice. The constructor reads mEditCellType,
 * mEditCellVariant and mEditCellOrientation from the current LevelEditor to lay out a grid of icon
 * items and highlight the ones that match. onItemSelected writes the chosen value back into those
 * same fields and then installs a fresh EditorMenuPopupType. The next layout, including which
 * orientation row appears, is therefore derived from the updated state. The menu keeps no
 * selection of its own; the LevelEditor fields are the only state the two methods share.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;

public class EditorMenuPopupType extends EditorMenuPopup {
	/**
	 * Item IDs only identify which icon was tapped. They are distinct so the switch in
	 * onItemSelected can tell them apart, and they are not the cell type codes: idTypeStart is 17,
	 * while the Start type it sets is 0.
	 */
	private final static int idTypeEmpty = 16;
	private final static int idTypeStart = 17;
	private final static int idTypeGoal = 18;
	private final static int idTypeSwitchBlue = 22;
	private final static int idTypeSwitchRed = 23;
	private final static int idTypeBlockerBlue = 24;
	private final static int idTypeBlockerRed = 25;
	private final static int idTypeAccelerator = 26;
	private final static int idTypeStatic0 = 30;
	private final static int idTypeStatic1 = 31;
	private final static int idTypeStatic2 = 32;
	private final static int idTypeStatic3 = 33;
	private final static int idTypeStatic4 = 34;
	private final static int idTypeStatic5 = 35;
	private final static int idTypeStatic6 = 36;
	private final static int idTypeStatic7 = 37;
	private final static int idTypeElevator = 40;
	private final static int idTypeBumper = 41;
	/**
	 * Orientation IDs 50 to 57 correspond in order to orientations 0 to 7, and idOrientationRandom
	 * maps to orientation -1.
	 */
	private final static int idOrientation0 = 50;
	private final static int idOrientation1 = 51;
	private final static int idOrientation2 = 52;
	private final static int idOrientation3 = 53;
	private final static int idOrientation4 = 54;
	private final static int idOrientation5 = 55;
	private final static int idOrientation6 = 56;
	private final static int idOrientation7 = 57;
	private final static int idOrientationRandom = 58;

	public EditorMenuPopupType() {
		// The cast requires the running game's level to be a LevelEditor; any other level type
		// throws ClassCastException here.
		LevelEditor level = (LevelEditor) ((GameActivity) ZActivity.instance).mGame.mLevel;
		// The grid has 8 columns and 5 rows. In each item the third argument steps through columns
		// 0 to 7 and the fourth through rows 0 to 4.
		mNbIconRows = 5;
		mNbIconColumns = 8;
		// Row 0 holds the basic types. Their highlight tests compare only the type code, because
		// onItemSelected always gives these types variant 0. The row order differs from the code
		// order: the blue blocker uses code 7 and the red blocker code 6.
		mItems.add(new IconItemPopup(idTypeEmpty, 0, 0, 0, level.mEditCellType == 2, 2, 0, level));
		mItems.add(new IconItemPopup(idTypeStart, 0, 1, 0, level.mEditCellType == 0, 0, 0, level));
		mItems.add(new IconItemPopup(idTypeGoal, 0, 2, 0, level.mEditCellType == 1, 1, 0, level));
		mItems.add(new IconItemPopup(idTypeSwitchBlue, 0, 3, 0, level.mEditCellType == 4, 4, 0, level));
		mItems.add(new IconItemPopup(idTypeSwitchRed, 0, 4, 0, level.mEditCellType == 5, 5, 0, level));
		mItems.add(new IconItemPopup(idTypeBlockerBlue, 0, 5, 0, level.mEditCellType == 7, 7, 0, level));
		mItems.add(new IconItemPopup(idTypeBlockerRed, 0, 6, 0, level.mEditCellType == 6, 6, 0, level));
		mItems.add(new IconItemPopup(idTypeAccelerator, 0, 7, 0, level.mEditCellType == 3, 3, 0, level));
		// Row 1 holds the eight static variants, all sharing type 8. The highlight test also
		// checks mEditCellVariant, and the icon argument is 8 plus the variant, giving 8 to 15.
		mItems.add(new IconItemPopup(idTypeStatic0, 0, 0, 1, level.mEditCellType == 8 && level.mEditCellVariant == 0, 8, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic1, 0, 1, 1, level.mEditCellType == 8 && level.mEditCellVariant == 1, 9, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic2, 0, 2, 1, level.mEditCellType == 8 && level.mEditCellVariant == 2, 10, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic3, 0, 3, 1, level.mEditCellType == 8 && level.mEditCellVariant == 3, 11, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic4, 0, 4, 1, level.mEditCellType == 8 && level.mEditCellVariant == 4, 12, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic5, 0, 5, 1, level.mEditCellType == 8 && level.mEditCellVariant == 5, 13, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic6, 0, 6, 1, level.mEditCellType == 8 && level.mEditCellVariant == 6, 14, 0, level));
		mItems.add(new IconItemPopup(idTypeStatic7, 0, 7, 1, level.mEditCellType == 8 && level.mEditCellVariant == 7, 15, 0, level));
		// Row 2 offers elevator (type 100) and bumper (type 101), which pass a model name instead
		// of a numbered icon.
		mItems.add(new IconItemPopup(idTypeElevator, 0, 0, 2, level.mEditCellType == 100, "elevator", 0, level));
		mItems.add(new IconItemPopup(idTypeBumper, 0, 1, 2, level.mEditCellType == 101, "bumper", 0, level));
		// The orientation rows depend on the current type. Elevator and bumper get a random entry
		// and orientations 0 to 3, empty (type 2) gets none, and every other type gets
		// orientations 0 to 7.
		if (level.mEditCellType == 100) {
			// The random entry passes no level and a separate set of icon arguments. It is
			// highlighted when the orientation is -1.
			mItems.add(new IconItemPopup(idOrientationRandom, 0, 1, 3, level.mEditCellOrientation == -1, 4, 0, 0, null));
			mItems.add(new IconItemPopup(idOrientation0, 0, 2, 3, level.mEditCellOrientation == 0, "elevator", 0, level));
			mItems.add(new IconItemPopup(idOrientation1, 0, 3, 3, level.mEditCellOrientation == 1, "elevator", 1, level));
			mItems.add(new IconItemPopup(idOrientation2, 0, 4, 3, level.mEditCellOrientation == 2, "elevator", 2, level));
			mItems.add(new IconItemPopup(idOrientation3, 0, 5, 3, level.mEditCellOrientation == 3, "elevator", 3, level));
		} else if (level.mEditCellType == 101) {
			mItems.add(new IconItemPopup(idOrientationRandom, 0, 1, 3, level.mEditCellOrientation == -1, 4, 0, 0, null));
			mItems.add(new IconItemPopup(idOrientation0, 0, 2, 3, level.mEditCellOrientation == 0, "bumper", 0, level));
			mItems.add(new IconItemPopup(idOrientation1, 0, 3, 3, level.mEditCellOrientation == 1, "bumper", 1, level));
			mItems.add(new IconItemPopup(idOrientation2, 0, 4, 3, level.mEditCellOrientation == 2, "bumper", 2, level));
			mItems.add(new IconItemPopup(idOrientation3, 0, 5, 3, level.mEditCellOrientation == 3, "bumper", 3, level));
		} else if (level.mEditCellType != 2) {
			if (ReleaseSettings.instance.ads) {
				// With the ads flag set, the random entry is left out and the eight orientations
				// fit in row 3 alone. The icon argument, type plus variant, reproduces the current
				// type's icon from row 0 or row 1. For example, static variant 3 gives 8 + 3 = 11
				// and accelerator gives 3 + 0 = 3, and that icon is shown at each orientation.
				mItems.add(new IconItemPopup(idOrientation0, 0, 0, 3, level.mEditCellOrientation == 0, level.mEditCellType + level.mEditCellVariant, 0, level));
				mItems.add(new IconItemPopup(idOrientation1, 0, 1, 3, level.mEditCellOrientation == 1, level.mEditCellType + level.mEditCellVariant, 1, level));
				mItems.add(new IconItemPopup(idOrientation2, 0, 2, 3, level.mEditCellOrientation == 2, level.mEditCellType + level.mEditCellVariant, 2, level));
				mItems.add(new IconItemPopup(idOrientation3, 0, 3, 3, level.mEditCellOrientation == 3, level.mEditCellType + level.mEditCellVariant, 3, level));
				mItems.add(new IconItemPopup(idOrientation4, 0, 4, 3, level.mEditCellOrientation == 4, level.mEditCellType + level.mEditCellVariant, 4, level));
				mItems.add(new IconItemPopup(idOrientation5, 0, 5, 3, level.mEditCellOrientation == 5, level.mEditCellType + level.mEditCellVariant, 5, level));
				mItems.add(new IconItemPopup(idOrientation6, 0, 6, 3, level.mEditCellOrientation == 6, level.mEditCellType + level.mEditCellVariant, 6, level));
				mItems.add(new IconItemPopup(idOrientation7, 0, 7, 3, level.mEditCellOrientation == 7, level.mEditCellType + level.mEditCellVariant, 7, level));
			} else {
				// Without the ads flag, the random entry sits in column 1 of row 3 and is the only
				// item here given a text resource. Orientations 0 to 3 fill columns 2 to 5 of row
				// 3, and orientations 4 to 7 fill the same columns of row 4.
				mItems.add(new IconItemPopup(idOrientationRandom, R.string.tool_random_orientation, 1, 3, level.mEditCellOrientation == -1, 4, 0, 0, null));
				mItems.add(new IconItemPopup(idOrientation0, 0, 2, 3, level.mEditCellOrientation == 0, level.mEditCellType + level.mEditCellVariant, 0, level));
				mItems.add(new IconItemPopup(idOrientation1, 0, 3, 3, level.mEditCellOrientation == 1, level.mEditCellType + level.mEditCellVariant, 1, level));
				mItems.add(new IconItemPopup(idOrientation2, 0, 4, 3, level.mEditCellOrientation == 2, level.mEditCellType + level.mEditCellVariant, 2, level));
				mItems.add(new IconItemPopup(idOrientation3, 0, 5, 3, level.mEditCellOrientation == 3, level.mEditCellType + level.mEditCellVariant, 3, level));
				mItems.add(new IconItemPopup(idOrientation4, 0, 2, 4, level.mEditCellOrientation == 4, level.mEditCellType + level.mEditCellVariant, 4, level));
				mItems.add(new IconItemPopup(idOrientation5, 0, 3, 4, level.mEditCellOrientation == 5, level.mEditCellType + level.mEditCellVariant, 5, level));
				mItems.add(new IconItemPopup(idOrientation6, 0, 4, 4, level.mEditCellOrientation == 6, level.mEditCellType + level.mEditCellVariant, 6, level));
				mItems.add(new IconItemPopup(idOrientation7, 0, 5, 4, level.mEditCellOrientation == 7, level.mEditCellType + level.mEditCellVariant, 7, level));
			}
		}
	}

	/**
	 * Runs the base handling first, then updates the LevelEditor edit fields for the tapped ID. It
	 * then replaces the scene's menu with a new instance, so highlights and orientation rows are
	 * rebuilt from the new state. An ID not listed in the switch gets only the base handling.
	 */
	@Override
	public void onItemSelected(ZMenu.Item item) {
		super.onItemSelected(item);
		// Same cast as in the constructor; the level must be a LevelEditor.
		LevelEditor level = (LevelEditor) ((GameActivity) ZActivity.instance).mGame.mLevel;
		switch (item.mID) {
		// Picking a basic or static type sets the type and variant but leaves mEditCellOrientation
		// unchanged. A previously chosen orientation, including -1 for random, therefore carries
		// over to the new type.
		case idTypeEmpty:
			level.mEditCellType = 2;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStart:
			level.mEditCellType = 0;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeGoal:
			level.mEditCellType = 1;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeSwitchBlue:
			level.mEditCellType = 4;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeSwitchRed:
			level.mEditCellType = 5;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeBlockerBlue:
			level.mEditCellType = 7;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeBlockerRed:
			level.mEditCellType = 6;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeAccelerator:
			level.mEditCellType = 3;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;

		// Every static variant shares type 8 and differs only in mEditCellVariant, which the
		// constructor adds to 8 to choose the icon. Variant 7, for example, gives icon 15.
		case idTypeStatic0:
			level.mEditCellType = 8;
			level.mEditCellVariant = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic1:
			level.mEditCellType = 8;
			level.mEditCellVariant = 1;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic2:
			level.mEditCellType = 8;
			level.mEditCellVariant = 2;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic3:
			level.mEditCellType = 8;
			level.mEditCellVariant = 3;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic4:
			level.mEditCellType = 8;
			level.mEditCellVariant = 4;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic5:
			level.mEditCellType = 8;
			level.mEditCellVariant = 5;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic6:
			level.mEditCellType = 8;
			level.mEditCellVariant = 6;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeStatic7:
			level.mEditCellType = 8;
			level.mEditCellVariant = 7;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;

		// Elevator and bumper also reset the orientation to 0, which keeps it within the 0 to 3
		// their row offers. Without the reset, a leftover 4 to 7 from a static type would leave no
		// orientation item highlighted.
		case idTypeElevator:
			level.mEditCellType = 100;
			level.mEditCellVariant = 0;
			level.mEditCellOrientation = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idTypeBumper:
			level.mEditCellType = 101;
			level.mEditCellVariant = 0;
			level.mEditCellOrientation = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;

		// Orientation picks change only mEditCellOrientation; the type and variant stay. The
		// rebuilt menu shows the same orientation row with the new choice highlighted.
		case idOrientation0:
			level.mEditCellOrientation = 0;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idOrientation1:
			level.mEditCellOrientation = 1;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idOrientation2:
			level.mEditCellOrientation = 2;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idOrientation3:
			level.mEditCellOrientation = 3;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		// Orientations 4 to 7 appear only for types other than elevator, bumper and empty, so
		// these cases are reached only from that layout.
		case idOrientation4:
			level.mEditCellOrientation = 4;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idOrientation5:
			level.mEditCellOrientation = 5;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idOrientation6:
			level.mEditCellOrientation = 6;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		case idOrientation7:
			level.mEditCellOrientation = 7;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;
		// The value -1 means random orientation, which is what the random entry's highlight test
		// checks for.
		case idOrientationRandom:
			level.mEditCellOrientation = -1;
			ZActivity.instance.mScene.setMenu(new EditorMenuPopupType());
			break;

		}
	}
}
