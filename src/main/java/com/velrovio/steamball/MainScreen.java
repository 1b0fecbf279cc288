package com.velrovio.steamball;

import android.os.Bundle;

import com.velrovio.steamballengine.GameActivity;
import com.velrovio.steamballengine.ReleaseSettings;

/** Main activity: installs this game's release settings, then starts the engine's game activity. */
public class MainScreen extends GameActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the engine's setup already sees this game's settings.
		ReleaseSettings.instance = new SteamBallReleaseSettings();
		super.onCreate(savedInstanceState);
	}
}
