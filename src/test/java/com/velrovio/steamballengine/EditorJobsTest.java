/*
 * Opens the level editor from the main menu through Host and drives it as a player would: icon
 * taps, popup items, drags in viewport units, the back key and dialog buttons. tap() waits for the
 * menu shown to be IDLE and then presses the centre of the item with that id; a LONG press opens
 * the icon's popup instead of applying the tool. Results are read from LevelEditor's fields, the
 * private selection fields by reflection, and from files in the game's levels folder.
 */
package com.velrovio.steamballengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velrovio.Lib3D.ZMenu;
import com.velrovio.stubs.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The level editor's jobs from the main menu's Level Editor, by touches on the icons
 * (EditorMenuMain and its popups), drags on the level, the back key and the dialogs' buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest
{
	// the tool column's icons, then the popups' items (EditorMenuMain, EditorMenuPopup*)
	static final int FILE = 0, CAMERA = 1, SELECT = 2, TYPE = 3, HEIGHT = 4, LONG = 1000;
	/**
	 * Item ids inside the camera popup.
	 */
	static final int PAN = 0, MOVE = 1, ZOOM = 2;
	/**
	 * Height popup ids: the corner toggles, split and link. SW = 0 and NW = 2 also match the
	 * indexes used by getHeight.
	 */
	static final int SW = 0, SE = 1, NW = 2, DIV12 = 11, LINK = 20;
	/**
	 * Type popup ids: the cell types and an orientation.
	 */
	static final int START = 17, GOAL = 18, ORIENTATION_2 = 52;
	/**
	 * File popup ids.
	 */
	static final int LOAD = 0, SAVE = 1, NEW = 5, DELETE = 6;

	/**
	 * Created by the first open(). Every test calls open() first, so stop() can call host.stop()
	 * without a null check.
	 */
	Host host;

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void selectTapPicksTheCellUnderItAndDragWidens() throws Exception
	{
		LevelEditor e = open();
		tap(SELECT);
		host.tap(0.05f, 0.05f); // the camera looks at the grid's middle, (16,16)
		// All four values are 16: the start and end of the selection are the same cell.
		assertArrayEquals(new int[] { 16, 16, 16, 16 }, selection(e));
		// The end cell is looked up before the drag. The drag must widen the selection from
		// (16,16) to that cell.
		Cell end = e.getNearestViewportCell(0.8f, 0.6f);
		host.drag(0.05f, 0.05f, 0.8f, 0.6f, 200);
		assertArrayEquals(new int[] { 16, 16, end.getX(), end.getY() }, selection(e));
		assertTrue("right and up on the screen", end.getX() > 16 && end.getY() > 16);
	}

	@Test
	public void cameraPopupPicksPanMoveAndZoomForDrags() throws Exception
	{
		LevelEditor e = open();
		tap(CAMERA, LONG);
		assertTrue(menu() instanceof EditorMenuPopupCamera);
		tap(MOVE);
		// A MOVE drag of 0.2 across the screen must shift the camera target by 0.2 × 16 × 0.5 =
		// 1.6 against the finger, and leave y as it was.
		float x = e.mCameraX, y = e.mCameraY;
		host.drag(0, 0, 0.2f, 0, 200); // the ground follows the finger: the target goes left
		assertEquals(x - 0.2f * 16 * 0.5f, e.mCameraX, 1e-3f);
		assertEquals(y, e.mCameraY, 1e-3f);

		tap(CAMERA, LONG);
		tap(ZOOM);
		host.drag(0, 0, 0, 0.2f, 200);
		assertTrue(e.mCameraDistance < 16 && e.mCameraDistance > e.mCameraDistanceMin);

		tap(CAMERA, LONG);
		tap(PAN);
		float panX = e.mCameraPanX, panZ = e.mCameraPanZ;
		// The PAN drag crosses axes: the screen's x of 0.3 lowers mCameraPanZ by 0.3, and its y of
		// −0.2 raises mCameraPanX by 0.2.
		host.drag(0, 0, 0.3f, -0.2f, 200);
		assertEquals(panZ - 0.3f, e.mCameraPanZ, 1e-3f);
		assertEquals(panX + 0.2f, e.mCameraPanX, 1e-3f);
		assertEquals(LevelEditor.DragModeCamera.PAN, e.mDragModeCamera);
	}

	@Test
	public void heightDragStepsCornersAsThePopupSays() throws Exception
	{
		LevelEditor e = open();
		tap(SELECT);
		// The drag selects (16,16) and its neighbour so that both become floor. The tap then
		// narrows the selection to (16,16) alone for the height edit.
		host.drag(0.05f, 0.05f, 0.2f, 0.05f, 100);
		tap(TYPE); // floor, the default type
		host.tap(0.05f, 0.05f);
		tap(HEIGHT, LONG);
		assertTrue(menu() instanceof EditorMenuPopupEdit);
		tap(LINK);
		back();
		host.drag(0.5f, -0.6f, 0.5f, 0.4f, 200); // up 1.0 in moves of 0.1: a step each 0.3
		StaticCell c = (StaticCell) e.getCell(16, 16), east = (StaticCell) e.getCell(17, 16);
		// Three steps give 3 × 0.25 = 0.75 on all four corners. LINK raises the east cell's
		// corners 0 and 2, SW and NW, which are the ones it shares with (16,16).
		assertArrayEquals(new float[] { 0.75f, 0.75f, 0.75f, 0.75f }, heights(c), 0);
		assertArrayEquals("linked", new float[] { 0.75f, 0, 0.75f, 0 }, heights(east), 0);
		assertFalse(c.div12);

		tap(HEIGHT, LONG);
		// Turning SW, SE and NW off leaves only corner 3. Then DIV12 is switched on and LINK
		// switched off.
		tap(SW);
		tap(SE);
		tap(NW);
		tap(DIV12);
		tap(LINK);
		back();
		host.drag(0.5f, 0.4f, 0.5f, 0, 200); // down 0.4: one step
		// One step of 0.25 down on corner 3 only: 0.75 − 0.25 = 0.5. Unlinked, the east cell keeps
		// its heights.
		assertArrayEquals(new float[] { 0.75f, 0.75f, 0.75f, 0.5f }, heights(c), 0);
		assertArrayEquals("not linked", new float[] { 0.75f, 0, 0.75f, 0 }, heights(east), 0);
		assertTrue(c.div12);
	}

	@Test
	public void typePopupPicksTypeAndOrientationTheIconApplies() throws Exception
	{
		LevelEditor e = open();
		tap(SELECT);
		host.tap(0.05f, 0.05f);
		tap(TYPE, LONG);
		assertTrue(menu() instanceof EditorMenuPopupType);
		tap(GOAL);
		tap(ORIENTATION_2);
		back();
		// Choosing in the popup only sets the tool. The cell is still empty until the TYPE icon is
		// tapped.
		assertTrue(e.getCell(16, 16) instanceof EmptyCellEdit);
		tap(TYPE);
		assertEquals(2, ((GoalCell) e.getCell(16, 16)).materialOrientation);
		assertTrue(e.mModified);
	}

	@Test
	public void fileNewSaveLoadDelete() throws Exception
	{
		LevelEditor e = open();
		tap(SELECT);
		host.tap(0.05f, 0.05f);
		tap(TYPE);
		tap(FILE);
		tap(NEW);
		// NEW asks for confirmation first, and OK clears the floor cell placed above.
		assertEquals(host.game.getString(R.string.confirm_new_file_title), shadowOf(host.dialog()).getTitle());
		host.button("OK");
		assertTrue(e.getCell(16, 16) instanceof EmptyCellEdit);

		tap(FILE);
		tap(SAVE);
		// The empty level fails the level check, so no file is written and the error dialog shows.
		assertEquals(host.game.getString(R.string.level_check_err_title), shadowOf(host.dialog()).getTitle());
		host.button("OK");
		saveLevel("Mine");
		File saved = new File(e.mFilename);
		assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("<level name=\"Mine\" author=\"me\""));
		assertFalse(e.mModified);
		tap(FILE);
		tap(SAVE); // as a new file
		// With overwrite unchecked, Save writes a new local1.xml and keeps the first file.
		host.type("leveloverwrite_cb", "false");
		host.button("Save");
		assertEquals("local1.xml", new File(e.mFilename).getName());
		assertTrue(saved.exists());

		File text = new File(host.game.mGame.mLevelsPath, "local_text.xml");
		// A 2 × 2 text level: 'S' is the start, and '#' is a static cell of height 0.5.
		Files.write(text.toPath(), ("<textlevel name=\"T\"><celltemplate index=\"S\" type=\"start\"/><celltemplate index=\"#\" type=\"static\" h=\"0.5\"/>"
				+ "<textline value=\"S#\"/><textline value=\" #\"/></textlevel>").getBytes());
		tap(FILE);
		tap(LOAD);
		// Sorted, because the dialog's order is not asserted. Text levels carry a "(TEXT) "
		// prefix, and both saves of "Mine" are listed.
		assertArrayEquals(new CharSequence[] { "(TEXT) T", "Mine", "Mine" }, sorted(shadowOf((android.app.AlertDialog) host.dialog()).getItems()));
		host.pick(indexOf("(TEXT) T"));
		assertEquals("T", e.mName);
		assertTrue(e.getCell(15, 16) instanceof StartCell);
		// The first text row lands on y 16 and the second on y 15, from x 15, so 'S' is at (15,16)
		// and the lower '#' is at (16,15).
		assertEquals(0.5f, e.getCell(16, 15).getHeight(0), 0); // rows from the top, centred in 32 x 32

		tap(FILE);
		tap(LOAD);
		host.pick(indexOf("Mine"));
		File loaded = new File(e.mFilename);
		tap(FILE);
		tap(DELETE);
		// OK on the confirmation deletes only the loaded file; the text level stays.
		host.button("OK");
		assertFalse(loaded.exists());
		assertTrue(text.exists());
	}

	@Test
	public void backAutosavesAndTheEditorReopensIt() throws Exception
	{
		open();
		// Back from the editor writes autosave.xml, even for an empty level, and returns to the
		// main menu.
		back(); // from the empty level
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
		File autosave = new File(host.game.mGame.mLevelsPath, "autosave.xml");
		assertTrue(new String(Files.readAllBytes(autosave.toPath())).startsWith("<level"));
		LevelEditor e = open();
		assertFalse(e.mModified);
		tap(SELECT);
		host.tap(0.05f, 0.05f);
		tap(TYPE);
		back();
		e = open();
		// The reopened editor loads the autosave: the one floor cell is back, and the unsaved mark
		// survives.
		assertEquals(1, count(e, StaticCell.class)); // centred again
		assertTrue(e.mModified);
	}

	@Test
	public void savedLevelPlaysUnderNewGameEditorLevels() throws Exception
	{
		open();
		saveLevel("Mine");
		back();
		tap(MenuMain.idNewGame);
		tap(MenuNewGame.idEditor);
		host.waitMs(100);
		// The saved level is the only entry under New Game's editor levels.
		assertArrayEquals(new CharSequence[] { "Mine" }, shadowOf((android.app.AlertDialog) host.dialog()).getItems());
		host.pick(0);
		LevelPlay level = (LevelPlay) host.game.mGame.mLevel;
		assertEquals("Mine", level.mName);
		assertTrue(host.waitFor(() -> level.getState() == LevelPlay.State.PLAYING, 20000));
		host.tilt(0, 3, 9.3f); // towards the goal, east of the start
		assertTrue(host.waitFor(() -> host.game.mGame.mState == Game.State.LEVELCOMPLETE, 20000));
	}

	@Test
	public void failedSaveKeepsTheEditsUnsavedAndTheGridWhole() throws Exception
	{
		LevelEditor e = open();
		saveLevel("Mine");
		tap(SELECT);
		host.tap(0.05f, 0.05f);
		tap(HEIGHT);
		host.drag(0.5f, -0.6f, 0.5f, 0.4f, 200); // an edit
		// a disk with no room left, then a folder: the file can't be opened
		for (String file : new String[] { "/dev/full", host.game.mGame.mLevelsPath })
		{
			// "/dev/full" accepts the open but fails the write because the disk is full. The
			// levels folder cannot be opened as a file. In both cases the edit must stay marked
			// unsaved and the grid must stay 32 wide.
			e.mFilename = file;
			tap(FILE);
			tap(SAVE);
			host.button("Save");
			assertTrue(e.mModified);
			assertEquals(32, e.mSizeX);
		}
	}

	/** Start at (16,16) and goal east of it with the select and type tools, then File Save as name by "me". */
	void saveLevel(String name)
	{
		tap(SELECT);
		host.tap(0.05f, 0.05f);
		tap(TYPE, LONG);
		tap(START);
		back();
		tap(TYPE);
		// A tap 0.2 to the right picks the cell east of (16,16), where the goal goes.
		host.tap(0.2f, 0.05f);
		tap(TYPE, LONG);
		tap(GOAL);
		back();
		tap(TYPE);
		tap(FILE);
		tap(SAVE);
		// Fields are filled in by their view resource names.
		host.type("levelname_edit", name);
		host.type("levelauthor_edit", "me");
		host.button("Save");
	}

	/** Main menu Level Editor (after the splash screen). */
	LevelEditor open() throws Exception
	{
		if (host == null)
		{
			host = new Host();
			// 6000 ms takes the game past the splash screen to the main menu.
			host.waitMs(6000);
		}
		tap(MenuMain.idLevelEditor);
		return (LevelEditor) host.game.mGame.mLevel;
	}

	ZMenu menu()
	{
		return host.game.mScene.getMenu();
	}

	/** A tap (or a press of ms) on the shown menu's item id, once the menu takes touches. */
	void tap(int id, int... ms)
	{
		// Taps are only sent once the menu is IDLE, for up to 100 frames, since a menu that is
		// entering or exiting does not take them.
		for (int t = 0; t < 100 && menu().mState != ZMenu.State.IDLE; t++)
			host.waitMs(Host.FRAME_MS);
		for (ZMenu.Item i : menu().mItems)
			if (i.mID == id)
			{
				// A press of ms[0] when given, else one frame. The 700 ms that follow let the
				// press act and the next menu come in.
				host.press((i.xMin + i.xMax) / 2, (i.yMin + i.yMax) / 2, ms.length > 0 ? ms[0] : Host.FRAME_MS);
				host.waitMs(700);
				return;
			}
		// The error message lists what Host shows, to help find a wrong id.
		throw new AssertionError("no item " + id + " in " + host.describe());
	}

	void back()
	{
		host.back();
		host.waitMs(400);
	}

	int indexOf(String name)
	{
		return java.util.Arrays.asList(shadowOf((android.app.AlertDialog) host.dialog()).getItems()).indexOf(name);
	}

	static CharSequence[] sorted(CharSequence[] items)
	{
		java.util.Arrays.sort(items, (a, b) -> a.toString().compareTo(b.toString()));
		return items;
	}

	static int count(LevelEditor e, Class<?> type)
	{
		int n = 0;
		// The editor grid is 32 × 32.
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				n += type.isInstance(e.getCell(x, y)) ? 1 : 0;
		return n;
	}

	static float[] heights(Cell c)
	{
		return new float[] { c.getHeight(0), c.getHeight(1), c.getHeight(2), c.getHeight(3) };
	}

	/** The selected rectangle's start and end cells. */
	static int[] selection(LevelEditor e) throws Exception
	{
		int[] s = new int[4];
		// Read by reflection in start X, start Y, end X, end Y order.
		String[] names = { "mSelectionStartX", "mSelectionStartY", "mSelectionEndX", "mSelectionEndY" };
		for (int i = 0; i < 4; i++)
		{
			Field f = LevelEditor.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			s[i] = f.getInt(e);
		}
		return s;
	}
}
