/*
 * Runs the MainScreen activity under Robolectric through Host, which advances time in milliseconds
 * and feeds in taps, the back key and dialog buttons. The PlayJobsTest helpers skip the splash
 * screen, tap a main-menu row by its index and read the camera position. The last test edits
 * ReleaseSettings.instance directly to reach the full-version and expiry gates.
 */
package com.velrovio.steamball;

import static com.velrovio.steamballengine.PlayJobsTest.camera;
import static com.velrovio.steamballengine.PlayJobsTest.skipSplash;
import static com.velrovio.steamballengine.PlayJobsTest.start;
import static com.velrovio.steamballengine.PlayJobsTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.velrovio.Lib3D.ZVector;
import com.velrovio.steamballengine.Game;
import com.velrovio.steamballengine.GameActivity;
import com.velrovio.steamballengine.LevelPlay;
import com.velrovio.steamballengine.MenuMain;
import com.velrovio.steamballengine.R;
import com.velrovio.steamballengine.ReleaseSettings;
import com.velrovio.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** MainScreen through Host: the start, About and Quit, the release gates. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/** MainMenu's rows, top to bottom. */
	static final int DOWNLOAD = 3, EDITOR = 4, ABOUT = 5, QUIT = 6;

	@Test
	public void launcherGoesFromSplashToMainMenu() throws Exception
	{
		Host host = new Host();
		assertTrue(host.game instanceof MainScreen);
		// The splash screen is still up at 4900 ms and the main menu is up by 5100 ms, so the
		// switch falls between the two.
		host.waitMs(4900);
		assertEquals(Game.State.SPLASHSCREEN, host.game.mGame.mState);
		host.waitMs(200);
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
		assertTrue(host.game.mScene.getMenu() instanceof MenuMain);
		// Seven rows; the DOWNLOAD to QUIT constants index into them.
		assertEquals(7, host.game.mScene.getMenu().mItems.size());
		host.stop();
	}

	@Test
	public void tapSkipsSplashToMenuOverOrbitingLevelWithMusic() throws Exception
	{
		Host host = start();
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
		assertEquals(LevelPlay.State.MENU_BACKGROUND, ((LevelPlay) host.game.mGame.mLevel).getState());
		// The camera's x moves by more than 0.01 within 500 ms, which shows the level is orbiting
		// behind the menu.
		ZVector before = camera(host);
		host.waitMs(500);
		assertNotEquals(before.get(0), camera(host).get(0), 0.01f);
		// The player is read by reflection from GameActivity's declared field mMediaPlayer, which
		// is why setAccessible is needed.
		java.lang.reflect.Field music = GameActivity.class.getDeclaredField("mMediaPlayer");
		music.setAccessible(true);
		assertTrue(((MediaPlayer) music.get(host.game)).isPlaying());
		host.stop();
	}

	@Test
	public void aboutOkReturnsToMenuAndBackQuits() throws Exception
	{
		Host host = start();
		tapItem(host, ABOUT);
		assertEquals(host.game.getString(R.string.about_title), shadowOf(host.dialog()).getTitle());
		// OK closes About and the main menu comes back. The back key on that menu then finishes
		// the activity.
		host.button("OK");
		host.waitMs(400);
		assertTrue(host.game.mScene.getMenu() instanceof MenuMain);
		assertFalse(host.game.isFinishing());
		host.back();
		host.waitMs(400);
		assertTrue(host.game.isFinishing());
		host.stop();

		// A second Host is needed here because the first activity is already finishing.
		host = start();
		tapItem(host, QUIT);
		assertTrue(host.game.isFinishing());
		host.stop();
	}

	@Test
	public void releaseGatesShowFullVersionAndExpiryDialogs() throws Exception
	{
		Host host = new Host();
		ReleaseSettings settings = ReleaseSettings.instance;
		// Editor and downloads are switched off, and the expiry date is set one day (86400000 ms)
		// ahead so that no dialog shows at start.
		settings.EDITOR = false;
		settings.DOWNLOAD_LEVELS = false;
		settings.bCheckMaxDate = true;
		Date buildMaxDate = settings.maxDate;
		settings.maxDate = new Date(System.currentTimeMillis() + 86400000L);
		skipSplash(host);
		assertNull(host.dialog());
		String fullVersion = host.game.getString(R.string.full_version_required_title);
		tapItem(host, EDITOR);
		assertEquals(fullVersion, shadowOf(host.dialog()).getTitle());
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
		host.button("OK");
		host.waitMs(400);
		tapItem(host, DOWNLOAD);
		assertEquals(fullVersion, shadowOf(host.dialog()).getTitle());
		// No download screen was started, because the gate stopped it.
		assertNull(host.started);
		// The build's own date comes back before the OK. After that OK the test expects the
		// expired dialog, and its OK finishes the activity.
		settings.maxDate = buildMaxDate;
		host.button("OK");
		assertEquals(host.game.getString(R.string.expired_title), shadowOf(host.dialog()).getTitle());
		host.button("OK");
		assertTrue(host.game.isFinishing());
		host.stop();
	}
}
