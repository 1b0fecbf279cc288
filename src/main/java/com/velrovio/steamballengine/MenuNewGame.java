/*
 * Menu for starting a game from a chosen level group. Picking a group builds its list with
 * LevelsListBuilder and shows an Android dialog of level names through the UI handler. Tapping a
 * name creates a LevelPlay, loads the chosen level into it and passes it to newGame, while
 * cancelling installs a fresh MenuNewGame on the scene. Item layout depends on ReleaseSettings:
 * the ads flag moves the column up and drops the title, and DOWNLOAD_LEVELS adds the downloaded
 * item. Back while idle returns to the main menu.
 */
package com.velrovio.steamballengine;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.Lib3D.ZVector;

import java.util.List;

public class MenuNewGame extends GameMenu {
    /**
     * Ids identify items in onItemSelected; display order comes only from the order of the
     * mItems.add calls.
     */
    public static final int
            idTutorial = 0,
            idEasy = 2,
            idMedium = 3,
            idHard = 4,
            idMainMenu = 5,
            idEditor = 6,
            idDownloaded = 7;
    public MenuNewGame()
    {
        float x = ZRenderer.getViewportWidthF()*0.25f;
        // With ads the items start at 0.84 with no title; without ads the title takes 0.84 and
        // every item shifts down one 0.28 step, so the downloaded item ends at -0.84.
        if(ReleaseSettings.instance.ads)
        {
            mItems.add(new TextItem(idTutorial,R.string.game_type_tutorial, x, 0.84f));
            mItems.add(new TextItem(idEasy,R.string.game_type_easy, x, 0.56f));
            mItems.add(new TextItem(idMedium,R.string.game_type_normal, x, 0.28f));
            mItems.add(new TextItem(idHard,R.string.game_type_hard, x, 0.0f));
            mItems.add(new TextItem(idEditor,R.string.game_type_editor, x, -0.28f));
            if(ReleaseSettings.instance.DOWNLOAD_LEVELS)
                mItems.add(new TextItem(idDownloaded,R.string.game_type_downloaded, x, -0.56f));
        }
        else
        {
            setTitle(R.string.main_menu_new_game, new ZVector(x,0.84f,0));
            mItems.add(new TextItem(idTutorial,R.string.game_type_tutorial, x, 0.56f));
            mItems.add(new TextItem(idEasy,R.string.game_type_easy, x, 0.28f));
            mItems.add(new TextItem(idMedium,R.string.game_type_normal, x, 0.0f));
            mItems.add(new TextItem(idHard,R.string.game_type_hard, x, -0.28f));
            mItems.add(new TextItem(idEditor,R.string.game_type_editor, x, -0.56f));
            if(ReleaseSettings.instance.DOWNLOAD_LEVELS)
                mItems.add(new TextItem(idDownloaded,R.string.game_type_downloaded, x, -0.84f));
        }
    }
    @Override
    public void onItemSelected(Item item) {
        super.onItemSelected(item);
        switch (item.mID) {
            case idTutorial:
                doMenuNewGame(R.string.game_type_tutorial, LevelsListBuilder.TutorialList());
                break;
            case idEasy:
                doMenuNewGame(R.string.game_type_easy, LevelsListBuilder.EasyList());
                break;
            case idMedium:
                doMenuNewGame(R.string.game_type_normal, LevelsListBuilder.MediumList());
                break;
            case idHard:
                doMenuNewGame(R.string.game_type_hard, LevelsListBuilder.HardList());
                break;
            case idMainMenu:
                ((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
                break;
            // The editor level list is built only when the EDITOR flag is set; otherwise dialog 8
            // is posted and no list is scanned.
            case idEditor:
                if(ReleaseSettings.instance.EDITOR)
                    doMenuNewGame(R.string.game_type_editor, LevelsListBuilder.EditorList());
                else
                    ZActivity.handler.post(new Runnable()
                    {
                        public void run() {
                            ((GameActivity) ZActivity.instance).showDialog(8);
                        }
                    });
                break;
            case idDownloaded:
                // The downloaded item is added only when DOWNLOAD_LEVELS is on, so this case is
                // reached only with that flag set.
                doMenuNewGame(R.string.game_type_downloaded, LevelsListBuilder.DownloadedList());
                break;
        }
    }

    @Override
    public boolean handleBackKey()
    {
        // Always returns true; only while idle is the menu destroyed, marked DONE and the game
        // switched to MAINMENU, in that order.
        boolean res = true;
        if(mState == ZMenu.State.IDLE)
        {
            destroy();
            setState(ZMenu.State.DONE);
            ((GameActivity) ZActivity.instance).mGame.setState(Game.State.MAINMENU);
        }
        return res;
    }
    public void doMenuNewGame(final int menuTitle,final List<LevelMetaData> list)
    {
        // Names are collected in list order, so the dialog index maps straight back to list.get;
        // an empty group gives an empty dialog.
        final CharSequence[] levelsNames = new CharSequence[list.size()];
        for(int i=0; i<list.size(); i++)
            levelsNames[i] = list.get(i).getName();
        ZActivity.handler.post(new Runnable()
        {
            public void run() {
                AlertDialog dlg = new AlertDialog.Builder(ZActivity.instance)
                        .setTitle(menuTitle)
                        .setItems(levelsNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which)
                            {
                                // Loading runs in a posted task after the click, and each pick
                                // loads into a new LevelPlay, so a level object is never reused
                                // between games.
                                GameActivity.handler.post(new Runnable()
                                {
                                    public void run() {
                                        LevelPlay level = new LevelPlay();
                                        // loadLevel must fill the LevelPlay from this metadata
                                        // before newGame receives it, since newGame gets the level
                                        // as it is at that point.
                                        list.get(which).loadLevel(level);
                                        ((GameActivity) ZActivity.instance).mGame.newGame(level);
                                    }
                                });
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                            	// Cancelling replaces the current menu with a new MenuNewGame,
                            	// which reruns the constructor layout instead of reusing this
                            	// instance.
                            	ZActivity.instance.mScene.setMenu(new MenuNewGame());
                            }
                        }).setInverseBackgroundForced(false).create();
                dlg.show();
            }
        });
    }
}
