/*
 * Drives the game through Host from the splash into the options screen, changes three settings
 * there and checks where each change shows up. The changes reach the default shared preferences at
 * once, but GameActivity's static fields only take them after going back to the game. Leaving then
 * reloads the textures at the higher size and drops the media player. The @After puts the statics
 * back to the values set there.
 */
package com.velrovio.steamballengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.velrovio.Lib3D.ZMenu;
import com.velrovio.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The options through Host: OptionsScreen's settings are stored, read back on leaving, and hi-def reloads the textures. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
	/**
	 * The statics live for the whole JVM, so without this reset the values this test leaves behind
	 * would carry into later tests.
	 */
	@After
	public void restoreStatics()
	{
		GameActivity.prefsSound = true;
		GameActivity.prefsHiDef = false;
		GameActivity.prefsPlayerName = "player";
	}

	@Test
	public void changesAreStoredAndReadBackOnLeaving() throws Exception
	{
		Host host = new Host();
		host.waitMs(100);
		host.tap(0, 0);
		host.waitMs(400);
		assertTrue(host.game.mMediaPlayer.isPlaying());
		assertEquals(128, host.game.mScene.getMaterial("floor").mWidth);
		ZMenu.Item options = host.game.mScene.getMenu().mItems.get(2);
		host.tap((options.xMin + options.xMax) / 2, (options.yMin + options.yMax) / 2);
		host.waitMs(400);
		assertTrue(host.started.get() instanceof OptionsScreen);
		String keys = "";
		ListAdapter rows = ((OptionsScreen) host.started.get()).getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			keys += ((Preference) rows.getItem(i)).getKey() + " ";
		// A row with no key prints as "null", so the rows picked below are index 1 for sound, 5
		// for highdef and 8 for player_name.
		assertEquals("null sound vibrate null highpoly highdef null online player_name ", keys);

		host.pick(1);
		host.pick(5);
		host.pick(8);
		host.type("edit", "Ann");
		host.button("OK");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.game).getBoolean("sound", true));
		assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(host.game).getString("player_name", null));
		assertTrue(host.describe().contains("[Ann]"));
		// The stored value is already false here, but the static still holds the old true until
		// the screen is left.
		assertTrue(GameActivity.prefsSound);

		host.back();
		host.waitMs(100);
		assertNull(host.started);
		assertFalse(GameActivity.prefsSound);
		assertTrue(GameActivity.prefsHiDef);
		assertEquals("Ann", GameActivity.prefsPlayerName);
		// Hi-def turns the floor's 128 width into 256, and sound off leaves no media player.
		assertEquals(256, host.game.mScene.getMaterial("floor").mWidth);
		assertNull(host.game.mMediaPlayer);
		host.stop();
	}
}
