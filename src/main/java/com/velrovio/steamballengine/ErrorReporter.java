package com.velrovio.steamballengine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Keeps an uncaught error (stack trace and device) in a file of the app's files dir; the next
 * start offers it by mail and then deletes it.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler
{
	static final String REPORT_FILE = "crash_report.txt";

	private Thread.UncaughtExceptionHandler mPreviousHandler;
	private File mReportFile;

	/**
	 * Installs this reporter as the default handler of uncaught errors. The handler that was set
	 * before still gets the error after the report is written.
	 */
	public void Init(Context context)
	{
		mReportFile = new File(context.getFilesDir(), REPORT_FILE);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Init runs on every creation of the activity; the reporter must not hand on to itself.
		if (current != this)
		{
			mPreviousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error)
	{
		try
		{
			PrintWriter out = new PrintWriter(new FileWriter(mReportFile, true));
			out.println("Date: " + new Date());
			out.println("Thread: " + thread.getName());
			out.println("Brand: " + Build.BRAND);
			out.println("Manufacturer: " + Build.MANUFACTURER);
			out.println("Model: " + Build.MODEL);
			out.println("Device: " + Build.DEVICE);
			out.println("Product: " + Build.PRODUCT);
			out.println("Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
			out.println("Build: " + Build.DISPLAY);
			out.println();
			error.printStackTrace(out);
			out.close();
		}
		catch (IOException e)
		{
		}
		if (mPreviousHandler != null)
			mPreviousHandler.uncaughtException(thread, error);
	}

	/**
	 * When a report is kept, starts a mail with it (CrashReport_MailSubject, CrashReport_MailBody
	 * followed by the report) and deletes it, so it is offered once.
	 */
	public void CheckErrorAndSendMail(Context context)
	{
		File file = new File(context.getFilesDir(), REPORT_FILE);
		if (!file.exists())
			return;
		String report = "";
		try
		{
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length)
			{
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
			in.close();
			report = new String(data, 0, read, "UTF-8");
		}
		catch (IOException e)
		{
		}
		file.delete();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.CrashReport_MailSubject));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.CrashReport_MailBody) + "\n\n" + report);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// no mail application: the report is dropped
		}
	}
}
