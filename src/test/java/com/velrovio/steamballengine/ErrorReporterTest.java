/*
 * Installs a recording default handler, then creates MainScreen, which puts its crash reporter in
 * front of that handler. An exception thrown on a new thread must reach the old handler and be
 * stored. The next MainScreen then starts an ACTION_SEND mail with the report, and the third
 * starts nothing. The original handler is put back in finally.
 */
package com.velrovio.steamballengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.velrovio.steamball.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An uncaught error is kept; the next start offers it by mail, once. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest
{
	@Test
	public void crashIsKeptAndOfferedOnce() throws Exception
	{
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// The lambda records what is handed on, so the chaining can be asserted.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try
		{
			Robolectric.buildActivity(MainScreen.class).create();
			final RuntimeException crash = new IllegalStateException("boom in the game");
			// Thrown on its own thread so that it reaches the default handler instead of failing
			// the test.
			Thread thread = new Thread(() -> { throw crash; });
			thread.start();
			thread.join();
			// the handler that was there before still gets the error
			assertSame(crash, handedOn[0]);

			MainScreen next = Robolectric.buildActivity(MainScreen.class).create().get();
			// The mail has the subject string, a body starting with the mail text, the exception's
			// class and message, and Build.MODEL.
			Intent mail = shadowOf(next).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(next.getString(R.string.CrashReport_MailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
			String body = mail.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(body.startsWith(next.getString(R.string.CrashReport_MailBody)));
			assertTrue(body.contains("IllegalStateException: boom in the game"));
			assertTrue(body.contains(Build.MODEL));

			MainScreen third = Robolectric.buildActivity(MainScreen.class).create().get();
			// The report is sent once, so the third start finds nothing to offer.
			assertNull(shadowOf(third).getNextStartedActivity());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
