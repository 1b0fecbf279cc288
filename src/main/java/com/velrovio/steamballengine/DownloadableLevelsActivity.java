/*
 * Lists the levels offered by the server and lets the user pick one to download. onCreate wires
 * the list and the sort spinner first, then asks the game's NetClient for the list, so mHandler
 * and mAdapter exist before the answer can arrive. The answer is posted to the UI thread, copied
 * into mLevels and sorted. The adapter shows that same list object, so every change is made in
 * place and followed by notifyDataSetChanged. Choosing a row opens a detail dialog whose Download
 * button starts the download and closes the activity.
 */
package com.velrovio.steamballengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The server's levels (NetClient.loadLevelsList), sorted by date, rating or downloads as the
 * spinner says. A pick shows the level's details; Download hands its id to NetClient.downloadLevel.
 */
public class DownloadableLevelsActivity extends Activity implements NetClient.LevelsListHandler
{
	/** Spinner positions, in the order of the spinner's entries. */
	static final int sortByDate = 0;
	static final int sortByRating = 1;
	static final int sortByDownloads = 2;

	protected Handler mHandler;
	/**
	 * The adapter wraps this exact list, so it must be cleared and refilled, never replaced by a
	 * new list, or the view would keep showing the old one.
	 */
	protected List<NetClient.DownloadableLevel> mLevels = new ArrayList<NetClient.DownloadableLevel>();
	/**
	 * Holds the spinner position; it matches the constants only because the spinner entries are
	 * built in date, rating, downloads order.
	 */
	protected int mSortKey = sortByDate;
	protected LevelsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.downloadablelevels_listview);
		// Created on the UI thread, so runnables posted to it from the network callback run on the
		// UI thread.
		mHandler = new Handler();

		ListView list = (ListView) findViewById(R.id.levelslistview);
		mAdapter = new LevelsAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes mLevels directly, which is valid because the adapter
				// displays this list in the same order.
				showDownloadDialog(mLevels.get(position));
			}
		});

		Spinner spinner = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<CharSequence> sortAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, new CharSequence[] {
						getString(R.string.download_sort_by_date),
						getString(R.string.download_sort_by_rating),
						getString(R.string.download_sort_by_downloads) });
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(sortAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The comparator reads mSortKey on every comparison, so it must be set before
				// sortLevels runs.
				mSortKey = position;
				sortLevels();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		((GameActivity) GameActivity.instance).mGame.netClient.loadLevelsList(this, this);
	}

	/** NetClient calls this on its worker thread; the list is updated on the UI thread. */
	@Override
	public void onLevelsListReceived(final List<NetClient.DownloadableLevel> levels)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Clearing and refilling in place keeps the adapter's reference valid.
				mLevels.clear();
				mLevels.addAll(levels);
				sortLevels();
			}
		});
	}

	/** Newest, best rated or most downloaded first. */
	protected void sortLevels()
	{
		// Each case compares b to a, so larger values come first. For ratings 3.5 and 4.0,
		// Float.compare(4.0, 3.5) is positive, which puts 4.0 ahead.
		Collections.sort(mLevels, new Comparator<NetClient.DownloadableLevel>()
		{
			public int compare(NetClient.DownloadableLevel a, NetClient.DownloadableLevel b)
			{
				switch (mSortKey)
				{
				case sortByRating:
					return Float.compare(b.rating, a.rating);
				case sortByDownloads:
					// Int difference gives descending order: with 10 and 25 downloads, 25 - 10 =
					// 15 is positive, so 25 comes first.
					return b.downloads - a.downloads;
				default:
					// Covers sortByDate and any other key, using the reversed natural order of the
					// date values.
					return b.date.compareTo(a.date);
				}
			}
		});
		// Collections.sort reorders the adapter's own list, so a notification alone refreshes the
		// rows.
		mAdapter.notifyDataSetChanged();
	}

	protected void showDownloadDialog(final NetClient.DownloadableLevel level)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_level_download, null);
		((TextView) view.findViewById(R.id.leveldownload_name)).setText(level.name);
		((RatingBar) view.findViewById(R.id.leveldownload_rating)).setRating(level.rating);
		((TextView) view.findViewById(R.id.leveldownload_nbratings)).setText(String.format("(%d)", level.nbratings));
		((TextView) view.findViewById(R.id.leveldownload_version)).setText(
				getString(R.string.dlg_confirm_download_version) + ": " + level.version);
		((TextView) view.findViewById(R.id.leveldownload_author)).setText(
				getString(R.string.dlg_confirm_download_by) + " " + level.author);
		((TextView) view.findViewById(R.id.leveldownload_date)).setText(
				getString(R.string.dlg_confirm_download_date) + ": " + level.date);
		((TextView) view.findViewById(R.id.leveldownload_downloads)).setText(
				getString(R.string.dlg_confirm_download_downloads) + ": " + level.downloads);
		// A level nobody has finished has highscore 0.
		((TextView) view.findViewById(R.id.leveldownload_highscore)).setText(
				getString(R.string.dlg_confirm_download_highscore) + ": "
						+ (level.highscore > 0 ? Game.formatGameTime(level.highscore) : "-"));

		new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_confirm_download_title)
				.setView(view)
				.setPositiveButton(R.string.dlg_confirm_download_download, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The download's progress and error dialogs show on the game activity,
						// so the list closes.
						NetClient.downloadLevel(level.id);
						// The level id is handed over before the activity closes.
						finish();
					}
				})
				.setNegativeButton(R.string.dlg_confirm_download_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				})
				.create()
				.show();
	}

	/** One downloadablelevel_item row per level. */
	class LevelsAdapter extends ArrayAdapter<NetClient.DownloadableLevel>
	{
		LevelsAdapter()
		{
			// Passing mLevels, not a copy, is what ties the adapter to the activity's list.
			super(DownloadableLevelsActivity.this, R.layout.downloadablelevel_item, mLevels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as is, so every field below must be set for each position,
			// or stale text from another level would show.
			View row = convertView;
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.downloadablelevel_item, parent, false);
			NetClient.DownloadableLevel level = getItem(position);
			((TextView) row.findViewById(R.id.DownloadableLevelName)).setText(level.name);
			((TextView) row.findViewById(R.id.DownloadableAuthor)).setText(
					getString(R.string.dlg_confirm_download_by) + " " + level.author);
			((RatingBar) row.findViewById(R.id.DownloadableRatingBar)).setRating(level.rating);
			((TextView) row.findViewById(R.id.DownloadableNbRatings)).setText(String.format("(%d)", level.nbratings));
			((TextView) row.findViewById(R.id.DownloadableDate)).setText(Game.formatGetDate(level.date));
			return row;
		}
	}
}
