/*
 * Runs the game's top-level screen flow as a state machine over splash screen, menus, play,
 * editor, high scores and a level-complete screen, and owns the current Level those screens show.
 * The activity calls update once per frame with the elapsed milliseconds; update advances
 * mStateTime, steps the level and moves between states. Touch and back-key events are forwarded to
 * the level. setState does the per-state setup (scene objects, menus, sounds, music) and resets
 * the state timer. newGame, initMenuLevel and initEditor replace mLevel, destroying the previous
 * level first.
 */
package com.velrovio.steamballengine;

import android.os.Environment;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZFont;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.Lib3D.ZVector;

import java.io.File;
import java.util.Date;

public class Game
{
   /**
    * UNDEFINED is only the initial value; the first update call replaces it with
    * ReleaseSettings.instance.START_STATE.
    */
   public enum State
   {
      UNDEFINED, SPLASHSCREEN, MAINMENU, CHOOSENEWGAME, PLAYING, EDITOR, HIGHSCORES, LEVELCOMPLETE
   }

   ;

   public NetClient netClient = new NetClient();

   /**
    * May be null. While in PLAYING it is cast to LevelPlay, and in EDITOR it holds a LevelEditor
    * once initEditor has run.
    */
   public Level          mLevel;
   public State          mState                    = State.UNDEFINED;

   public String         mCurrentLeaderBoard       = "normal";

   /**
    * Milliseconds spent in the current state. setState resets it to 0 and update adds each
    * timeStep.
    */
   int                   mStateTime                = 0;

   public ZInstance      mSplashScreenLogo;
   public ZInstance      mSplashScreenText;
   /**
    * Splash duration in milliseconds, the same unit as mStateTime.
    */
   static final int      stateSplashScreenLength   = 5000;

   public ZInstance      mSteamBallLogo;
   public ZInstance      mVelroVioLogo;
   public String         mLevelsPath;

   /**
    * Chooses the levels directory, under external storage when EDITOR_SDCARD is set and under the
    * app's private files directory otherwise. It then creates the directory and any missing
    * parents.
    */
   public Game()
   {
      if (ReleaseSettings.instance.EDITOR_SDCARD)
         mLevelsPath = String.format("%s/velrovio/steamball/levels", Environment.getExternalStorageDirectory());
      else
         mLevelsPath = String.format("%s/levels", GameActivity.instance.getFilesDir().getAbsolutePath());
      File levelsDir = new File(mLevelsPath);
      try
      {
         levelsDir.mkdirs();
      }
      catch (Exception e)
      {

      }
      // One slot per text line of the level-complete screen: title, time and tries.
      mTextFinished = new ZInstance[3];
   }

   /**
    * Compares the current time with ReleaseSettings.instance.maxDate. When that date has passed,
    * dialog 7 is shown through a Runnable posted to GameActivity.handler rather than called
    * directly.
    */
   void CheckMaxDate()
   {
      Date date = new Date();
      if (date.after(ReleaseSettings.instance.maxDate))
      {
         GameActivity.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               GameActivity.instance.showDialog(7);
            }
         });
      }
   }

   /**
    * Compares the old mState with the requested state before mState is overwritten at the end.
    * This is how it detects entering or leaving LEVELCOMPLETE.
    */
   public void setState(State state)
   {
      if (mState == State.LEVELCOMPLETE && state != State.LEVELCOMPLETE)
      {
         // Removes the three texts from the scene and nulls the slots, so the next entry into
         // LEVELCOMPLETE builds fresh ones.
         for (int i = 0; i < mTextFinished.length; i++)
         {
            if (mTextFinished[i] != null)
            {
               GameActivity.instance.mScene.remove(mTextFinished[i]);
               mTextFinished[i] = null;
            }
         }
      }

      if (mState != State.LEVELCOMPLETE && state == State.LEVELCOMPLETE)
      {
         // Requires mLevel to be a LevelPlay, because its mTimer and mTries are read for the
         // second and third lines. The lines stack downward at y 0.75, 0.4 and 0.0.
         mTextFinished[0] = new ZInstance(((GameActivity) GameActivity.instance).mFontLarge.createStringMesh(
				GameActivity.instance.mRenderer, String.format("%s COMPLETE!", mLevel.mName), ZFont.AlignH.CENTER, ZFont.AlignV.BOTTOM));
         mTextFinished[0].setTranslation(new ZVector(0.0f, 0.75f, 0));
         GameActivity.instance.mScene.add2D(mTextFinished[0]);
         
         mTextFinished[1] = new ZInstance(((GameActivity) GameActivity.instance).mFontMedium.createStringMesh(
		       GameActivity.instance.mRenderer, String.format("Total time: %s", formatGameTime(((LevelPlay)mLevel).mTimer)), ZFont.AlignH.CENTER, ZFont.AlignV.BOTTOM));
         mTextFinished[1].setTranslation(new ZVector(0.0f, 0.4f, 0));
         GameActivity.instance.mScene.add2D(mTextFinished[1]);
         
         mTextFinished[2] = new ZInstance(((GameActivity) GameActivity.instance).mFontMedium.createStringMesh(
		       GameActivity.instance.mRenderer, String.format("Total tries: %d", ((LevelPlay)mLevel).mTries), ZFont.AlignH.CENTER, ZFont.AlignV.BOTTOM));
         mTextFinished[2].setTranslation(new ZVector(0.0f, 0.0f, 0));
         GameActivity.instance.mScene.add2D(mTextFinished[2]);      

      }

      // The switch runs even when state equals the current state, so calling setState(MAINMENU)
      // again rebuilds the menu and rechecks the background level.
      switch (state)
      {
      case SPLASHSCREEN:
         {
          // A full-viewport quad from -1 to 1 that starts fully transparent; update fades it in
          // and out.
          ZMesh meshSplash = new ZMesh();
          meshSplash.setMaterial(GameActivity.instance.mScene.getMaterial("splash"));
          meshSplash.createRectangle(-1, -1, 1, 1, 0, 1,1,0);
          mSplashScreenLogo = new ZInstance(meshSplash);
          mSplashScreenLogo.setAlpha(0.0f);
          GameActivity.instance.mScene.add2D(mSplashScreenLogo);
          

          mSplashScreenText = new ZInstance(((GameActivity) GameActivity.instance).mFontSmall.createStringMesh(
				GameActivity.instance.mRenderer, "copyright 2009-2010", ZFont.AlignH.CENTER, ZFont.AlignV.BOTTOM));
          mSplashScreenText.setTranslation(new ZVector(0.0f,-1.0f, -1.0f));
          mSplashScreenText.setAlpha(0.0f);
          GameActivity.instance.mScene.add2D(mSplashScreenText);
            

         GameActivity.instance.playSnd(GameActivity.sndVelroVio);
         }
         break;

      case MAINMENU:

      {
         // Both logos are created only once. After that, MAINMENU just makes them visible and
         // PLAYING or EDITOR hides them.
         if (mSteamBallLogo == null)
         {
        	 ZMesh meshLogo = new ZMesh();
            // For a viewport W wide and H high, the logo is W/2 by W/4, with its left edge at -W/2
            // and its top edge at H/2. With W=2 and H=3 the rectangle runs from (-1, 1.0) to (0,
            // 1.5).
            float width = 0.5f * ZRenderer.getViewportWidthF();
            float height = width * 0.5f;
            float left = -0.5f * ZRenderer.getViewportWidthF();
            float top = 0.5f * ZRenderer.getViewportHeightF() - height;
            meshLogo.setMaterial(GameActivity.instance.mScene.getMaterial("logo"));
            meshLogo.createRectangle(left, top, left + width, top + height, 0, 1, 1,0);
            mSteamBallLogo = new ZInstance(meshLogo);
            GameActivity.instance.mScene.add2D(mSteamBallLogo);
         }

         if (mVelroVioLogo == null)
         {
        	 ZMesh meshZerract = new ZMesh();
        	 // A square W/4 on a side, centred at x=-W/4 and y=-0.5, or y=-0.25 when ads are
        	 // enabled. With W=2 it spans (-0.75,-0.75) to (-0.25,-0.25).
        	 float width = 0.25f * ZRenderer.getViewportWidthF();
        	 float height = width;
        	 float left = -0.25f * ZRenderer.getViewportWidthF();
        	 float top = -0.5f;
        	 if (ReleaseSettings.instance.ads)
        		 top = -0.25f;
        	 meshZerract.setMaterial(GameActivity.instance.mScene.getMaterial("zerraclogo"));
        	 meshZerract.createRectangle(left - 0.5f * width, top - 0.5f * height, left + 0.5f * width, top + 0.5f * height, 0, 1, 1,0);
        	 mVelroVioLogo = new ZInstance(meshZerract);
        	 GameActivity.instance.mScene.add2D(mVelroVioLogo);
         }

         if (mSteamBallLogo != null)
            mSteamBallLogo.setVisible(true);
         if (mVelroVioLogo != null)
        	 mVelroVioLogo.setVisible(true);

         GameActivity.instance.mScene.setMenu(((GameActivity) GameActivity.instance).createMenuMain());

         // Makes sure a LevelPlay is running behind the menu as an animated background.
         initMenuLevel();

         if (ReleaseSettings.instance.bCheckMaxDate)
            CheckMaxDate();

      }
         break;

      case CHOOSENEWGAME:
      {
    	  GameActivity.instance.mScene.setMenu(((GameActivity) GameActivity.instance).createMenuNewGame());
      }
         break;

      case PLAYING:
         if (mSteamBallLogo != null)
            mSteamBallLogo.setVisible(false);
         if (mVelroVioLogo != null)
        	 mVelroVioLogo.setVisible(false);

         ((GameActivity) GameActivity.instance).stopMusic();
         break;

      case EDITOR:
         if (mSteamBallLogo != null)
            mSteamBallLogo.setVisible(false);
         if (mVelroVioLogo != null)
        	 mVelroVioLogo.setVisible(false);

         ((GameActivity) GameActivity.instance).stopMusic();
         // Without the EDITOR flag, the state still becomes EDITOR, but mLevel is left as it was.
         if (ReleaseSettings.instance.EDITOR)
            initEditor();
         break;
      case HIGHSCORES:
         // When offline, only the error dialog is posted, but mState still becomes HIGHSCORES.
         if (!GameActivity.prefsOnline)
         {
            GameActivity.handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  GameActivity.instance.showDialog(GameActivity.dlgNetErrDisabled);
               }
            });
         }
         else
         {
            initHighScores();
         }
         break;

      case LEVELCOMPLETE:
    	 GameActivity.instance.mScene.setMenu(((GameActivity) GameActivity.instance).createMenuGameOver());         
         GameActivity.instance.playSnd(GameActivity.sndGameFinished);
         break;
      }

      mState = state;
      mStateTime = 0;
   }

   /**
    * Loads the level data into a fresh LevelPlay, then hands it to the overload below.
    */
   public void newGame(LevelMetaData levelMetaData)
   {
      LevelPlay level = new LevelPlay();
      levelMetaData.loadLevel(level);
      newGame(level);
   }

   /**
    * The old level is destroyed before the new one builds its 3D objects. The level is put in
    * STARTING before the game enters PLAYING.
    */
   public void newGame(LevelPlay level)
   {
      if (mLevel != null)
         mLevel.destroy();
      mLevel = level;
      mLevel.init3D();
      level.setState(LevelPlay.State.STARTING);
      setState(State.PLAYING);
   }

   public void onTouchStart(float x, float y)
   {

      if (mLevel != null)
         mLevel.onTouchStart(x, y);
   }

   public void onTouchMove(float startX, float startY, float endX, float endY)
   {
      if (mLevel != null)
         mLevel.onTouchMove(startX, startY, endX, endY);
   }

   public void onTouchEnd(float startX, float startY, float endX, float endY)
   {
      // a tap skips the splash screen
      if (mState == State.SPLASHSCREEN)
         mStateTime = stateSplashScreenLength;

      // The splash skip works because the next update adds timeStep, which pushes mStateTime past
      // the strict greater-than check.
      if (mLevel != null)
         mLevel.onTouchEnd(startX, startY, endX, endY);
   }

   /**
    * The level is stepped before the state switch, so a level that reaches FINISHED or LOST during
    * this step is handled in the same frame.
    */
   public void update(int timeStep, ZVector gravity)
   {
      mStateTime += timeStep;
      if (mLevel != null)
         mLevel.update(timeStep, gravity);

      switch (mState)
      {
      case UNDEFINED:
         setState(ReleaseSettings.instance.START_STATE);
         break;

      case SPLASHSCREEN:
      {

         // Strictly greater, so the splash lasts at least one frame past its length.
         if (mStateTime > stateSplashScreenLength)
         {
            GameActivity.instance.mScene.remove(mSplashScreenLogo);
            GameActivity.instance.mScene.remove(mSplashScreenText);
            setState(State.MAINMENU);
         }
         else
         {
            // fade in during the first 20%, fade out during the last 30%, slowly zoom in
            float progress = (float) mStateTime / (float) stateSplashScreenLength;
            // The scale grows linearly from 0.7 to 1.0. At progress 0.1, alpha is 0.5 and scale is
            // 0.73. Between 0.2 and 0.7, alpha stays at 1. At 0.85, alpha is (1-0.85)/0.3 = 0.5.
            float scale = 0.7f + 0.3f * progress;
            float alpha = 1.0f;
            if (progress < 0.2f)
               alpha = progress / 0.2f;
            if (progress > 0.7f)
               alpha = (1.0f - progress) / (0.3f);

            mSplashScreenLogo.setScale(new ZVector(scale, scale, 0.0f));

            mSplashScreenLogo.setAlpha(alpha);
            mSplashScreenText.setAlpha(alpha);
         }
      }
         break;

      case MAINMENU:
         ((GameActivity) GameActivity.instance).startMusic();
         break;

      case PLAYING:
      {
         // Assumes PLAYING is only ever entered with a LevelPlay in mLevel.
         LevelPlay levelPlay = (LevelPlay) mLevel;
         if (levelPlay.getState() == LevelPlay.State.FINISHED)
         {
            // setState runs first, while the level still holds its final timer and tries for the
            // completion texts. Only then is the level switched to its menu-background mode.
            setState(State.LEVELCOMPLETE);
            levelPlay.setState(LevelPlay.State.MENU_BACKGROUND);
         }

         // A lost level is restarted in place without leaving PLAYING.
         if (levelPlay.getState() == LevelPlay.State.LOST)
            levelPlay.setState(LevelPlay.State.STARTING);
      }
         break;
      case EDITOR:
         break;
      case HIGHSCORES:
         break;
      case LEVELCOMPLETE:
         break;
      }
   }

   /**
    * Fills the three output vectors. With no level, the camera sits at the origin looking along X,
    * with Z as up.
    */
   public void getCamera(ZVector gravity, ZVector cameraPosition, ZVector cameraLookAt, ZVector up)
   {
      if (mLevel != null)
         mLevel.getCamera(gravity, cameraPosition, cameraLookAt, up);
      else
      {
         cameraPosition.copy(ZVector.constZero);
         cameraLookAt.copy(ZVector.constX);
         up.copy(ZVector.constZ);
      }
   }

   public ZInstance      mTextFinished[];

   /**
    * Converts milliseconds into hours, minutes, seconds and tenths, dropping the larger units
    * while they are zero. For 3725400: h=1, m=125400/60000=2, s=5400/1000=5, tenths=400/100=4,
    * giving "1h2m5.4s". Seconds are not zero-padded, so 61000 gives "1m1.0s".
    */
   static public String formatGameTime(int score)
   {
      int h = score / (3600 * 1000);
      int m = (score - h * 3600 * 1000) / (60 * 1000);
      int s = (score - h * 3600 * 1000 - m * 60 * 1000) / (1000);
      if (score >= 60 * 60 * 1000)
      {
         return String.format("%dh%dm%d.%ds", h, m, s, (score % 1000) / 100);
      }
      else if (score >= 60 * 1000)
      {
         return String.format("%dm%d.%ds", m, s, (score % 1000) / 100);
      }
      else
      {
         return String.format("%d.%ds", s, (score % 1000) / 100);
      }

   }

   /**
    * Keeps the first 10 characters. A shorter string makes substring throw
    * StringIndexOutOfBoundsException.
    */
   static public String formatGetDate(String date)
   {
      return date.substring(0, 10);
   }

   /**
    * Returns true only when a level exists and reports that it consumed the key.
    */
   public boolean handleBackKey()
   {
      if (mLevel != null)
         if (mLevel.handleBackKey())
            return true;
      
      return false;
   }

   /**
    * An existing LevelPlay, such as one just finished, is kept as the background. Any other level
    * type, such as the editor's, is destroyed and replaced with a randomly chosen built-in level.
    */
   public void initMenuLevel()
   {
      if (mLevel != null && mLevel.getClass() != LevelPlay.class)
      {
         mLevel.destroy();
         mLevel = null;
      }
      if (mLevel == null)
      {
         mLevel = new LevelPlay();

         // Math.random is below 1, so rand is 0 to 9 (easy and medium levels only), or 0 to 14 in
         // the full version, which adds the hard levels.
         int rand = (int) (Math.random()*10);
         if (ReleaseSettings.instance.fullVersion)
        	 rand = (int) (Math.random()*15);

         switch (rand)
         {
         case 0:         	
            mLevel.load(ZActivity.instance.getResources().openRawResource(R.raw.level_easy_01_zigzag));
            break;
         case 1:
        	mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_easy_02_tiny_labyrinth));
            break;
         case 2:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_easy_03_platforms));
            break;
         case 3:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_easy_04_pyramid_easy));
            break;
         case 4:
        	mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_easy_05_tobogan));
            break;
         case 5:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_medium_01_platforms2));
            break;
         case 6:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_medium_02_pyramid_medium));
            break;
         case 7:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_medium_03_tobogan_reverse));
            break;
         case 8:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_medium_04_platforms3));
            break;
         case 9:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_medium_05_labyrinth));
            break;
         case 10:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_hard_01_pyramid_spiral));
            break;
         case 11:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_hard_02_big_labyrinth));
            break;
         case 12:
         	mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_hard_03_spiral));
            break;
         case 13:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_hard_04_pyramid_hard));
            break;
         case 14:
            mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_hard_05_bridge_hard));
            break;

         }
         // Only the freshly loaded level needs its 3D objects built; a reused one already has
         // them.
         mLevel.init3D();
      }
      ((LevelPlay) mLevel).setState(LevelPlay.State.MENU_BACKGROUND);
   }

   /**
    * The disclaimer dialog is posted through the handler, so it appears independently of the level
    * setup below.
    */
   public void initEditor()
   {

      if (ReleaseSettings.instance.EDITOR_DISCLAIMER)
      {
         GameActivity.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               ZActivity.instance.showDialog(14);
            }
         });
      }

      if (mLevel != null)
         mLevel.destroy();

      mLevel = new LevelEditor();
      // If autoLoad returns false, the editor starts from the bundled empty level.
      if (!((LevelEditor) mLevel).autoLoad())
      {
         mLevel.load(GameActivity.instance.getResources().openRawResource(R.raw.level_empty));
      }
      mLevel.init3D();

   }

   /**
    * Only swaps in the high-score menu; the background level is left unchanged.
    */
   private void initHighScores()
   {
      GameActivity.instance.mScene.setMenu(((GameActivity) GameActivity.instance).createMenuHighScores());  
   }


}
