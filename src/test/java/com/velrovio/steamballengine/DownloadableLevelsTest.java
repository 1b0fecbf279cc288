package com.velrovio.steamballengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.velrovio.steamball.MainScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the server's level list sorts by date, rating and downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadableLevelsTest
{
	@Test
	public void listSortsByEachKey()
	{
		GameActivity game = Robolectric.buildActivity(MainScreen.class).setup().get();
		final List<NetClient.DownloadableLevel> levels = new ArrayList<NetClient.DownloadableLevel>();
		NetClient server = new NetClient()
		{
			// the list as the server's reply hands it over
			@Override
			public void loadLevelsList(Activity context, LevelsListHandler handler)
			{
				handler.onLevelsListReceived(levels);
			}
		};
		levels.add(level(server, 1, "A", "2011-01-05 10:00:00", 4.5f, 10));
		levels.add(level(server, 2, "B", "2011-03-01 09:00:00", 2.0f, 50));
		levels.add(level(server, 3, "C", "2010-12-24 08:00:00", 3.0f, 30));
		game.mGame.netClient = server;

		DownloadableLevelsActivity list = Robolectric.buildActivity(DownloadableLevelsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spinner = (Spinner) list.findViewById(R.id.Spinner01);
		ListView view = (ListView) list.findViewById(R.id.levelslistview);

		String[] expected = { "BAC", "ACB", "BCA" }; // date, rating, downloads: highest first
		for (int key = 0; key < 3; key++)
		{
			spinner.getOnItemSelectedListener().onItemSelected(spinner, null, key, key);
			ListAdapter adapter = view.getAdapter();
			String order = "";
			for (int i = 0; i < adapter.getCount(); i++)
				order += ((NetClient.DownloadableLevel) adapter.getItem(i)).name;
			assertEquals(spinner.getAdapter().getItem(key).toString(), expected[key], order);
		}
	}

	static NetClient.DownloadableLevel level(NetClient client, int id, String name, String date, float rating,
			int downloads)
	{
		NetClient.DownloadableLevel l = client.new DownloadableLevel();
		l.id = id;
		l.name = name;
		l.author = "author";
		l.date = date;
		l.rating = rating;
		l.downloads = downloads;
		return l;
	}
}
