package com.velrovio.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.steamballengine.GameActivity;
import com.velrovio.steamballengine.LevelPlay;
import com.velrovio.steamballengine.ReleaseSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around MainScreen under Robolectric, what a phone does and nothing more: it
 * launches the manifest's launcher activity with the game-server stand-in on loopback, runs the
 * GL thread's frames while the clock moves, gives an accelerometer, touches and the back key,
 * shows the activities the game starts and presses the dialogs' buttons, and tells what the
 * screen shows. The game's own classes do the rest.
 */
public class Host
{
	public static final int FRAME_MS = 20;

	public final ActivityController<? extends Activity> main;
	public final GameActivity game;
	public final GLDriver gl;
	public final GameServerStandIn server = new GameServerStandIn();
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/** The activity the game started and that shows over it, or null. */
	public ActivityController<? extends Activity> started;

	/** Launches the launcher activity, with the server stand-in started and netServerURL on it. */
	@SuppressWarnings("unchecked")
	public Host() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		// The phone's media player plays the app's sounds: Robolectric's MediaPlayer.create returns null for a source
		// without media info, and its player ignores looping, so the game's one player (the looping music) has no end here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(context, info.activityInfo.name);
		main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launch).setup();
		game = (GameActivity) main.get();
		ReleaseSettings.instance.netServerURL = server.start();
		gl = new GLDriver(game);
		tilt(0, 0, 9.81f);
	}

	public void stop()
	{
		server.stop();
	}

	/** Runs the frames of ms milliseconds, then shows what the game started. */
	public void waitMs(int ms)
	{
		for (int t = 0; t < ms; t += FRAME_MS)
		{
			gl.frames(1, FRAME_MS);
			checkActivities();
		}
	}

	/** Runs frames until cond holds (work on other threads, such as the net, goes on meanwhile). */
	public boolean waitFor(BooleanSupplier cond, int maxMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + maxMs;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(5);
			waitMs(FRAME_MS);
		}
		return true;
	}

	private void checkActivities()
	{
		if (started != null && started.get().isFinishing())
		{
			started.pause().stop().destroy();
			started = null;
			main.resume();
		}
		Intent intent = started != null ? shadowOf(started.get()).getNextStartedActivity() : null;
		if (intent == null)
			intent = shadowOf(game).getNextStartedActivity();
		if (intent == null)
			return;
		if (intent.getComponent() == null)
		{
			System.out.println("[intent " + intent.getAction() + " " + intent.getData() + " " + intent.getExtras() + "]");
			return;
		}
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			main.pause();
			started = Robolectric.buildActivity(cls, intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A touch at (x, y) in viewport units (y -1 bottom to 1 top, x -ratio to ratio). */
	private void touch(int action, float x, float y)
	{
		float h = ZRenderer.getScreenHeight();
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, (x * h + ZRenderer.getScreenWidth()) / 2, (1 - y) * h / 2, 0);
		game.dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(float x, float y)
	{
		press(x, y, FRAME_MS);
	}

	/** A press held for ms at (x, y). */
	public void press(float x, float y, int ms)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(FRAME_MS);
	}

	/** A drag from (x1, y1) to (x2, y2) over ms. */
	public void drag(float x1, float y1, float x2, float y2, int ms)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		int steps = Math.max(1, ms / FRAME_MS);
		for (int i = 1; i <= steps; i++)
		{
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			waitMs(FRAME_MS);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(FRAME_MS);
	}

	/** The accelerometer reads (x, y, z) in m/s^2, as the device's axes give it. */
	public void tilt(float x, float y, float z)
	{
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	/** The back key, to the open dialog (which cancels it if it can be), else to the shown activity. */
	public void back()
	{
		if (dialog() != null)
			dialog().onBackPressed();
		else if (started != null)
			started.get().onBackPressed();
		else
		{
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		waitMs(FRAME_MS);
	}

	/** The dialog on the screen, or null. */
	public Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Picks entry i of the open list dialog, or row i of the shown activity's list. */
	public void pick(int i)
	{
		Dialog d = dialog();
		if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
			shadowOf((AlertDialog) d).clickOnItem(i);
		else
		{
			ListView list = listView(started.get().getWindow().getDecorView());
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		}
		waitMs(FRAME_MS);
	}

	/** Presses the open dialog's button whose text is label. */
	public void button(String label)
	{
		AlertDialog d = (AlertDialog) dialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
		{
			Button b = d.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE && label.equalsIgnoreCase(b.getText().toString()))
			{
				b.performClick();
				waitMs(FRAME_MS);
				return;
			}
		}
		throw new IllegalArgumentException("no button " + label);
	}

	/**
	 * Types text into the field of that id name in the open dialog, else in the shown activity (a check box takes
	 * true/false, a spinner the entry to choose).
	 */
	public void type(String idName, String text)
	{
		int id = game.getResources().getIdentifier(idName, "id", game.getPackageName());
		if (id == 0)
			id = game.getResources().getIdentifier(idName, "id", "android");
		View v = dialog() != null ? dialog().findViewById(id) : started.get().findViewById(id);
		if (v instanceof Spinner)
			((Spinner) v).setSelection(Integer.parseInt(text));
		else if (v instanceof CheckBox)
			((CheckBox) v).setChecked(Boolean.parseBoolean(text));
		else if (v instanceof RatingBar)
			((RatingBar) v).setRating(Float.parseFloat(text));
		else
			((EditText) v).getText().replace(0, ((EditText) v).length(), text); // in place, as typing does
	}

	/** Carries out one step: tap x y, press x y ms, drag x1 y1 x2 y2 ms, tilt x y z, back, wait ms, pick i, button label, type id text. */
	public void step(String step)
	{
		String[] w = step.trim().split("\\s+");
		float[] n = new float[w.length];
		for (int i = 1; i < w.length; i++)
			n[i] = w[i].matches("-?[0-9.]+") ? Float.parseFloat(w[i]) : 0;
		switch (w[0])
		{
		case "tap": tap(n[1], n[2]); break;
		case "press": press(n[1], n[2], (int) n[3]); break;
		case "drag": drag(n[1], n[2], n[3], n[4], (int) n[5]); break;
		case "tilt": tilt(n[1], n[2], n[3]); break;
		case "back": back(); break;
		case "wait": waitMs((int) n[1]); break;
		case "pick": pick((int) n[1]); break;
		case "button": button(step.trim().substring(6).trim()); break;
		case "type": type(w[1], step.trim().substring(4).trim().substring(w[1].length()).trim()); break;
		default: throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/** What the screen shows. */
	public String describe()
	{
		StringBuilder s = new StringBuilder();
		s.append("game: ").append(game.mGame.mState);
		if (game.isFinishing())
			s.append(" (finished)");
		if (game.mGame.mLevel instanceof LevelPlay)
		{
			LevelPlay level = (LevelPlay) game.mGame.mLevel;
			s.append(String.format(" | level \"%s\" %s, time %s, tries %d", level.mName, level.getState(),
					com.velrovio.steamballengine.Game.formatGameTime(level.mTimer), level.mTries));
		}
		else if (game.mGame.mLevel != null)
			s.append(" | ").append(game.mGame.mLevel.getClass().getSimpleName()).append(" \"").append(game.mGame.mLevel.mName).append('"');
		ZMenu menu = game.mScene.getMenu();
		if (menu != null)
		{
			s.append("\nmenu ").append(menu.getClass().getSimpleName()).append(' ').append(menu.mState).append(':');
			for (ZMenu.Item item : menu.mItems)
				s.append(String.format(" [%s at %.2f,%.2f]", label(item), (item.xMin + item.xMax) / 2, (item.yMin + item.yMax) / 2));
		}
		if (started != null)
		{
			Activity a = started.get();
			s.append("\nactivity ").append(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append('"');
			ListView list = listView(a.getWindow().getDecorView());
			if (list != null && list.getAdapter() != null)
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					s.append("\n  ").append(i).append(':').append(texts(list.getAdapter().getView(i, null, list)));
		}
		Dialog d = dialog();
		if (d != null)
		{
			s.append("\ndialog \"").append(shadowOf(d).getTitle()).append('"');
			if (d instanceof AlertDialog)
			{
				CharSequence[] items = ((AlertDialog) d).getListView() != null ? shadowOf((AlertDialog) d).getItems() : null;
				if (items != null)
					for (int i = 0; i < items.length; i++)
						s.append("\n  ").append(i).append(": ").append(items[i]);
				s.append(texts(d.getWindow().getDecorView()));
			}
		}
		return s.toString();
	}

	/** An item's label: its text where it has one, else its id. */
	private static String label(ZMenu.Item item)
	{
		for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField("text");
				f.setAccessible(true);
				return String.valueOf(f.get(item));
			}
			catch (ReflectiveOperationException e)
			{
			}
		}
		return item.getClass().getSimpleName() + " " + item.mID;
	}

	private static ListView listView(View v)
	{
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				ListView l = listView(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** The texts of the shown views under v. */
	private static String texts(View v)
	{
		if (v == null || v.getVisibility() != View.VISIBLE || v instanceof ListView)
			return "";
		if (v instanceof RatingBar)
			return " [rating " + ((RatingBar) v).getRating() + "]";
		if (v instanceof CheckBox)
			return (((CheckBox) v).isChecked() ? " [x]" : " [ ]") + (((CheckBox) v).getText().length() > 0 ? " [" + ((CheckBox) v).getText() + "]" : "");
		if (v instanceof TextView)
			return ((TextView) v).getText().length() > 0 ? " [" + ((TextView) v).getText() + "]" : "";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
