/*
 * Starts tutorials through the menus with the PlayJobsTest helpers and then tests single cell
 * types. The host's tilt sets the gravity vector and waitMs runs frames. Ball positions are placed
 * directly on cells and then checked.
 */
package com.velrovio.steamballengine;

import static com.velrovio.steamballengine.PlayJobsTest.playLevel;
import static com.velrovio.steamballengine.PlayJobsTest.start;
import static com.velrovio.steamballengine.PlayJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrovio.Lib3D.ZVector;
import com.velrovio.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cells of the game's own tutorials in play: each tutorial is started through
 * the menus, its start sweep and countdown are cut short, and the ball is placed on the cell.
 */
@RunWith(RobolectricTestRunner.class)
public class CellsTest
{
	Host host;
	LevelPlay level;
	Ball ball;

	@After
	public void stop()
	{
		// Null when a test failed before start() returned.
		if (host != null)
			host.stop();
	}

	/**
	 * After 100 ms of play the state is forced to PLAYING, which skips the start sweep and the
	 * countdown. The ball is then cached for pos() and the placements.
	 */
	void playing(int tutorial) throws Exception
	{
		host = start();
		level = playLevel(host, 0, tutorial);
		host.waitMs(100);
		level.setState(LevelPlay.State.PLAYING);
		ball = level.mBall;
	}

	float pos(int i)
	{
		return ball.getPosition().get(i);
	}

	@Test
	public void slopeRollsTheBallDownAndWallsStopIt() throws Exception
	{
		playing(1);
		host.tilt(0, 0, -9.81f); // face down: no horizontal pull to rescale
		host.waitMs(200);
		assertFalse(Float.isNaN(pos(0) + pos(1) + pos(2)));
		// A tilt of (0, 5, 8.66) has a magnitude of about 10. After 800 ms the ball must still sit
		// west of x 1.65 and above a height of 0.3.
		ball.setPosition(new ZVector(1.5f, 2.5f, 0.4f));
		host.tilt(0, 5, 8.66f);
		host.waitMs(800);
		assertTrue(pos(0) < 1.65f && pos(2) > 0.3f);

		host.tilt(0, 0, 9.81f);
		// Dropped at a height of 1.1 with the device flat, the ball must end past y 2 and below a
		// height of 0.6.
		ball.setPosition(new ZVector(1.5f, 1.5f, 1.1f));
		host.waitMs(600);
		assertTrue(pos(1) > 2 && pos(2) < 0.6f);
	}

	@Test
	public void halfCellUnderTheBallOnItsOwnSideOfTheDiagonalPushesNothing() throws Exception
	{
		host = start();
		level = playLevel(host, 1, 3); // Easy: Pyramid easy
		ball = level.mBall;
		// cell (1,3) is split on its (0,0)-(1,1) diagonal; the lower-right half rises to 1 at (2,3)
		ball.setPosition(new ZVector(1.9f, 3.2f, 0.4f)); // 0.3 under that half
		// interact is called on this one cell with no frame run, so an empty mCollisions means
		// this half-cell made no contact.
		level.getCell(1, 3).interact(level, ball);
		assertTrue(ball.mCollisions.isEmpty());
	}

	@Test
	public void switchRecoloursTheBallAndBlockerStopsItsColourOnly() throws Exception
	{
		playing(2);
		host.tilt(-3, 0, 9.54f);
		// until polls for up to 1500 ms for the switch to turn the ball to colour 1. Where that
		// happens must lie between y 1 and 2.4.
		until(host, () -> ball.getColor() == 1, 1500);
		assertTrue(pos(1) > 1 && pos(1) < 2.4f);

		// Back in colour 0, the blocker holds the ball below y 2.65 and the level stays in play.
		// Colour 1 then gets through to the goal.
		ball.setColor(0, false);
		ball.setPosition(new ZVector(0.5f, 2.5f, 0.4f));
		host.waitMs(1000);
		assertTrue(pos(1) < 2.65f);
		assertEquals(LevelPlay.State.PLAYING, level.getState());

		ball.setColor(1, false);
		until(host, () -> level.getState() == LevelPlay.State.GOALREACHED, 1500);
	}

	@Test
	public void elevatorLiftsTheBallToTheGoal() throws Exception
	{
		playing(3);
		ball.setPosition(new ZVector(0.5f, 2.5f, 0.4f));
		// After 1100 ms on the elevator the ball sits at a height of about 1.4 (within 0.1).
		host.waitMs(1100);
		assertEquals(1.4f, pos(2), 0.1f);
		host.tilt(-3, 0, 9.54f);
		until(host, () -> level.getState() == LevelPlay.State.GOALREACHED, 1500);
	}

	@Test
	public void acceleratorSetsTheSpeedAndBumperLaunches() throws Exception
	{
		playing(4);
		// A single frame on the accelerator sets the speed to exactly (0, 3) on x and y.
		ball.setPosition(new ZVector(0.5f, 1.5f, 0.4f));
		host.waitMs(Host.FRAME_MS);
		assertEquals(0, ball.mSpeed.get(0), 1e-3f);
		assertEquals(3, ball.mSpeed.get(1), 1e-3f);

		// A single frame on the bumper gives a vertical speed of about 6.32 (within 0.3). Within
		// 220 ms more the ball is above a height of 1.2.
		ball.setPosition(new ZVector(0.5f, 3.5f, 0.4f));
		host.waitMs(Host.FRAME_MS);
		assertEquals(6.32f, ball.mSpeed.get(2), 0.3f);
		host.waitMs(220);
		assertTrue(pos(2) > 1.2f);
	}
}
