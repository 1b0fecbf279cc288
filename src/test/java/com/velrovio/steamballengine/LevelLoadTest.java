/*
 * A MainScreen is set up before each test so that the game is running when levels load. One test
 * loads the first bundled tutorial into a LevelPlay and scans its grid. The other parses LEVEL
 * into a Level, saves it to memory, loads that copy and compares every cell.
 */
package com.velrovio.steamballengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velrovio.steamball.MainScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Levels load through LevelMetaData and Level, and Level.save writes what load reads back. */
@RunWith(RobolectricTestRunner.class)
public class LevelLoadTest
{
	@Before
	public void startGame()
	{
		// setup() takes the activity through create, start and resume.
		Robolectric.buildActivity(MainScreen.class).setup();
	}

	@Test
	public void bundledLevelLoadsWithItsCells()
	{
		// the first tutorial, as New Game: Tutorial lists it (res/raw/level_tuto_01.xml)
		LevelMetaData meta = LevelsListBuilder.TutorialList().get(0);
		assertNotNull(meta.getName());
		LevelPlay level = new LevelPlay();
		assertTrue(meta.loadLevel(level));

		assertEquals(meta.getName(), level.mName);
		assertTrue(level.mSizeX * level.mSizeY > 1);
		// Every cell is non-null. A cell whose getType() is non-null counts as solid.
		int starts = 0, goals = 0, solid = 0;
		StartCell start = null;
		for (int x = 0; x < level.mSizeX; x++)
			for (int y = 0; y < level.mSizeY; y++)
			{
				Cell c = level.getCell(x, y);
				assertNotNull(c);
				if (c instanceof StartCell)
				{
					starts++;
					start = (StartCell) c;
				}
				if (c instanceof GoalCell)
					goals++;
				if (c.getType() != null)
					solid++;
			}
		assertEquals(1, starts);
		assertEquals(1, goals);
		assertTrue(solid > 2);
		// the ball waits on the start cell
		assertEquals(start.getX() + 0.5f, level.mBall.getPosition().get(0), 1e-4f);
		assertEquals(start.getY() + 0.5f, level.mBall.getPosition().get(1), 1e-4f);
	}

	/**
	 * A 4 × 3 level with one cell of each type and their attributes. Four of the twelve cells are
	 * not listed, yet the comparison calls getClass on every cell, so load must fill them in.
	 */
	static final String LEVEL = "<level name=\"Round trip\" author=\"Tester\" id=\"207\" key=\"9\" sx=\"4\" sy=\"3\">\n"
			+ "<cell type=\"start\" x=\"0\" y=\"0\" h=\"0.5\" orientation=\"1\"/>\n"
			+ "<cell type=\"static\" x=\"1\" y=\"0\" h0=\"0\" h1=\"0.25\" h2=\"0.5\" h3=\"1\" div12=\"false\" variant=\"3\" orientation=\"6\"/>\n"
			+ "<cell type=\"switch\" x=\"2\" y=\"0\" h=\"0\" color=\"1\"/>\n"
			+ "<cell type=\"blocker\" x=\"3\" y=\"0\" h=\"0\" color=\"0\"/>\n"
			+ "<cell type=\"accelerator\" x=\"0\" y=\"1\" h=\"0\" speed=\"10.0\" orientation=\"2\"/>\n"
			+ "<cell type=\"elevator\" x=\"1\" y=\"1\" h=\"1.5\" orientation=\"3\"/>\n"
			+ "<cell type=\"bumper\" x=\"2\" y=\"1\" h=\"2\"/>\n"
			+ "<cell type=\"goal\" x=\"3\" y=\"2\" h=\"1\"/>\n"
			+ "</level>";

	@Test
	public void savedLevelLoadsBackToTheSameCells()
	{
		Level level = new Level();
		assertTrue(level.load(new ByteArrayInputStream(LEVEL.getBytes())));
		assertEquals("elevator", level.getCell(1, 1).getType());
		// Corner 3 of the static cell, read from h3.
		assertEquals(1.0f, level.getCell(1, 0).getHeight(3), 0f);
		// '&', quotes and angle brackets in the author must be escaped on save and restored on
		// load to survive the round trip.
		level.mAuthor = "Tester & \"Co\" <1>";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(level.save(out, null, null, false));
		Level back = new Level();
		assertTrue(back.load(new ByteArrayInputStream(out.toByteArray())));

		assertEquals("Round trip", back.mName);
		assertEquals("Tester & \"Co\" <1>", back.mAuthor);
		assertEquals(207, back.mLevelId);
		assertEquals(9, back.mLevelKey);
		assertEquals(level.mSizeX, back.mSizeX);
		assertEquals(level.mSizeY, back.mSizeY);
		for (int x = 0; x < level.mSizeX; x++)
			for (int y = 0; y < level.mSizeY; y++)
			{
				Cell a = level.getCell(x, y), b = back.getCell(x, y);
				assertEquals(a.getClass(), b.getClass());
				// Each cell's XML and its four corner heights must match exactly.
				assertEquals(a.getXml(), b.getXml());
				for (int i = 0; i < 4; i++)
					assertEquals(a.getHeight(i), b.getHeight(i), 0f);
			}
	}
}
