/*
 * Drives MainScreen through Host against the local test server at host.server. The tests also fill
 * that server directly with HTTP form posts before touching the UI. tapItem waits for a menu class
 * to be IDLE and then taps an item. list and rows read ListViews in the activity Host started
 * last. Settings changed by the error test are reset after each test.
 */
package com.velrovio.steamballengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZVector;
import com.velrovio.stubs.GameServerStandIn;
import com.velrovio.stubs.Host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Submit score, high scores, downloads, net errors and offline, and the editor's upload, from MainScreen with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest
{
	Host host;

	@Before
	public void start() throws Exception
	{
		host = new Host();
		// The id −1 matches no item, so this only waits for the idle main menu.
		tapItem(MenuMain.class, -1); // the main menu is up
	}

	@After
	public void stop()
	{
		host.stop();
		// Reset after every test, because the error test turns them off.
		GameActivity.prefsOnline = true;
		ReleaseSettings.instance.fullVersion = true;
	}

	@Test
	public void submitScoreOpensLeaderboardWithTheEntry() throws Exception
	{
		// A rival's score of 100 on level 6 is seeded so that the leaderboard has two rows. Ann's
		// row is expected at rank 2.
		post("command=submitscore&user_id=rival&player_name=Bob&levelid=6&score=100&tries=1&comment=");
		finishLevel(MenuNewGame.idEasy, "Zigzag", false); // id 6
		tapItem(MenuGameComplete.class, 1); // Submit score
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		// No rating bar shows for level 6, while a level over 200 gets one.
		assertEquals(null, host.dialog().findViewById(R.id.levelrating_bar));
		host.type("playername_edit", "Ann");
		host.type("scorecomment_edit", "easy");
		host.button("Submit");
		assertTrue(host.waitFor(() -> rows(android.R.id.list) == 2, 10000));
		Map<?, ?> row = (Map<?, ?>) list(android.R.id.list).getItem(1);
		assertEquals("Ann", row.get("player"));
		assertEquals("2", row.get("rank"));
		assertEquals(Game.formatGameTime(level().mTimer), row.get("score"));
		// The comment is shown in quotes.
		assertEquals("\"easy\"", row.get("comment"));
	}

	@Test
	public void highScoresListTheServersEntries() throws Exception
	{
		// Lower scores rank first: Cid's 7000 shows as "7.0s" at rank 1 and Bob's 9000 as "9.0s"
		// at rank 2.
		post("command=submitscore&user_id=u1&player_name=Bob&levelid=7&score=9000&tries=3&comment=slow");
		post("command=submitscore&user_id=u2&player_name=Cid&levelid=7&score=7000&tries=1&comment=");
		tapItem(MenuMain.class, MenuMain.idHighScores);
		tapItem(MenuHighScores.class, MenuHighScores.idEasy);
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		host.pick(1); // Tiny labyrinth, id 7
		assertTrue(host.waitFor(() -> rows(android.R.id.list) == 2, 10000));
		assertEquals(LeaderboardActivity.class, host.started.get().getClass());
		for (int i = 0; i < 2; i++)
		{
			Map<?, ?> row = (Map<?, ?>) list(android.R.id.list).getItem(i);
			assertEquals(i == 0 ? "Cid" : "Bob", row.get("player"));
			assertEquals(String.valueOf(i + 1), row.get("rank"));
			assertEquals(i == 0 ? "7.0s" : "9.0s", row.get("score"));
		}
	}

	@Test
	public void editorUploadsNewLevelThenUpdatesIt() throws Exception
	{
		// a level made and saved in the editor earlier: not uploaded yet, so id 0
		Files.writeString(new File(host.game.mGame.mLevelsPath, "local1.xml").toPath(),
				tutorial("Mine").replace("id=\"1\"", "id=\"0\""));
		tapItem(MenuMain.class, MenuMain.idLevelEditor);
		tapItem(EditorMenuMain.class, 0); // File
		tapItem(EditorMenuPopupFile.class, 0); // Load
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		host.pick(0);
		LevelEditor editor = (LevelEditor) host.game.mGame.mLevel;
		assertEquals("Mine", editor.mName);
		// The first upload is given FIRST_UPLOAD_ID and a key. The second reuses them and raises
		// the version to 2.
		for (int version = 1; version <= 2; version++)
		{
			tapItem(EditorMenuMain.class, 0); // File
			tapItem(EditorMenuPopupFile.class, 2); // Upload
			assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
			host.type("levelname_edit", "Mine v" + version);
			host.button("Upload");
			String uploaded = "name=\"Mine v" + version + "\" author=\"player\" date=\"[^\"]*\" version=\"" + version + "\"";
			assertTrue(host.waitFor(() -> find(levelsList(), uploaded) != null, 10000));
			assertEquals(GameServerStandIn.FIRST_UPLOAD_ID, editor.mLevelId);
			assertTrue(editor.mLevelKey != 0);
		}
		// One level entry in all: the second upload updated the first.
		assertEquals(1, levelsList().split("<level ").length - 1);
	}

	@Test
	public void downloadListSortsStoresAndPlaysTheLevel() throws Exception
	{
		// three levels: A oldest and best rated, B most downloaded, C newest
		for (String name : new String[] { "A", "B", "C" })
		{
			String id = upload(name);
			post("command=submitscore&user_id=r&levelid=" + id + "&score=5000&tries=1&rating="
					+ (name.equals("A") ? 5 : name.equals("B") ? 1 : 3));
			for (int i = name.equals("B") ? 2 : name.equals("C") ? 1 : 0; i > 0; i--)
				post("command=leveldownload&user_id=r&full=1&levelid=" + id);
			Thread.sleep(name.equals("C") ? 0 : 1100); // dates differ by the second
		}
		tapItem(MenuMain.class, MenuMain.idDownload);
		assertTrue(host.waitFor(() -> rows(R.id.levelslistview) == 3, 10000));
		// Spinner key 0 sorts newest first (C, B, A), key 1 by rating (5, 3, 1: A, C, B), and key
		// 2 by downloads (2, 1, 0: B, C, A).
		String[] orders = { "CBA", "ACB", "BCA" }; // date, rating, downloads
		for (int key = 2; key >= 0; key--)
		{
			// A Host step command sets the spinner's selection to key.
			host.step("type Spinner01 " + key); // the sort spinner, as the start command chooses it
			host.waitMs(100);
			String order = "";
			for (int i = 0; i < 3; i++)
				order += ((NetClient.DownloadableLevel) list(R.id.levelslistview).getItem(i)).name;
			assertEquals(orders[key], order);
		}
		// The last key set is 0, date order, so row 0 is C.
		host.pick(0); // C
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		host.button("Download");
		// C was the third upload, so its id is FIRST_UPLOAD_ID + 2.
		File file = new File(host.game.mGame.mLevelsPath, "downloaded" + (GameServerStandIn.FIRST_UPLOAD_ID + 2) + ".xml");
		// Waits for the file to have bytes and for the download screen to close.
		assertTrue(host.waitFor(() -> file.length() > 0 && host.started == null, 10000));
		// Two downloads: the seeded one and this one.
		assertNotNull(find(levelsList(), "name=\"C\"[^>]* downloads=\"2\""));

		finishLevel(MenuNewGame.idDownloaded, "C", true); // the first tutorial: roll to the goal
		tapItem(MenuGameComplete.class, 1); // Submit score
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		assertNotNull(host.dialog().findViewById(R.id.levelrating_bar)); // a level over 200 is rated
		host.type("levelrating_bar", "5");
		host.button("Submit");
		assertTrue(host.waitFor(() -> rows(android.R.id.list) == 2, 10000));
		// The seeded 3 and the new 5 average to (3 + 5) / 2 = 4.0.
		assertNotNull(find(levelsList(), "name=\"C\"[^>]* rating=\"4.0\"")); // (3 + 5) / 2
	}

	@Test
	public void netErrorsAndOfflineShowTheirDialogs() throws Exception
	{
		// connection lost
		host.server.stop();
		// With the server stopped, opening a leaderboard gives the unknown network error.
		openHighScores();
		expectDialog(R.string.net_err_unknown);
		// a server that wants another protocol version
		GameServerStandIn other = new GameServerStandIn("3", GameServerStandIn.DEFAULT_QUOTA);
		ReleaseSettings.instance.netServerURL = other.start();
		openHighScores();
		expectDialog(R.string.net_err_version);
		host.back(); // the empty leaderboard
		other.stop();
		// over quota without the full version
		ReleaseSettings.instance.netServerURL = host.server.start();
		ReleaseSettings.instance.fullVersion = false;
		String id = upload("A");
		for (int i = 0; i < GameServerStandIn.DEFAULT_QUOTA; i++)
			post(NetClient.getPostText() + "&command=leveldownload&levelid=" + id);
		tapItem(MenuMain.class, MenuMain.idDownload);
		assertTrue(host.waitFor(() -> rows(R.id.levelslistview) == 1, 10000));
		host.pick(0);
		host.button("Download");
		expectDialog(R.string.over_quota);
		assertFalse(new File(host.game.mGame.mLevelsPath, "downloaded" + id + ".xml").exists());
		// online off: High Scores and Submit score
		GameActivity.prefsOnline = false;
		tapItem(MenuMain.class, MenuMain.idHighScores);
		expectDialog(R.string.net_err_disabled);
		finishLevel(MenuNewGame.idEasy, "Zigzag", false);
		tapItem(MenuGameComplete.class, 1);
		expectDialog(R.string.net_err_disabled);
	}

	/**
	 * Easy high scores, first level.
	 */
	void openHighScores() throws Exception
	{
		tapItem(MenuMain.class, MenuMain.idHighScores);
		tapItem(MenuHighScores.class, MenuHighScores.idEasy);
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		host.pick(0);
	}

	/** The dialog with that message shows; OK closes it and the main menu comes back. */
	void expectDialog(int message) throws Exception
	{
		// Waits up to 10 s for an AlertDialog with exactly that message. After OK the main menu
		// state must be back.
		String text = host.game.getString(message);
		assertTrue(text, host.waitFor(() -> host.dialog() instanceof AlertDialog
				&& text.equals(String.valueOf(shadowOf((AlertDialog) host.dialog()).getMessage())), 10000));
		host.button("OK");
		assertEquals(Game.State.MAINMENU, host.game.mGame.mState);
	}

	/** New Game, the category, the level of that name; once playing, a tilt toward +y or the ball put on the goal. */
	void finishLevel(int category, String name, boolean tilt) throws Exception
	{
		tapItem(MenuMain.class, MenuMain.idNewGame);
		tapItem(MenuNewGame.class, category);
		assertTrue(host.waitFor(() -> host.dialog() != null, 5000));
		// Picks each entry whose text equals the name.
		CharSequence[] names = shadowOf((AlertDialog) host.dialog()).getItems();
		for (int i = 0; i < names.length; i++)
			if (names[i].toString().equals(name))
				host.pick(i);
		assertTrue(host.waitFor(() -> level().getState() == LevelPlay.State.PLAYING, 20000));
		// After a second of play, tilt rolls the ball toward +y. Without tilt the device lies flat
		// and the ball is put on each goal cell's centre.
		host.waitMs(1000);
		host.tilt(tilt ? -5 : 0, 0, tilt ? 8.66f : 9.81f);
		for (int x = 0; x < level().mSizeX; x++)
			for (int y = 0; y < level().mSizeY; y++)
				if (!tilt && level().getCell(x, y) instanceof GoalCell)
					level().mBall.setPosition(new ZVector(x + 0.5f, y + 0.5f, 0.4f));
		assertTrue(host.waitFor(() -> host.game.mGame.mState == Game.State.LEVELCOMPLETE, 20000));
		assertEquals(name, level().mName);
		// The device is flat again so that later frames have no pull.
		host.tilt(0, 0, 9.81f);
	}

	LevelPlay level()
	{
		return (LevelPlay) host.game.mGame.mLevel;
	}

	/** Waits for the menu of that class to be idle, then taps the item id (none for -1). */
	void tapItem(Class<? extends ZMenu> menu, int id) throws Exception
	{
		// Waits up to 20 s. The assertion message is the menu's class name.
		assertTrue(menu.getSimpleName(), host.waitFor(() -> menu.isInstance(host.game.mScene.getMenu())
				&& host.game.mScene.getMenu().mState == ZMenu.State.IDLE, 20000));
		// Taps the centre of each item with that id; none for −1.
		for (ZMenu.Item item : host.game.mScene.getMenu().mItems)
			if (item.mID == id)
				host.tap((item.xMin + item.xMax) / 2, (item.yMin + item.yMax) / 2);
	}

	ListAdapter list(int id)
	{
		// Null when no activity was started or the view is missing, so rows() is then 0.
		ListView view = host.started == null ? null : (ListView) host.started.get().findViewById(id);
		return view == null ? null : view.getAdapter();
	}

	int rows(int id)
	{
		return list(id) == null ? 0 : list(id).getCount();
	}

	/** The first tutorial's file, renamed. */
	String tutorial(String name) throws Exception
	{
		InputStream in = host.game.getResources().openRawResource(R.raw.level_tuto_01);
		// The raw resource is read as UTF-8 with "Tutorial 1" replaced by the name.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("Tutorial 1", name);
	}

	/** Puts a level (the first tutorial, renamed) on the stand-in through its HTTP interface; returns its id. */
	String upload(String name) throws Exception
	{
		// Two posts: levelid 0 asks for a new id and key, and the reply's id and key then go with
		// the level data.
		String reply = post("command=levelupload&user_id=me&levelid=0");
		String id = find(reply, "levelid=\"(\\d+)\""), key = find(reply, "levelkey=\"(\\d+)\"");
		post("command=levelupload&user_id=me&levelid=" + id + "&levelkey=" + key + "&levelname=" + name
				+ "&levelauthor=me&leveldata=" + URLEncoder.encode(tutorial(name), "UTF-8"));
		return id;
	}

	String levelsList()
	{
		return post("command=levelslist&user_id=me");
	}

	/** A form posted to the stand-in; net_version is added. */
	String post(String form)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(host.server.getUrl()).openConnection();
			con.setDoOutput(true);
			// net_version comes from ReleaseSettings, so the server sees the protocol the game
			// uses.
			con.getOutputStream().write((form + "&net_version=" + ReleaseSettings.instance.netProtocolVersion).getBytes());
			return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// Unchecked so that post can be called inside waitFor lambdas, such as levelsList.
			throw new UncheckedIOException(e);
		}
	}

	/** The first group of regex in s, or the whole match; null when absent. */
	static String find(String s, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(s);
		// groupCount() picks group 1 when the regex has one group, else group 0, the whole match.
		// For example "levelid=\"(\\d+)\"" yields just the digits.
		return !m.find() ? null : m.group(m.groupCount());
	}
}
