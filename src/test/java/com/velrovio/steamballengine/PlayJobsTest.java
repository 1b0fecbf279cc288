/*
 * Plays the game through Host with screen taps, drags, device tilts and back presses, then checks
 * the game's state, its menus and the level's state after each step. The static helpers (start,
 * skipSplash, tapItem, playLevel, camera) are public or package-level so other tests can reuse
 * them. They all advance game time in FRAME_MS steps through until, and each wait has a bound, so
 * a test fails instead of hanging. The @After stops any Host a test started.
 */
package com.velrovio.steamballengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZVector;
import com.velrovio.stubs.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New game, play, pause and the main menu's background, from MainScreen through the Host. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest
{
	/**
	 * Kept in a field so that stop can still shut the Host down when a test fails partway through.
	 */
	Host host;

	@After
	public void stop()
	{
		if (host != null)
			host.stop();
	}

	/** Launches MainScreen, skips the splash with a tap and waits for the main menu. */
	public static Host start() throws Exception
	{
		Host host = new Host();
		skipSplash(host);
		return host;
	}

	public static void skipSplash(Host host)
	{
		host.waitMs(100);
		host.tap(0, 0);
		until(host, () -> menu(host) instanceof MenuMain && menu(host).mState == ZMenu.State.IDLE, 1000);
	}

	static ZMenu menu(Host host)
	{
		return host.game.mScene.getMenu();
	}

	/** Runs frames until cond holds, at most ms of game time. */
	static void until(Host host, BooleanSupplier cond, int ms)
	{
		// The condition is checked before each step, so a condition that already holds costs no
		// frames. The test fails only once more than ms of game time has passed, and the message
		// carries host.describe() to show the state it got stuck in.
		for (int t = 0; !cond.getAsBoolean(); t += Host.FRAME_MS)
		{
			if (t > ms)
				fail("not within " + ms + " ms: " + host.describe());
			host.waitMs(Host.FRAME_MS);
		}
	}

	/** Taps item i of the shown menu at its place, once the menu waits for a choice. */
	public static void tapItem(Host host, int i)
	{
		// The menu can be null or still animating between screens, so the tap waits until a menu
		// is present and IDLE.
		until(host, () -> menu(host) != null && menu(host).mState == ZMenu.State.IDLE, 1000);
		ZMenu.Item item = menu(host).mItems.get(i);
		// Tapping the centre of the item's bounds hits the item whatever its size.
		host.tap((item.xMin + item.xMax) / 2, (item.yMin + item.yMax) / 2);
		host.waitMs(400);
	}

	/** Main menu: New Game, the category's item (0 Tutorial, 1 Easy...), then picks level i in the list dialog. */
	static LevelPlay playLevel(Host host, int category, int i)
	{
		tapItem(host, 0);
		tapItem(host, category);
		until(host, () -> host.dialog() != null, 500);
		host.pick(i);
		return (LevelPlay) host.game.mGame.mLevel;
	}

	public static ZVector camera(Host host)
	{
		ZVector pos = new ZVector(), lookAt = new ZVector(), up = new ZVector();
		// getCamera writes into the three vectors it is given, and only the position is returned.
		host.game.mGame.getCamera(new ZVector(0, 0, -10), pos, lookAt, up);
		return pos;
	}

	static float distance(ZVector a, ZVector b)
	{
		ZVector d = new ZVector();
		d.sub(a, b);
		// The length of a minus b, which is the distance between the two points.
		return d.norme();
	}

	@Test
	public void newGameListsTheTutorialsAndPlaysThePickedOne() throws Exception
	{
		host = start();
		tapItem(host, 0);
		assertEquals(Game.State.CHOOSENEWGAME, host.game.mGame.mState);
		assertTrue(menu(host) instanceof MenuNewGame);
		tapItem(host, 0);
		until(host, () -> host.dialog() != null, 500);
		assertArrayEquals(new CharSequence[] { "Tutorial 1", "Tutorial 2", "Tutorial 3", "Tutorial 4", "Tutorial 5" },
				shadowOf((AlertDialog) host.dialog()).getItems());

		ZMenu categories = menu(host);
		host.back(); // cancels the list: the category menu comes back
		assertNull(host.dialog());
		assertEquals(Game.State.CHOOSENEWGAME, host.game.mGame.mState);
		// Cancelling builds a new MenuNewGame, so it is a different object from the one shown
		// before.
		assertTrue(menu(host) instanceof MenuNewGame && menu(host) != categories);
		tapItem(host, 0);
		until(host, () -> host.dialog() != null, 500);

		// Index 4 is the fifth entry, "Tutorial 5", and a first start counts as try 1.
		host.pick(4);
		assertEquals(Game.State.PLAYING, host.game.mGame.mState);
		LevelPlay level = (LevelPlay) host.game.mGame.mLevel;
		assertEquals("Tutorial 5", level.mName);
		assertEquals(LevelPlay.State.STARTING, level.getState());
		assertEquals(1, level.mTries);
	}

	@Test
	public void playFallRestartGoalLevelCompleteQuit() throws Exception
	{
		host = start();
		LevelPlay level = playLevel(host, 0, 0);
		assertEquals(LevelPlay.State.STARTING, level.getState());
		// The bounds of 5100 and 3100 ms cover the starting and countdown phases one after the
		// other.
		until(host, () -> level.getState() == LevelPlay.State.COUNTDOWN, 5100);
		until(host, () -> level.getState() == LevelPlay.State.PLAYING, 3100);

		// a drag turns the camera around the ball
		ZVector before = camera(host);
		host.drag(0, 0, 0.5f, 0, 200);
		assertTrue(distance(before, camera(host)) > 1);

		// tilted sideways the ball rolls off the floor, falls, and the level starts again
		float x = level.mBall.getPosition().get(0);
		// Tilts with y 5 and z 8.66, a vector of length about 10 that leans 30 degrees from z. The
		// rise in x checked below shows the ball rolled sideways.
		host.tilt(0, 5, 8.66f);
		until(host, () -> level.getState() == LevelPlay.State.FALLING, 2000);
		assertTrue(level.mBall.getPosition().get(0) > x + 0.5f);
		// Pointing along z only, the tilt lays the device flat again before the restart.
		host.tilt(0, 0, 9.81f);
		until(host, () -> level.getState() == LevelPlay.State.STARTING, 3100);
		// The restart after the fall counts a second try.
		assertEquals(2, level.mTries);

		// tilted toward the goal it reaches it, then the level complete screen shows
		until(host, () -> level.getState() == LevelPlay.State.PLAYING, 8100);
		// The tilt (-3, 0, 9.54) also has a length of about 10, and it leans about 17 degrees
		// toward negative x.
		host.tilt(-3, 0, 9.54f);
		until(host, () -> level.getState() == LevelPlay.State.GOALREACHED, 2000);
		until(host, () -> host.game.mGame.mState == Game.State.LEVELCOMPLETE, 3100);
		assertEquals(LevelPlay.State.MENU_BACKGROUND, level.getState());
		// The timer records about one to four seconds for reaching the goal.
		assertTrue(level.mTimer > 1000 && level.mTimer < 4000);
		for (int i = 0; i < 3; i++)
			assertNotNull(host.game.mGame.mTextFinished[i]);
		assertTrue(menu(host) instanceof MenuGameComplete);

		// The last item of the level complete menu leads back to the main menu, where the finish
		// texts are cleared.
		tapItem(host, menu(host).mItems.size() - 1);
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
		assertNull(host.game.mGame.mTextFinished[0]);
		assertTrue(menu(host) instanceof MenuMain);
	}

	@Test
	public void backPausesTheClockResumeGoesOnQuitLeaves() throws Exception
	{
		host = start();
		LevelPlay level = playLevel(host, 0, 0);
		until(host, () -> level.getState() == LevelPlay.State.PLAYING, 8100);
		host.waitMs(200);

		// Back while playing opens the pause menu. The level stays PLAYING, but its timer stays
		// the same for the next second.
		host.back();
		assertTrue(menu(host) instanceof MenuPause);
		int timer = level.mTimer;
		host.waitMs(1000);
		assertEquals(timer, level.mTimer);
		assertEquals(LevelPlay.State.PLAYING, level.getState());

		// Item 0 of the pause menu resumes and the timer moves again. Item 1 quits to the main
		// menu.
		tapItem(host, 0);
		host.waitMs(200);
		assertFalse(level.mPaused);
		assertTrue(level.mTimer > timer);

		host.back();
		tapItem(host, 1);
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
		assertTrue(menu(host) instanceof MenuMain);
	}

	@Test
	public void mainMenuBackgroundIsABundledLevelWithAnOrbitingCamera() throws Exception
	{
		host = start();
		List<String> names = new ArrayList<String>();
		// Only the Easy, Medium and Hard lists are collected, so a tutorial as the background
		// would fail the check.
		for (List<LevelMetaData> list : List.of(LevelsListBuilder.EasyList(), LevelsListBuilder.MediumList(), LevelsListBuilder.HardList()))
			for (LevelMetaData meta : list)
				names.add(meta.getName());
		LevelPlay level = (LevelPlay) host.game.mGame.mLevel;
		assertTrue(level.mName, names.contains(level.mName));
		assertEquals(LevelPlay.State.MENU_BACKGROUND, level.getState());

		ZVector before = camera(host);
		host.waitMs(1000);
		// With no input for a second, the camera moves by more than 0.2, which shows it orbits by
		// itself.
		assertTrue(distance(before, camera(host)) > 0.2f);
	}
}
