/*
 * Shows the online leaderboard for the level in the static currentLevel, which must be set before
 * the activity starts. onCreate asks the net client for the scores with this activity as handler.
 * onLeaderboardReceived turns each entry into a row map and binds the list view through a
 * SimpleAdapter.
 */
package com.velrovio.steamballengine;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderboardActivity extends ListActivity implements NetClient.LeaderboardHandler
{
	static LevelMetaData currentLevel;
	
	protected Handler mHandler;
	ArrayList<HashMap<String, String>> mList;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setTitle(String.format("\"%s\" level leaderboard", currentLevel.getName()));
	    
	    
	    mHandler = new Handler();
	    
	    // Load HighScores
	    GameActivity activity = (GameActivity)(GameActivity.instance);	    
	    activity.mGame.netClient.loadHighScores(currentLevel.getLevelID(), this, this);
	    
	    mList = new ArrayList<HashMap<String, String> >();
	}

	@Override
	public void onLeaderboardReceived(final NetClient.LeaderBoard leaderBoard) 
	{
		// The row work is posted to the Handler created in onCreate, so it runs on the thread that
		// created that Handler.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				for (NetClient.LeaderBoardEntry entry : leaderBoard.entries)
				{	
				    HashMap<String, String> item = new HashMap<String, String>();
				    item.put( "player", entry.playerName);
				    item.put( "score", Game.formatGameTime(entry.time) );
				    item.put( "date", entry.date);
				    // Zero or one try reads as "try"; any higher count reads as "tries".
				    if (entry.tries <= 1)
				    	item.put( "tries", String.valueOf(entry.tries).concat(" try"));
				    else
				    	item.put( "tries", String.valueOf(entry.tries).concat(" tries"));					  
				    // A null or empty comment adds no key, so that row's map has no comment entry.
				    if (entry.comment != null && entry.comment.length() != 0)
				    	item.put( "comment", String.format("\"%s\"", entry.comment));
				    item.put( "rank", String.valueOf(entry.rank) );
				    mList.add( item );
				}
				
				// Keys and view ids pair by position in the two arrays. Rows accumulate in mList
				// across callbacks, and each callback sets a new adapter.
				SimpleAdapter adapter = new SimpleAdapter( getBaseContext(), mList, R.layout.highscore_item,
				  new String[] { "player", "score", "date", "tries", "comment", "rank" }, new int[] { R.id.TextViewPlayerName, R.id.TextViewScore, R.id.TextViewDate, R.id.TextViewTries, R.id.TextViewComment, R.id.TextViewRank } );
	            getListView().setAdapter(adapter);
			}			
	    });
	}
}
