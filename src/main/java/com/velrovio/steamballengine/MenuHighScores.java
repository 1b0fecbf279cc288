/*
 * Menu for choosing which level group's high scores to view. Choosing a group builds its level
 * list with LevelsListBuilder and shows an Android dialog of level names through the UI handler.
 * Picking a name calls showHighScores for that LevelMetaData, while cancelling sets the game state
 * back to HIGHSCORES. The hard and downloaded groups need the full version; otherwise dialog 8 is
 * shown instead. Back while idle tears the menu down and returns to the main menu.
 */
package com.velrovio.steamballengine;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.Lib3D.ZVector;

import java.util.List;

public class MenuHighScores extends GameMenu {
	/**
	 * Item ids start at 2; they only need to be distinct within this menu and match the cases in
	 * onItemSelected.
	 */
	public static final 
  			int idEasy = 2,
  						  idMedium = 3,
  						  idHard = 4,
  						  idDownloaded = 5;
    public MenuHighScores()
    {
	    // Items and title share one x position, a quarter of the viewport width, and are stacked
	    // by y from 0.8 down to -0.5 in steps of 0.3.
	    float x = ZRenderer.getViewportWidthF()*0.25f;
	    mItems.add(new TextItem(idEasy,R.string.game_type_easy, x, 0.4f));
	    mItems.add(new TextItem(idMedium,R.string.game_type_normal, x, 0.1f));
	    mItems.add(new TextItem(idHard,R.string.game_type_hard, x, -0.2f));
	    mItems.add(new TextItem(idDownloaded,R.string.game_type_downloaded, x, -0.5f));
	    setTitle(R.string.main_menu_high_scores, new ZVector(x,0.8f,0));
    }
	@Override
	public void onItemSelected(Item item) {
	        super.onItemSelected(item);
	    	switch (item.mID) {
            case idEasy:
            	doMenuHighScores(R.string.game_type_easy, LevelsListBuilder.EasyList());
                break;
            case idMedium:
            	doMenuHighScores(R.string.game_type_normal, LevelsListBuilder.MediumList());
                break;
            case idHard:
            	if(ReleaseSettings.instance.fullVersion)
            		doMenuHighScores(R.string.game_type_hard, LevelsListBuilder.HardList());
            	else
            		GameActivity.handler.post(new Runnable()
	                {
	                    public void run() {
	                        ZActivity.instance.showDialog(8);
	                    }
	                });
            	break;
            case idDownloaded:
            	if(ReleaseSettings.instance.fullVersion)
            		doMenuHighScores(R.string.game_type_downloaded, LevelsListBuilder.DownloadedList());
            	else
            		ZActivity.handler.post(new Runnable()
	                {
	                    public void run() {
	                        ZActivity.instance.showDialog(8);
	                    }
	                });       		
            	break;
	    	}
	}
	 @Override
	 public boolean handleBackKey()
	 {
	     // Always returns true, so back is consumed in every state; only the idle state destroys
	     // the menu, marks it DONE and then switches the game to MAINMENU.
	     boolean res = true;
	     if(mState == ZMenu.State.IDLE)
	     {
	     	destroy();
	     	setState(ZMenu.State.DONE);
	     	((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
	     }
	     return res;
	 }
	 public void doMenuHighScores(final int menuTitle,final List<LevelMetaData> list)
	 {
			// Names are copied into an array in list order, so the index the dialog reports maps
			// straight back to list.get; an empty list gives a dialog with no entries.
			final CharSequence[] levelsNames = new CharSequence[list.size()];
			for(int i=0; i<list.size(); i++)
				levelsNames[i] = list.get(i).getName();
			// The dialog is built and shown inside a posted Runnable, so it runs on the handler's
			// thread rather than in the menu callback.
			ZActivity.handler.post(new Runnable()
            {
                public void run() {
                    AlertDialog dlg = new AlertDialog.Builder(ZActivity.instance)
                    .setTitle(menuTitle)
                    .setItems(levelsNames, new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog,final int which) 
                    	{
                    		// The chosen index is used in a second posted task after the click,
                    		// picking the LevelMetaData from the same final list captured here.
                    		ZActivity.handler.post(new Runnable()
            	    		{
            	    			public void run() {
                    		 	((GameActivity) ZActivity.instance).showHighScores(list.get(which), Game.State.HIGHSCORES);
            	    			}
            	    		});	
                    	}
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
	                 {
						@Override
						public void onCancel(DialogInterface arg0)
						{
							((GameActivity) ZActivity.instance).mGame.setState(Game.State.HIGHSCORES);
						}
	                 }).setInverseBackgroundForced(false).create();
                    dlg.show();
                }
            });
	 }
}
