/*
 * End-of-game menu with a quit item and, for some levels, a score-submission item. Quit returns
 * the game to the main menu; submitting either posts the level's timer and tries through the net
 * client or, with online mode off, shows the disabled-network dialog instead.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;

public class MenuGameComplete extends GameMenu
{
	private static final int itemQuit = 0;
	private static final int itemSubmitHighScore = 1;
	public MenuGameComplete()
	{
		// The submit item is added only when the current level has metadata and its level ID is
		// above 5; with null metadata only quit is shown.
		if((((GameActivity) ZActivity.instance).mGame.mLevel.mMetaData != null) && (5 < ((GameActivity) ZActivity.instance).mGame.mLevel.mMetaData.getLevelID()))
			mItems.add(new TextItem(itemSubmitHighScore, R.string.submit_score, 0.0f, -0.35f));
		mItems.add(new TextItem(itemQuit, R.string.pause_menu_quit, 0.0f, -0.65f));
	}
	@Override
	public void onItemSelected(Item item)
	{
		super.onItemSelected(item);
		// The cast runs for every selection, so the current level must be a LevelPlay while this
		// menu is active.
		LevelPlay level = (LevelPlay) ((GameActivity) ZActivity.instance).mGame.mLevel;
		switch(item.mID)
		{
		case itemQuit:
			((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
			break;
		case itemSubmitHighScore:
			// With online mode off, dlgNetErrDisabled is shown through the UI handler and no score is
			// posted.
			if(!GameActivity.prefsOnline)
			{
				ZActivity.handler.post(new Runnable()
                {
                    public void run() {
                        ZActivity.instance.showDialog(GameActivity.dlgNetErrDisabled);
                    }
                });
			}
			else
			{
				((GameActivity) ZActivity.instance).mGame.netClient.postScore(level.mMetaData,level.mTimer,level.mTries);
			}
			break;
		}
	}
	@Override
	public boolean handleBackKey()
	{
		boolean res;
		// Back while idle acts as choosing quit; in any other menu state the base class decides.
		if(mState == ZMenu.State.IDLE)
		{
			selectItem(itemQuit);
			res = true;
		}
		else
			res = super.handleBackKey();
		return res;
	}
}
