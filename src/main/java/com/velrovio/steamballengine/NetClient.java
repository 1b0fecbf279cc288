/*
 * Sends form-encoded HTTP POST requests to one game server URL, with the action chosen by a
 * "command" field, and parses the XML replies with this object as the SAX content handler. The
 * public entry points post work to GameActivity.handler, where the game's own netClient runs a
 * private do-method. Each do-method shows a progress dialog (except doPostScore, which first asks
 * for a name) and does the network work on a new thread. startElement fills static fields shared
 * by every instance (the leaderboard being built, the levels list, the level editor being
 * uploaded), and the worker threads then pass these to callbacks. Server error elements and I/O
 * failures are reported by posting showDialog calls to an activity handler.
 */
package com.velrovio.steamballengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZRenderer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler so that the same instance parses every reply; only startElement is
 * overridden, so the other SAX callbacks keep their no-op defaults.
 */
public class NetClient extends DefaultHandler
{		
	public static final int difficultyEasy = 0;
	public static final int difficultyNormal = 1;
	public static final int difficultyHard = 2;
	
	/**
	 * Called on the loader thread, not the UI thread, and only when the reply contained a
	 * leaderboard element.
	 */
	public interface LeaderboardHandler {
		void onLeaderboardReceived(LeaderBoard leaderboard);
	}
	
	/**
	 * Called on the loader thread, and only when the reply contained a levels element.
	 */
	public interface LevelsListHandler {
		void onLevelsListReceived(List<DownloadableLevel> levels);
	}
	
	/**
	 * Built from the attributes of one leaderboardentry element; the score attribute is stored in
	 * time. As an inner class, it needs an enclosing NetClient, which startElement supplies.
	 */
	public class LeaderBoardEntry
	{
		public String playerName;
		public String comment;
		public int time = 0;
		public int tries;
		public int rank;
		public String date;
	}
	
	/**
	 * mLevelID comes from the optional levelid attribute and stays 0 when that attribute is
	 * absent.
	 */
	public class LeaderBoard
	{
		public List<LeaderBoardEntry> entries = new LinkedList<LeaderBoardEntry>();
		public int mLevelID;
	}
	
	/**
	 * Filled from one level element. highscore becomes 0 when its attribute is missing or empty,
	 * while every other numeric attribute is required: a missing one makes Integer.decode throw
	 * and ends the parse.
	 */
	public class DownloadableLevel {
		public int id;
		public String name;
		public String author;
		public String date;
		public int version;
		public float rating;
		public int downloads;
		public int nbratings;
		public int highscore;
	}
	
	/**
	 * Returns the last completed leaderboard. It is null while a load is pending, because
	 * loadHighScores clears it, and it stays null after a reply with no leaderboard element.
	 */
	public LeaderBoard getLeaderBoard()
	{
		return leaderBoard;
	}

	public NetClient()
	{
		
	}
	
	/**
	 * Clears the stored leaderboard at once, so getLeaderBoard returns null until the new reply is
	 * handled, then defers the request to the handler's thread, where the dialog is created.
	 */
	public void loadHighScores(final int levelID, final Activity context, final LeaderboardHandler handler)
	{
		leaderBoard = null;
		GameActivity.handler.post(new Runnable()
				{
			public void run()
			{
		      ((GameActivity)ZActivity.instance).mGame.netClient.doLoadHighScores(levelID, context, handler);
		    }
			});
	}
	
	/**
	 * Clearing the list first means a reply without a levels element gives no callback, rather
	 * than passing on the list from an earlier reply.
	 */
	public void loadLevelsList(final Activity context, final LevelsListHandler handler)
	{
		downloadableLevels = null;
		GameActivity.handler.post(new Runnable()
				{
			public void run()
			{
		      ((GameActivity)ZActivity.instance).mGame.netClient.doLoadLevelsList(context, handler);
		    }
			});
	}
	
	/**
	 * Defers to doPostScore, which builds the input dialog on the handler's thread.
	 */
	public void postScore(final LevelMetaData levelMetaData, final int score, final int tries)
	{      
      GameActivity.handler.post(new Runnable()
			{
		      public void run()
		      {
		      	((GameActivity)ZActivity.instance).mGame.netClient.doPostScore(levelMetaData, score, tries);
		      }
			});
	}
	
	/**
	 * Set by doUploadLevel before its thread starts, and read by startElement when an inserted or
	 * uploaded element arrives. It is not cleared after the upload ends.
	 */
	private static LevelEditor currentLevelEditor;
	public static void uploadLevel(final LevelEditor level)
	{
		GameActivity.handler.post(new Runnable()
			{
		      public void run()
		      {
		      	((GameActivity)ZActivity.instance).mGame.netClient.doUploadLevel(level);
		      }
			});
	}
	
	/**
	 * Last completed leaderboard, moved here from currentReceivedLeaderBoard once a load thread
	 * finishes parsing.
	 */
	private static LeaderBoard leaderBoard;
	private static LeaderBoard currentReceivedLeaderBoard; // current leaderboard being parsed
	private static List<DownloadableLevel> downloadableLevels;
	
	/**
	 * Builds the shared prefix of every request, such as
	 * "net_version=…&user_id=A_…&player_name=…&…&hipoly=false". Callers then append "&command=…"
	 * and more fields. Any exception, such as a null value passed to URLEncoder.encode, drops
	 * every field and returns "", so the request then starts with "&command=".
	 */
	static String getPostText()
	{
		String sp = "";

		try
		{
			sp = URLEncoder.encode("net_version", "UTF-8") + "=" + URLEncoder.encode((ReleaseSettings.instance.netProtocolVersion), "UTF-8");
			
			// ANDROID_ID can be null, in which case user_id becomes "A_NULL".
			String uid = Settings.Secure.getString(GameActivity.instance.getContentResolver(),  
            Settings.Secure.ANDROID_ID);
			if (uid == null) uid = "NULL";			
			String user_id = "A_" + uid;

			sp += "&" + URLEncoder.encode("user_id", "UTF-8") + "=" + URLEncoder.encode(user_id, "UTF-8");
			sp += "&" + URLEncoder.encode("player_name", "UTF-8") + "=" + URLEncoder.encode(GameActivity.prefsPlayerName, "UTF-8");
			sp += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode(ReleaseSettings.instance.netPlatform, "UTF-8");
			sp += "&" + URLEncoder.encode("sysversion", "UTF-8") + "=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
			sp += "&" + URLEncoder.encode("hardware", "UTF-8") + "=" + URLEncoder.encode(Build.MODEL, "UTF-8");
			// Appended without encoding, since the value is always the literal 0 or 1.
			if (ReleaseSettings.instance.fullVersion) sp += "&full=1"; else sp += "&full=0";
			sp += "&" + URLEncoder.encode("width", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(ZRenderer.getScreenWidth()), "UTF-8");
			sp += "&" + URLEncoder.encode("height", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(ZRenderer.getScreenHeight()), "UTF-8");
			sp += "&" + URLEncoder.encode("serial", "UTF-8") + "=" + URLEncoder.encode(ReleaseSettings.instance.serial, "UTF-8");
      // Boolean.toString sends the literal "true" or "false".
      sp += "&" + URLEncoder.encode("hires", "UTF-8") + "=" + URLEncoder.encode(Boolean.toString(GameActivity.prefsHiDef), "UTF-8");
      sp += "&" + URLEncoder.encode("hipoly", "UTF-8") + "=" + URLEncoder.encode(Boolean.toString(GameActivity.prefsHiPoly), "UTF-8");
		}
		catch (Exception e)
		{
			sp = "";
		}
		
		return sp;
	}

	/**
	 * Shows the progress dialog, then does the request on a new thread. A parse failure shows
	 * dlgNetErrCommand and a connection failure shows dlgNetErrUnknown. In both cases the method returns before
	 * any handler is called.
	 */
	private void doLoadHighScores(final int levelID, final Activity context, final LeaderboardHandler handler)
	{
		// The dialog is created on the calling thread but dismissed from the worker thread, either
		// just before parsing or on each failure path.
		final ProgressDialog dialog = ProgressDialog.show (context, "", 
		                ZActivity.instance.getResources().getString(R.string.loading_please_wait), true);
		
		final Thread loadThread = new Thread()
		{
		  public void run()
		  {
  			try
  			{
  			  // Every command goes to the same URL; only the command field in the body tells the
  			  // server what to do.
  			  URL url = new URL(ReleaseSettings.instance.netServerURL);
  			  String POSTText = getPostText();
    		  POSTText += "&" + URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("leaderboard", "UTF-8");
    		  POSTText += "&" + URLEncoder.encode("levelid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(levelID), "UTF-8");

    		  HttpURLConnection con = (HttpURLConnection)url.openConnection();    		  
          con.setDoOutput(true);
          con.setDoInput(true);
          con.setUseCaches(false);
          // The body goes out as the bytes of the already URL-encoded text, and flush pushes them
          // out before the reply is read.
          con.getOutputStream().write(POSTText.getBytes());
          con.getOutputStream().flush();
          
          InputStream is = con.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);

          try {
	          /* Get a SAXParser from the SAXPArserFactory. */
	          SAXParserFactory spf = SAXParserFactory.newInstance();
	          spf.setNamespaceAware(true);
	          SAXParser sp = spf.newSAXParser();
	
	          /* Get the XMLReader of the SAXParser we created. */
	          XMLReader xr = sp.getXMLReader();
	          /* Create a new ContentHandler and apply it to the XML-Reader*/
	          xr.setContentHandler(NetClient.this);
	                    
	          /* Parse the xml-data from our URL. */
	          dialog.dismiss();
	          // Parsing drives startElement, which builds currentReceivedLeaderBoard. A server
	          // error element posts its own dialog without throwing, so the code after the try
	          // still runs.
	          xr.parse(new InputSource(bis));
	          /* Parsing has finished. */
          }
          
          catch (Exception e)
          {
        	  // XML parsing error
        	  if (context.getClass() == LeaderboardActivity.class) {
        		  context.finish();
        	  }
            ZActivity.handler.post(new Runnable() {
	      		public void run() {
	              ZActivity.instance.showDialog(GameActivity.dlgNetErrCommand);
	      		}});
            // Covers failures that happen before the dismiss that precedes parsing.
            dialog.dismiss();
            return;
          }          
  			}
  			catch (Exception e)
		    {
        	  // loading (URLConnection) error
        	  if (context.getClass() == LeaderboardActivity.class) {
        		  context.finish();
        	  }
		    	ZActivity.handler.post(new Runnable() {
		    		public void run() {
		            ZActivity.instance.showDialog(GameActivity.dlgNetErrUnknown);
		    		}});
		    	dialog.dismiss();
		    	return;
		    }
  			dialog.dismiss();
  			
  			// Moving the parsed board out and clearing the in-progress field means a later reply
  			// with no leaderboard element leaves leaderBoard null instead of reusing an old board.
  			// The handler runs on this worker thread.
  			leaderBoard = currentReceivedLeaderBoard;
  			currentReceivedLeaderBoard = null;
  			if (leaderBoard != null) handler.onLeaderboardReceived(leaderBoard);
		  }
		};
		  
		loadThread.start();			
	}

	/**
	 * Same flow as doLoadHighScores with the "levelslist" command. It closes a
	 * DownloadableLevelsActivity on failure, and its result comes from downloadableLevels, which
	 * startElement rebuilds for each levels element.
	 */
	private void doLoadLevelsList(final Activity context, final LevelsListHandler handler) {
		final ProgressDialog dialog = ProgressDialog.show (context, "", 
                ZActivity.instance.getResources().getString(R.string.loading_please_wait), true);

		final Thread loadThread = new Thread()
		{
		  public void run()
		  {
			try
			{
			  URL url = new URL(ReleaseSettings.instance.netServerURL);
			  String POSTText = getPostText();
  		  POSTText += "&" + URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("levelslist", "UTF-8");
	
  		  HttpURLConnection con = (HttpURLConnection)url.openConnection();
          con.setDoOutput(true);
          con.setDoInput(true);
          con.setUseCaches(false);
          // The writer encodes with the platform default charset and buffers internally. The flush
          // below is what moves the body into the connection before getInputStream sends the
          // request.
          OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream()); 
          wr.write(POSTText);
          wr.flush();
          
          InputStream is = con.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);
          try {
	          /* Get a SAXParser from the SAXPArserFactory. */
	          SAXParserFactory spf = SAXParserFactory.newInstance();
	          spf.setNamespaceAware(true);
	          SAXParser sp = spf.newSAXParser();
	
	          /* Get the XMLReader of the SAXParser we created. */
	          XMLReader xr = sp.getXMLReader();
	          /* Create a new ContentHandler and apply it to the XML-Reader*/
	          xr.setContentHandler(NetClient.this);
	                    
	          /* Parse the xml-data from our URL. */
	          dialog.dismiss();
	          xr.parse(new InputSource(bis));
	          /* Parsing has finished. */
          }
          
          catch (Exception e)
          {
        	  // XML parsing error
        	  if (context.getClass() == DownloadableLevelsActivity.class) {
        		  context.finish();
        	  }
            GameActivity.handler.post(new Runnable() {
	      		public void run() {
	              ZActivity.instance.showDialog(GameActivity.dlgNetErrCommand);
	      		}});
            dialog.dismiss();
            return;
          }          
			}
			catch (Exception e)
		    {
        	  // loading (URLConnection) error
        	  if (context.getClass() == DownloadableLevelsActivity.class) {
        		  context.finish();
        	  }
		    	GameActivity.handler.post(new Runnable() {
		    		public void run() {
		            ZActivity.instance.showDialog(GameActivity.dlgNetErrUnknown);
		    		}});
		    	dialog.dismiss();
		    	return;
		    }
			dialog.dismiss();
			// The list is passed only if a levels element was seen, and the call runs on this
			// worker thread. The static list is kept after the callback.
			if (downloadableLevels != null) handler.onLevelsListReceived(downloadableLevels); 
		  }
		};
		  
		loadThread.start();			
		
	};
	
	/**
	 * Asks for a name and comment, and for a rating on levels whose ID is above 200 (for example,
	 * 201 gets the rating layout, while 200 does not). On submit, it posts a "submitscore" request
	 * on a new thread and then shows the level's high scores.
	 */
	private void doPostScore(final LevelMetaData levelMetaData, final int score, final int tries)
	{
		boolean isRated = false;
		if (levelMetaData.getLevelID() > 200) isRated = true;
		
		// Final copy, so that the listener and thread below can read it.
		final boolean hasRating = isRated;
    LayoutInflater factory = LayoutInflater.from(ZActivity.instance);
    final View textEntryView = factory.inflate(isRated ? R.layout.dialog_submit_score_rating : R.layout.dialog_submit_score, null);
    EditText et_name = (EditText)textEntryView.findViewById(R.id.playername_edit);
    final Editable text_name = et_name.getText();
    // The name field starts with the saved player name, and the comment field is filled with the
    // default text below.
    text_name.append(GameActivity.prefsPlayerName);

    EditText et_comment = (EditText)textEntryView.findViewById(R.id.scorecomment_edit);
    final Editable text_comment = et_comment.getText();

    if (isRated)
    {
    	RatingBar bar = (RatingBar)textEntryView.findViewById(R.id.levelrating_bar);
    	// An untouched bar sends "2.5" as the rating.
    	bar.setRating(2.5f);
    }

    text_comment.append(ZActivity.instance.getResources().getString(R.string.dlg_submit_score_comment_default));
    
    Dialog dlg = new AlertDialog.Builder(ZActivity.instance)
     .setIcon(android.R.drawable.ic_dialog_email)
     .setTitle(R.string.dlg_submit_score_title)
     .setView(textEntryView)
     .setPositiveButton(R.string.dlg_submit_score_submit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          	// The name is stored and saved before the request is built, because getPostText reads
          	// prefsPlayerName; the edited name is therefore what goes out as player_name.
          	GameActivity.prefsPlayerName = text_name.toString();
          	((GameActivity)ZActivity.instance).savePrefs();          	
          	
          	final String comment = text_comment.toString();
          	// Read here on the UI thread, before the worker starts; 0 is used when the layout has
          	// no rating bar.
          	final float ratingBarValue = hasRating ? ((RatingBar)textEntryView.findViewById(R.id.levelrating_bar)).getRating() : 0;
          	          	
              		final ProgressDialog progress_dialog = ProgressDialog.show(ZActivity.instance, "", 
                            ZActivity.instance.getResources().getString(R.string.please_wait), true);
    
              		
              		// Whatever the outcome, the thread ends by dismissing the dialog and showing
              		// the level's high scores with MAINMENU as the next state.
              		final Thread postThread = new Thread()
              		{
              			public void run()
              			{
                  		try
                			{              			
                  			URL url = new URL(ReleaseSettings.instance.netServerURL);
                  			String POSTText = getPostText();
            	      		// need to post:  points, name, comment, rating, tries
            	      		
            	      		POSTText += "&" + URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("submitscore", "UTF-8");
            	      		// Sent as Integer.toString, so a level ID of 205 goes out as
            	      		// "levelid=205".
            	      		POSTText += "&" + URLEncoder.encode("levelid", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(levelMetaData.getLevelID()), "UTF-8");
            	      		POSTText += "&" + URLEncoder.encode("score", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(score), "UTF-8");
            	      		POSTText += "&" + URLEncoder.encode("tries", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(tries), "UTF-8");
            	      		            	      		
            	      		POSTText += "&" + URLEncoder.encode("comment", "UTF-8") + "=" + URLEncoder.encode(comment, "UTF-8");
            	      		
                	      if (hasRating)
                	      {
                	      	// Float.toString gives values such as "3.5", the value the rating bar
                	      	// holds.
                	      	POSTText += "&" + URLEncoder.encode("rating", "UTF-8") + "=" + URLEncoder.encode(Float.toString(ratingBarValue), "UTF-8");
                	      }
                	      
                  		HttpURLConnection con = (HttpURLConnection)url.openConnection();
                  		con.setDoOutput(true);
                  		con.setDoInput(true);
                  		con.setUseCaches(false);                  		

                  		con.getOutputStream().write(POSTText.getBytes());
                  		con.getOutputStream().flush();
                  		
                  		InputStream is = con.getInputStream();
              	      BufferedInputStream bis = new BufferedInputStream(is);
                  		
              	      try {
              	        /* Get a SAXParser from the SAXPArserFactory. */
              	        SAXParserFactory spf = SAXParserFactory.newInstance();
              	        spf.setNamespaceAware(true);
              	        SAXParser sp = spf.newSAXParser();
              	
              	        /* Get the XMLReader of the SAXParser we created. */
              	        XMLReader xr = sp.getXMLReader();
              	        /* Create a new ContentHandler and apply it to the XML-Reader*/
              	        xr.setContentHandler(NetClient.this);
              	                  
              	        /* Parse the xml-data from our URL. */
              	        progress_dialog.dismiss();
              	        // In this reply, elements matter only through startElement, where an error
              	        // element posts its own dialog.
              	        xr.parse(new InputSource(bis));
              	        /* Parsing has finished. */
              	        
                			} catch (Exception e)
              	      {
                        // Parse failures post dlgNetErrCommand but do not return, so the
                        // high-score screen still opens afterwards.
                        ZActivity.handler.post(new Runnable() {
              	      		public void run() {
              	              ZActivity.instance.showDialog(GameActivity.dlgNetErrCommand);
              	      		}});
                      }
                		}
                		catch (Exception e)
                		{  
                			ZActivity.handler.post(new Runnable() {
                				public void run() {
                					ZActivity.instance.showDialog(GameActivity.dlgNetErrUnknown);
                				}});
                    }                			
                		
                		// Both the success path and the failure paths reach this point, because
                		// neither catch block returns.
                		progress_dialog.dismiss();
                		((GameActivity)ZActivity.instance).showHighScores(levelMetaData, Game.State.MAINMENU);
              			}
              		};
              		
              		postThread.start();              		
          }
    })
    .setNegativeButton(R.string.dlg_submit_score_cancel, new DialogInterface.OnClickListener() {
    	// Cancelling sends nothing and just returns the game to the main menu.
    	public void onClick(DialogInterface dialog, int whichButton) {
    		((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
    	}
    })
    .create();

    dlg.show();
		
	}
	
	/**
	 * Uploads in up to two requests. A level with mLevelId 0 first sends "levelupload" with
	 * levelid=0, and the inserted element in that reply writes the new ID and key into
	 * currentLevelEditor. A second request then sends the name, author, ID, key and level data.
	 * Success gives no callback; only failures show a dialog.
	 */
	private void doUploadLevel(final LevelEditor level)
	{
		// Must be set before the thread starts, since startElement reads it while the first reply
		// is parsed.
		currentLevelEditor = level;
		final ProgressDialog dialog = ProgressDialog.show (ZActivity.instance, "", 
                ZActivity.instance.getResources().getString(R.string.uploading_please_wait), true);

		final Thread uploadThread = new Thread() {
			public void run() {
				HttpURLConnection con = null;
				try {
					URL url = new URL(ReleaseSettings.instance.netServerURL);
					// Example: a new level (ID 0) makes two requests, while a level that already
					// has an ID makes only the second one.
					if (level.mLevelId == 0) {
						// insert level to server
						con = (HttpURLConnection)url.openConnection();
						con.setDoOutput(true);
						con.setDoInput(true);
						con.setUseCaches(false);
						String POSTText = getPostText();
					  POSTText += "&" + URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("levelupload", "UTF-8");
					  POSTText += "&" + URLEncoder.encode("levelid", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(level.mLevelId), "UTF-8");
						con.getOutputStream().write(POSTText.getBytes());
						con.getOutputStream().flush();
					  
						InputStream is = con.getInputStream();
					  BufferedInputStream bis = new BufferedInputStream(is);
						
			      SAXParserFactory spf = SAXParserFactory.newInstance();
			      spf.setNamespaceAware(true);
			      SAXParser sp = spf.newSAXParser();			
			      XMLReader xr = sp.getXMLReader();
			      xr.setContentHandler(NetClient.this);
			      xr.parse(new InputSource(bis));					
					}
					// level is inserted, we now actually upload it
					con = (HttpURLConnection)url.openConnection();
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					
					// Built after the first reply has been parsed, so mLevelId and mLevelKey hold
					// the values the server just assigned.
					String POSTText = getPostText();
					POSTText += "&" + URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("levelupload", "UTF-8");
					POSTText += "&" + URLEncoder.encode("levelname", "UTF-8") + "=" + URLEncoder.encode(level.mName, "UTF-8");
					POSTText += "&" + URLEncoder.encode("levelauthor", "UTF-8") + "=" + URLEncoder.encode(level.mAuthor, "UTF-8");
					POSTText += "&" + URLEncoder.encode("levelid", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(level.mLevelId), "UTF-8");
					POSTText += "&" + URLEncoder.encode("levelkey", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(level.mLevelKey), "UTF-8");
					con.getOutputStream().write(POSTText.getBytes());
					
					// leveldata is written last, because its value is streamed by saveURLEncoded
					// straight into the connection and runs to the end of the body.
					POSTText = "&" + URLEncoder.encode("leveldata", "UTF-8") + "=";
					con.getOutputStream().write(POSTText.getBytes());
					level.saveURLEncoded(con.getOutputStream());

					con.getOutputStream().flush();
					
					InputStream is = con.getInputStream();
				  BufferedInputStream bis = new BufferedInputStream(is);
					
	      	SAXParserFactory spf = SAXParserFactory.newInstance();
	      	spf.setNamespaceAware(true);
	      	SAXParser sp = spf.newSAXParser();			
	      	XMLReader xr = sp.getXMLReader();
	      	xr.setContentHandler(NetClient.this);
	      	xr.parse(new InputSource(bis));
	      
				} catch (Exception e) {
	    	  // loading (URLConnection) error
	      	  GameActivity.handler.post(new Runnable() {
	      		public void run() {
	              ZActivity.instance.showDialog(GameActivity.dlgNetErrUnknown);
	      		}});
	      	}
	      // Only the connection held in con at this point is disconnected. The dialog is dismissed
	      // on both the success and failure paths.
	      if (con != null) con.disconnect();
	      dialog.dismiss();
			}
		};
		
		uploadThread.start();
	}
	
	/**
	 * Posts "leveldownload" on a new thread and saves the raw reply, without XML parsing, to the
	 * levels folder as downloaded<id>.xml. For example, ID 42 gives ".../downloaded42.xml".
	 */
	public static void downloadLevel(final int levelId) {
		final ProgressDialog dialog = ProgressDialog.show (ZActivity.instance, "", 
                ZActivity.instance.getResources().getString(R.string.loading_please_wait), true);		
		final Thread downloadThread = new Thread() {
			public void run() {
				HttpURLConnection con = null;
				try {
					URL url = new URL(ReleaseSettings.instance.netServerURL);
					con = (HttpURLConnection)url.openConnection();
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					String POSTText = getPostText();
					POSTText += "&" + URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("leveldownload", "UTF-8");
					POSTText += "&" + URLEncoder.encode("levelid", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(levelId), "UTF-8");
					con.getOutputStream().write(POSTText.getBytes());
					con.getOutputStream().flush();						 

	      	InputStream is = con.getInputStream();
	      	BufferedInputStream bis = new BufferedInputStream(is);
					
	      	String filename = String.format("%s/downloaded%d.xml", ((GameActivity)ZActivity.instance).mGame.mLevelsPath, levelId);
	      	// Starts at 50 bytes and grows as bytes are appended; the buffered stream lets this
	      	// read one byte at a time.
	      	ByteArrayBuffer baf = new ByteArrayBuffer(50);
	      	int current = 0;
	      	while ((current = bis.read()) != -1) {
	      		baf.append((byte) current);
	      	}
					// Decoded with the platform default charset, and written back out with
					// getBytes below.
					String answer = new String(baf.toByteArray());	
					// A reply starting with <overquota/> shows dlgNetDownloadOverQuota and writes no file.
					if (answer.startsWith("<overquota/>")) {
						ZActivity.handler.post(new Runnable() {
				      public void run() {
				      	ZActivity.instance.showDialog(GameActivity.dlgNetDownloadOverQuota);
				      }});
					}
					else {
						File f = new File(filename);
						// createNewFile does nothing if the file already exists, but
						// FileOutputStream truncates it, so an earlier download of the same ID is
						// overwritten.
						f.createNewFile();
						FileOutputStream stream = new FileOutputStream(f);
						try {
							stream.write(answer.getBytes());
						} finally {
							stream.close();
						}
					}
					
				} catch (Exception e) {
	    	  // loading (URLConnection) error
	      	  ZActivity.handler.post(new Runnable() {
	      		public void run() {
	      			ZActivity.instance.showDialog(GameActivity.dlgNetErrUnknown);
	      		}});
	      	}
	      if (con != null) con.disconnect();
	      dialog.dismiss();
			}
		};
		
		downloadThread.start();	   
	}

	
	/**
	 * Matches on localName, which is set because the parsers are namespace-aware. The checks are
	 * separate ifs, not an else-if chain. An exception thrown here ends xr.parse, and callers
	 * report it as a parse error.
	 */
	@Override     
	public void startElement(String namespaceURI, String localName,  String qName, Attributes attributes) throws SAXException 
	{     
	   super.startElement(namespaceURI, localName, qName, attributes); 

	   // check for error
	   if (localName.equals("error"))
	   {
	   	// If the type attribute is missing, this is null and the equals call below throws, which
	   	// ends the parse.
	   	final String err_type = attributes.getValue("type");
	   	// Maps the server error type to a dialog id; any unrecognised type falls through to
	   	// dlgNetErrUnknown. The error element does not stop the parse: later elements are still handled.
	   	if (err_type.equals("net_version"))
	   	{
	      GameActivity.handler.post(new Runnable() {
	    		public void run() {
	            ZActivity.instance.showDialog(GameActivity.dlgNetErrVersion);
	    		}});
	    }
	   	else if (err_type.equals("server"))
	   	{
	      GameActivity.handler.post(new Runnable() {
	    		public void run() {
	            ZActivity.instance.showDialog(GameActivity.dlgNetErrServer);
	    		}});					    		
	    }
	    else if (err_type.equals("user_id"))
	    {
	      GameActivity.handler.post(new Runnable() {
	    		public void run() {
	            ZActivity.instance.showDialog(GameActivity.dlgNetErrUserID);
	    		}});
	    }
	   	else if (err_type.equals("bad_auth")) {
	   		GameActivity.handler.post(new Runnable() {
	   			public void run() {
	   				ZActivity.instance.showDialog(GameActivity.dlgNetErrAuth);
	   			}});
	   	}
	   	else if (err_type.equals("invalid_command")) {
	   		GameActivity.handler.post(new Runnable() {
	      		public void run() {
	              ZActivity.instance.showDialog(GameActivity.dlgNetErrCommand);
	      		}});
	   	}
	    else {
	    	// unknown generic, assume timeout
	    	GameActivity.handler.post(new Runnable() {
	      		public void run() {
	              ZActivity.instance.showDialog(GameActivity.dlgNetErrUnknown);
	      		}});
	    }
	  }   	    	 
	  if (localName.equals("leaderboard"))
	  {
	    // Each leaderboard element starts a new board, so if a reply holds two, only the entries
	    // after the last one are kept.
	    currentReceivedLeaderBoard = new LeaderBoard();
	    String id = attributes.getValue("levelid");
	    // Integer.decode also accepts hex and octal forms, so "0x1F" gives 31.
	    if (id != null) currentReceivedLeaderBoard.mLevelID = Integer.decode(id);
	  }
	  if (localName.equals("leaderboardentry"))
	  {
	  	// An entry before its <leaderboard> element ends the parse. Callers then report it as a
	  	// parse error (dlgNetErrCommand).
	  	if (currentReceivedLeaderBoard == null) throw new SAXException();
	    LeaderBoardEntry e = new LeaderBoardEntry();
	    e.playerName = attributes.getValue("playername");
	    // score, tries and rank are required; a missing one makes Integer.decode throw and ends
	    // the parse.
	    e.time = Integer.decode(attributes.getValue("score"));
	    e.tries = Integer.decode(attributes.getValue("tries"));
	    e.date = attributes.getValue("date");
	    e.comment = attributes.getValue("comment");
	    e.rank = Integer.decode(attributes.getValue("rank"));
	    currentReceivedLeaderBoard.entries.add(e);
	  }
	  if (localName.equals("levels")) {
	  	// A new list for each levels element, so level elements collect into the latest one.
	  	downloadableLevels = new LinkedList<DownloadableLevel>();
	  }
	  if (localName.equals("level")) {
	  	// A level element before any levels element ends the parse, and callers report it as
	  	// dlgNetErrCommand.
	  	if (downloadableLevels == null) throw new SAXException();
	  	DownloadableLevel lvl = new DownloadableLevel();
	  	lvl.id = Integer.decode(attributes.getValue("id"));
	  	lvl.name = attributes.getValue("name");
	  	lvl.author = attributes.getValue("author");
	  	lvl.date = attributes.getValue("date");
	  	lvl.version = Integer.decode(attributes.getValue("version"));
	  	lvl.rating = Float.parseFloat(attributes.getValue("rating"));
	  	lvl.downloads = Integer.decode(attributes.getValue("downloads"));
	  	lvl.nbratings = Integer.decode(attributes.getValue("nbratings"));
	  	// Optional attribute: a missing or empty highscore gives 0 instead of throwing.
	  	String s = attributes.getValue("highscore");
	  	if (s == null || s.equals(""))
	  		lvl.highscore = 0;
	  	else
	  		lvl.highscore = Integer.decode(s);
	  	downloadableLevels.add(lvl);
	  }
	  if (localName.equals("uploaded")) {
	  	// The uploaded element carries no data that is read here; it only requires an upload to be
	  	// in progress.
	  	if (currentLevelEditor == null) throw new SAXException();
	  }
	  if (localName.equals("inserted")) {
	  	if (currentLevelEditor == null) throw new SAXException();
	  	// These values are read back by the second upload request in doUploadLevel, and mModified
	  	// is set so that the editor sees its level as changed.
	  	currentLevelEditor.mLevelId = Integer.decode(attributes.getValue("levelid"));
	  	currentLevelEditor.mLevelKey = Integer.decode(attributes.getValue("levelkey"));
	  	currentLevelEditor.mModified = true;
	  }
	}

}
