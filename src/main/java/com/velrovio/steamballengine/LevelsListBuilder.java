/*
 * Builds ordered lists of LevelMetaData for each level group that the menus offer. The tutorial,
 * easy, medium and hard groups wrap raw resource ids in a fixed order, so list position is the
 * order shown in the level pickers. The editor and downloaded groups scan the game's levels
 * directory for XML files with a given name prefix, and keep only the entries whose initFromFile
 * succeeds. Every call returns a new LinkedList with new LevelMetaData objects, so callers may
 * keep or change it without affecting later calls.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.List;

public class LevelsListBuilder {
	/**
	 * Returns the tutorial levels in play order; the same add-in-order pattern fixes the order of
	 * the easy, medium and hard lists below.
	 */
	public static List<LevelMetaData> TutorialList() {
		List<LevelMetaData> list = new LinkedList<LevelMetaData>();
		list.add(new LevelMetaData(R.raw.level_tuto_01));
		list.add(new LevelMetaData(R.raw.level_tuto_02));
		list.add(new LevelMetaData(R.raw.level_tuto_03));
		list.add(new LevelMetaData(R.raw.level_tuto_04));
		list.add(new LevelMetaData(R.raw.level_tuto_05));
		return list;
	}

	public static List<LevelMetaData> EasyList() {
		List<LevelMetaData> list = new LinkedList<LevelMetaData>();
		list.add(new LevelMetaData(R.raw.level_easy_01_zigzag));
		list.add(new LevelMetaData(R.raw.level_easy_02_tiny_labyrinth));
		list.add(new LevelMetaData(R.raw.level_easy_03_platforms));
		list.add(new LevelMetaData(R.raw.level_easy_04_pyramid_easy));
		list.add(new LevelMetaData(R.raw.level_easy_05_tobogan));
		return list;
	}

	public static List<LevelMetaData> MediumList() {
		List<LevelMetaData> list = new LinkedList<LevelMetaData>();
		list.add(new LevelMetaData(R.raw.level_medium_01_platforms2));
		list.add(new LevelMetaData(R.raw.level_medium_02_pyramid_medium));
		list.add(new LevelMetaData(R.raw.level_medium_03_tobogan_reverse));
		list.add(new LevelMetaData(R.raw.level_medium_04_platforms3));
		list.add(new LevelMetaData(R.raw.level_medium_05_labyrinth));
		return list;
	}

	public static List<LevelMetaData> HardList() {
		List<LevelMetaData> list = new LinkedList<LevelMetaData>();
		list.add(new LevelMetaData(R.raw.level_hard_01_pyramid_spiral));
		list.add(new LevelMetaData(R.raw.level_hard_02_big_labyrinth));
		list.add(new LevelMetaData(R.raw.level_hard_03_spiral));
		list.add(new LevelMetaData(R.raw.level_hard_04_pyramid_hard));
		list.add(new LevelMetaData(R.raw.level_hard_05_bridge_hard));
		return list;
	}

	/**
	 * Delegates to EditorList, so both names give the same scan of local level files.
	 */
	public static List<LevelMetaData> EditorList_ForEditor() {
		return EditorList();
	}

	public static List<LevelMetaData> EditorList() {
		List<LevelMetaData> list = new LinkedList<LevelMetaData>();
		// The directory comes from the running GameActivity's game object, so this needs
		// ZActivity.instance to be a GameActivity with mLevelsPath set.
		File dir = new File(
				((GameActivity) ZActivity.instance).mGame.mLevelsPath);
		try {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// A file passes only with both the local prefix and the .xml suffix, for
					// example local_bridge.xml; the matching is case-sensitive.
					if (!filename.startsWith("local"))
						return false;
					return filename.endsWith(".xml");
				}
			};
			// File.list returns null when the directory is missing or cannot be read; reading its
			// length then throws, and the catch below returns the empty list.
			String[] filterFiles = dir.list(filter);
			for (int i = 0; i < filterFiles.length; i++) {
				LevelMetaData item = new LevelMetaData();
				// The full path is rebuilt as levelsPath/filename; files that initFromFile rejects
				// are skipped, so the result can be shorter than the number of matching names.
				if (item.initFromFile(String.format("%s/%s",
						((GameActivity) ZActivity.instance).mGame.mLevelsPath,
						filterFiles[i]))) {
					list.add(item);
				}
			}
		} catch (Exception e) {
			// do nothing if list cannot be built
		}
		return list;
	}

	/**
	 * Same scan as EditorList, but for files named downloaded*.xml; on any exception it returns
	 * whatever was added before the failure.
	 */
	public static List<LevelMetaData> DownloadedList() {
		List<LevelMetaData> list = new LinkedList<LevelMetaData>();
		File dir = new File(
				((GameActivity) ZActivity.instance).mGame.mLevelsPath);
		try {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (!filename.startsWith("downloaded"))
						return false;
					return filename.endsWith(".xml");
				}
			};
			String[] filterFiles = dir.list(filter);
			for (int i = 0; i < filterFiles.length; i++) {
				LevelMetaData item = new LevelMetaData();
				if (item.initFromFile(String.format("%s/%s",
						((GameActivity) ZActivity.instance).mGame.mLevelsPath,
						filterFiles[i]))) {
					list.add(item);
				}
			}
		} catch (Exception e) {
			// do nothing if list cannot be built
		}
		return list;
	}
}
