/*
 * Sets the release configuration of the game. The constructor overwrites the flags inherited from
 * ReleaseSettings. It turns on the editor, level download and upload, sounds and textures, and
 * makes the game start on the splash screen.
 */
package com.velrovio.steamball;

import com.velrovio.steamballengine.Game;
import com.velrovio.steamballengine.ReleaseSettings;

import java.util.Date;

public class SteamBallReleaseSettings extends ReleaseSettings
{
	SteamBallReleaseSettings()
	{
		EDITOR=true;
		EDITOR_SDCARD=false;
		EDITOR_HIDE_EMPTY=false;
		
		CLOSEUP=false;
		
		DOWNLOAD_LEVELS=true;
		UPLOAD_LEVELS=true;
		
		START_STATE=Game.State.SPLASHSCREEN;
		
		TRACE=false;
		SOUNDS=true;
		MUSIC=false;
		TEXTURES=true;
		SHOW_FPS=false;

		SHOW_VERSION_TEXT=false;
		VERSION_TEXT = "2011-03-14 v1.18";

		//CHECK FOR VALID DATE
		bCheckMaxDate=false;
		maxDate = new Date(110,3,26);

		fullVersion=true;
		
		netProtocolVersion="2";
		netPlatform = "Android";
		netServerURL = "http://www.gameserver.example/gameserver/steamball.php";

		serial="20110314";
	}
}
