/*
 * Pause menu with resume and quit items: resume calls pause(false) on the current level, and quit
 * sets the game state to the main menu.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;

public class MenuPause extends GameMenu
{
	private static final int idResume = 0;
	private static final int idQuit = 1;
	public MenuPause()
	{
		mItems.add(new TextItem(idResume, R.string.pause_menu_resume, 0.0f, +0.2f));
        mItems.add(new TextItem(idQuit, R.string.pause_menu_quit, 0.0f, -0.2f));
    }	
    @Override
    public void onItemSelected(Item item) {
        super.onItemSelected(item);
        switch (item.mID) {
            case idResume:   
                ((GameActivity) ZActivity.instance).mGame.mLevel.pause(false);
                break;
            case idQuit:   
            	((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
            	break;
        }
    }

	@Override
	public boolean handleBackKey()
	{
		// Back while idle acts as resume, so pressing back unpauses rather than quitting; it is
		// reported as handled in every state.
		if(mState == ZMenu.State.IDLE)
		{
			selectItem(idResume);
		}
		return true;
	}

}
