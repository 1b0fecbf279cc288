/*
 * Main menu that maps each item to a game state change, an Android screen or a dialog. New game
 * and high scores set game states, options starts OptionsScreen, about shows the about dialog and
 * quit finishes the activity. The editor and download items depend on ReleaseSettings flags and
 * post dialog 8 when their feature is off. Back while idle selects quit.
 */
package com.velrovio.steamballengine;

import android.content.Intent;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZRenderer;

public class MenuMain extends GameMenu {

    /**
     * Ids are not in display order; onItemSelected matches on them, and items appear in the order
     * they are added.
     */
    final static int idNewGame = 0,
            idHighScores = 1,
            idLevelEditor = 2,
            idOptions = 3,
            idAbout = 4,
            idQuitGame = 5,
            idDownload = 6;
    public MenuMain()
    {
        float x = ZRenderer.getViewportWidthF()*0.25f;
        mItems.add(new TextItem(idNewGame,R.string.main_menu_new_game, x, 0.84f));
        mItems.add(new TextItem(idHighScores,R.string.main_menu_high_scores, x, 0.56f));
        mItems.add(new TextItem(idOptions,R.string.main_menu_options, x, 0.28f));
        mItems.add(new TextItem(idDownload,R.string.main_menu_download, x, 0.0f));
        mItems.add(new TextItem(idLevelEditor,R.string.main_menu_level_editor, x, -0.28f));
        // With ads on, about and quit share the row at y -0.56, placed at half and one and a half
        // times x, leaving -0.84 empty; without ads they stack in one column down to -0.84.
        // Example: a viewport 2.0 wide gives x 0.5, so the pair sits at 0.25 and 0.75.
        if(ReleaseSettings.instance.ads)
        {
            mItems.add(new TextItem(idAbout,R.string.main_menu_about, x*0.5f, -0.56f));
            mItems.add(new TextItem(idQuitGame,R.string.main_menu_quit_game, x*1.5f, -0.56f));
        }
        else
        {
            mItems.add(new TextItem(idAbout,R.string.main_menu_about, x, -0.56f));
            mItems.add(new TextItem(idQuitGame,R.string.main_menu_quit_game, x, -0.84f));
        }
    }
    @Override
    public void onItemSelected(Item item) {
        super.onItemSelected(item);
        switch (item.mID) {
            case idNewGame:
                ((GameActivity) ZActivity.instance).mGame.setState(Game.State.CHOOSENEWGAME);
                break;
            case idHighScores:
                ((GameActivity) ZActivity.instance).mGame.setState(Game.State.HIGHSCORES);
                break;
            case idOptions:
                // After the options activity is launched, the game is put back into MAINMENU so
                // that is the active state when the options screen closes.
                ZActivity.instance.startActivity(new Intent(ZActivity.instance, OptionsScreen.class));
                ((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
                break;
            case idLevelEditor:
                if(ReleaseSettings.instance.EDITOR)
                    ((GameActivity) ZActivity.instance).mGame.setState(Game.State.EDITOR);
                else
                    ZActivity.handler.post(new Runnable()
                    {
                        public void run() {
                            ZActivity.instance.showDialog(8);
                        }
                    });
                break;
            case idAbout:
                ZActivity.handler.post(new Runnable()
                {
                    public void run() {
                        ZActivity.instance.showDialog(GameActivity.dlgAbout);
                    }
                });
                break;
            case idQuitGame:
                // Finishing the activity ends the game screen directly, with no confirmation step.
                ZActivity.instance.finish();
                break;
            case idDownload:
                if(ReleaseSettings.instance.DOWNLOAD_LEVELS)
                    ((GameActivity) ZActivity.instance).showDownloadableLevels(Game.State.MAINMENU);
                else
                    ZActivity.handler.post(new Runnable()
                    {
                        public void run() {
                            ZActivity.instance.showDialog(8);
                        }
                    });
                break;
            // Any id without its own case falls back to the main-menu state.
            default:
                ((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
                break;
        }
    }
    @Override
    public boolean handleBackKey()
    {
        // Back while idle selects quit, which finishes the activity; back is reported as handled
        // in every state.
        if(mState == ZMenu.State.IDLE)
            selectItem(idQuitGame);
        return true;
    }
}
