package com.velrovio.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program here as a user meets it: MainScreen under Robolectric with the Host's part,
 * then the steps of -Dsteps (separated by ';', see Host.step), printing the screen after each.
 * Run with: mvn -q test -Dtest=Play -Dsteps="wait 6000; tap 0.4 0.84"
 */
@RunWith(RobolectricTestRunner.class)
public class Play
{
	@Test
	public void run() throws Exception
	{
		Host host = new Host();
		System.out.println("server stand-in at " + host.server.getUrl());
		for (String step : System.getProperty("steps", "wait 6000").split(";"))
		{
			if (step.isBlank())
				continue;
			host.step(step);
			System.out.println("> " + step.trim() + "\n" + host.describe());
		}
		host.stop();
	}
}
