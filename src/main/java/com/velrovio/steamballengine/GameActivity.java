/*
 * Runs a tilt-controlled 3D game as an Android activity: it builds the Game and its menus through
 * factory methods a subclass can override, keeps user preferences in static fields backed by
 * shared preferences, and owns music, sound samples, textures and fonts. Each frame, update turns
 * the latest accelerometer reading into a calibrated, clamped gravity vector in world space and
 * hands it to the Game. It then asks the Game for the camera and derives the horizontal camera
 * axes that the next frame's gravity uses. Lifecycle methods pair up: onResume takes a wake lock
 * and registers accelerometer listeners that onPause releases, and tracing started in onCreate
 * stops in onDestroy.
 */
package com.velrovio.steamballengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZFont;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMatrix;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.Lib3D.ZVector;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract, so only a concrete subclass can be launched; the activity also receives accelerometer
 * events itself, as the SensorEventListener that onResume registers.
 */
public  abstract class GameActivity extends ZActivity implements SensorEventListener
{

	/**
	 * These are factory hooks for the menus and the game, and a subclass can override them to
	 * supply its own types; onCreate calls createGame once to fill mGame.
	 */
	public ZMenu createMenuGameOver()
	{
		return new MenuGameComplete();		
	}
	public ZMenu createMenuHighScores()
	{
		return new MenuHighScores();		
	}
	public ZMenu createMenuMain()
	{
		return new MenuMain();		
	}
	public ZMenu createMenuNewGame()
	{
		return new MenuNewGame();		
	}
	public ZMenu createMenuPause()
	{
		return new MenuPause();		
	}
	public Game createGame()
	{
		return new Game();		
	}
	
	/**
	 * Static, so one reporter serves every instance of the activity; onCreate initialises it and
	 * runs its check each time the activity is created.
	 */
	private static ErrorReporter errReporter = new ErrorReporter( );	
	
	/**
	 * Holds the looping background player while music plays; null means no player exists, which
	 * startMusic checks so it never builds a second one.
	 */
	protected MediaPlayer 	mMediaPlayer;
	public void startMusic()
	{
		// A player is created only when none exists and sound is enabled, so repeated calls while
		// music is playing do not restart the track.
		if( mMediaPlayer 			== null && prefsSound)
		{
			mMediaPlayer				= MediaPlayer.create(instance, R.raw.menu);
			// MediaPlayer.create returns null when the resource cannot be prepared; nothing plays
			// then, the field stays null and the next call tries again.
			if( mMediaPlayer != null)
			{
			    mMediaPlayer.start();
			    mMediaPlayer.setLooping(true);
			}
		}
		// Turning sound off takes effect on the next call, when any running player is released.
		if( !prefsSound)
		{
			stopMusic();
		}
	}
	public void stopMusic()
	{
		if( mMediaPlayer != null)
		{
			// release frees the native player, and nulling the field lets startMusic build a fresh
			// one later.
			mMediaPlayer.release();
			mMediaPlayer				= null;
		}
	}

	/**
	 * Filled by loadMaterials with glyph sets chosen by screen height; update draws the FPS and
	 * version text with the small one.
	 */
	public ZFont				mFontLarge		= new ZFont();
	public ZFont				mFontMedium		= new ZFont();
	public ZFont				mFontSmall		= new ZFont();

	/**
	 * SoundPool sample ids written by loadSounds; they stay 0 when the release settings turn
	 * sounds off.
	 */
	public static int sndVelroVio;
	public static int sndSwitch;	
	public static int sndImpact;
	public static int sndElevatorUp;
	public static int sndElevatorDown;
	public static int sndAccelerator;
	public static int sndLevelDone;
	public static int sndBumper;
	public static int sndGameFinished;
	public static int sndCountDown1;
	public static int sndCountDown2;
	public static int sndMenuSelect;
    /**
     * Dialog ids switched on in onCreateDialog; any id without a case there goes to the
     * superclass.
     */
    public static final int dlgAbout = 0;
    public static final int dlgNetErrVersion = 1;
    public static final int dlgNetErrUserID = 2;
    public static final int dlgNetErrCommand = 3;
    public static final int dlgNetErrServer = 4;
    public static final int dlgNetErrDisabled = 5;
    public static final int dlgNetErrUnknown = 6;
    public static final int dlgDateExpired = 7;
    public static final int dlgFullVersionRequired = 8;    
    public static final int dlgConfirmNew = 10;
    public static final int dlgConfirmLoad = 11;
    public static final int dlgConfirmDelete = 12;
    public static final int dlgErrLevelStartGoal = 13;
    public static final int dlgEditorWarning = 14;
    public static final int dlgNetErrAuth = 15;
    public static final int dlgNetDownloadOverQuota = 16;

	/**
	 * Static, so every class reads the same values; the initial values act as defaults until
	 * loadPrefs replaces them with stored ones.
	 */
	public static boolean  prefsSound	= true;
	public static boolean prefsVibrate = true;
	public static boolean prefsHiPoly = false;
	public static boolean prefsHiDef = false;
	public static boolean prefsOnline = true;
	public static String prefsPlayerName = new String("player");	
	
	/**
	 * Picks display-dependent defaults before stored values are read: a display taller than 400
	 * pixels turns high-poly and high-definition on, so a height of 480 gives true and 320 leaves
	 * both false. Stored preferences still win, because loadPrefs uses these values only as
	 * fallbacks.
	 */
	public void initDefaultPrefs()
	{
		Display display              = getWindowManager().getDefaultDisplay();
		int width						= display.getWidth();
		int height						= display.getHeight();
		if( height > 400)
		{
			prefsHiPoly = true;
			prefsHiDef = true;
		}
	}
	
	public void loadPrefs()
	{
		// Each read passes the current static value as its default, so a key that was never
		// written keeps the built-in or display-derived value.
		prefsSound		= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sound", prefsSound);		
		prefsVibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vibrate", prefsVibrate);
		prefsHiPoly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("highpoly", prefsHiPoly);
		prefsHiDef = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("highdef", prefsHiDef);
		prefsOnline	= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("online", prefsOnline);
		prefsPlayerName = PreferenceManager.getDefaultSharedPreferences(this).getString("player_name", prefsPlayerName);
	}
	
	/**
	 * Writes every preference back, stored under the keys loadPrefs reads; commit is synchronous
	 * and returns after the write finishes.
	 */
	public void savePrefs()
	{		
		SharedPreferences pref	= PreferenceManager.getDefaultSharedPreferences( this );
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("sound", prefsSound);
		edit.putBoolean("vibrate", prefsVibrate);		
		edit.putBoolean("highpoly", prefsHiPoly);
		edit.putBoolean("highdef", prefsHiDef);
		edit.putBoolean("online", prefsOnline);
		edit.putString("player_name", prefsPlayerName);
		edit.commit();
	}

	public int playSnd( int ID )
	{
		// With sound off nothing plays and 0 is returned in place of the superclass result.
		return prefsSound ? super.playSnd( ID ): 0;	
	}
	public void vibrate( int time )
	{
		// Vibration is skipped entirely when the vibrate preference is off.
		if ( prefsVibrate )
			super.vibrate( time );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
        super.onCreate(savedInstanceState);

        // The game must exist before any touch, key or update callback arrives, since those
        // forward to mGame without a null check.
        mGame	= createGame();
      
		// init err reporter
		errReporter.Init( this );
		errReporter.CheckErrorAndSendMail( this );		

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);		

        // Order matters: display-based defaults first, then stored values override them, then the
        // merged set is saved so every key exists from the first run on. On a first launch with a
        // 480-high display, highdef = true is stored; if the user later turns it off, later
        // launches read false and the display check no longer changes it.
        initDefaultPrefs();        
        loadPrefs();
        savePrefs();

        // Tracing started here runs until onDestroy stops it under the same flag.
        if( ReleaseSettings.instance.TRACE )
        {
            Debug.startMethodTracing( "steamball.trace" );
        }
	}

	public void onTouchStart(float startX, float startY)
	{
		// Each touch phase goes to the base activity first and then to the game.
		super.onTouchStart(startX, startY);
		mGame.onTouchStart(startX, startY);
	}
	public void onTouchMove(float startX, float startY, float touchMoveX, float touchMoveY)
	{
		super.onTouchMove(startX, startY, touchMoveX, touchMoveY);
		mGame.onTouchMove(startX, startY, touchMoveX, touchMoveY);		
	}
	public void onTouchEnd(float startX, float startY, float endX, float endY)
	{
		super.onTouchEnd(startX, startY, endX, endY);
		mGame.onTouchEnd(startX, startY, endX, endY);		
	}
	/**
	 * Both are set fresh in every onResume, and onPause uses them; Android always calls onResume
	 * before onPause.
	 */
	SensorManager 			mSensorManager;		
	PowerManager.WakeLock 	mWakeLock;	
	/**
	 * FPS overlay: the instance is created once and reused, while its mesh is rebuilt whenever the
	 * shown value changes.
	 */
	ZInstance mFPSInstance;
	ZMesh     mFPSMesh;
	ZInstance mVersionTextInstance;
	ZMesh     mVersionTextMesh;
	/**
	 * Last FPS value rendered; update compares it with the renderer so the text is rebuilt only on
	 * change.
	 */
	float mFPS 	= 0.0f;
	 
	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{

	}

	@Override
	public void onSensorChanged( SensorEvent event )
	{
		// Accelerometer axes are remapped into the game frame: game x takes device y, game y takes
		// negated device x and z is negated, then the vector is scaled to length 10. A device
		// lying flat face up reads about (0, 0, 9.81), which becomes (0, 0, -10), straight down in
		// the game frame.
		if ( event.sensor.getType( ) == Sensor.TYPE_ACCELEROMETER )
		{
			mRawG.set( 1, -event.values[0] );
			mRawG.set( 0, event.values[1] );
			mRawG.set( 2, -event.values[2] );
			mRawG.normalize();
			mRawG.mul( 10f );
		}
	}
	/**
	 * Created once in onCreate; touch, key, update and dialog callbacks all reach the game through
	 * this field.
	 */
	public Game		mGame;
	
	/**
	 * Latest raw gravity: zero until the first accelerometer event, length 10 after it.
	 * updateGravity reads it every frame and resetGravity reads it when calibrating.
	 */
	ZVector 		mRawG 			= new ZVector();
	/**
	 * Normalised full view direction, recomputed each update.
	 */
	ZVector 		mCameraZ 		= new ZVector();
	static final float AngleScale 		= 1.0f;
	static final float MaxAngle			= 60.0f;
	
	/**
	 * Rotation filled by resetGravity from the tilt at that moment and applied to every raw
	 * reading in updateGravity.
	 */
	private ZMatrix mGCalibrateTransformer 	= new ZMatrix( );
	/**
	 * Rebuilt every frame from the horizontal camera axes, so the horizontal part of gravity
	 * follows the camera's heading.
	 */
	private ZMatrix mGCameraTransformer 	= new ZMatrix( );
	
	/**
	 * Static scratch vectors for the gravity and camera steps. G starts straight down at length 10
	 * and updateGravity overwrites it every frame; camFront and camRight start as the y and x axes
	 * and are replaced after the first camera query.
	 */
	private static ZVector calibratedG		= new ZVector( );
	private static ZVector G 				= new ZVector( 0, 0, -10f );
	private static ZVector camPosition 		= new ZVector( );
	private static ZVector lookAt 			= new ZVector( );
	private static ZVector camUp 			= new ZVector( 0, 0, 1 );
	private static ZVector camFront 		= new ZVector( 0, 1, 0 );
	private static ZVector camRight 		= new ZVector( 1, 0, 0 );
	
	private static ZVector lightDirection = new ZVector( );

	/**
	 * Scratch basis that resetGravity reuses on every call instead of allocating.
	 */
	private ZVector calibrateRight 		= new ZVector();
	private ZVector calibrateFront 		= new ZVector();
	private ZVector calibrateUp 		= new ZVector();
	
	/**
	 * Turns the raw reading into the gravity handed to the game: calibrate it, force a minimum
	 * downward pull, zero small horizontal components, then rotate by the camera heading. The
	 * result goes into to, which update passes as G.
	 */
	private void updateGravity( float dt, ZVector to )
	{
		// Only the upper-left 2x2 block is set, so z passes through unchanged while x and y are
		// mixed by the camera right and front axes from the previous update.
		mGCameraTransformer.setIdentity( );
		mGCameraTransformer.set( 0, camRight.get( 0 ) );
		mGCameraTransformer.set( 1, camRight.get( 1 ) );
		mGCameraTransformer.set( 4, camFront.get( 0 ) );
		mGCameraTransformer.set( 5, camFront.get( 1 ) );

		// calibratedG is the reading relative to the pose captured by the last resetGravity.
		mGCalibrateTransformer.transform( mRawG, calibratedG );

		// keep a minimum downward component and rescale the horizontal part to match
		if( calibratedG.get( 2 ) > -ReleaseSettings.instance.minGZ)
		{
			// Clamping z to -minGZ and then rescaling x and y to the square root of 100 minus
			// minGZ squared keeps the length at 10. With minGZ 6, (5, 0, -2) has z above -6, so z
			// becomes -6, the horizontal length 5 is scaled by 1.6 to 8, and the result is (8, 0,
			// -6).
			calibratedG.set( 2, -ReleaseSettings.instance.minGZ);
			float x = calibratedG.get( 0 );
			float y = calibratedG.get( 1 );
			float normHori = (float) Math.sqrt( x*x + y*y );
			float idealNormHori = (float) Math.sqrt( 100 - ReleaseSettings.instance.minGZ*ReleaseSettings.instance.minGZ);
			// Straight up (or no reading yet) has no horizontal direction to rescale.
			float factorNormHori = normHori > 0 ? idealNormHori / normHori : 0;
			calibratedG.set( 0, x * factorNormHori );
			calibratedG.set( 1, y * factorNormHori );
		}
		
		// The dead zone applies per axis after the clamp: a component smaller in magnitude than
		// deadZone becomes 0, so near-level holding gives no horizontal pull along that axis.
		if ( Math.abs( calibratedG.get( 0 ) ) < ReleaseSettings.instance.deadZone)
			calibratedG.set( 0, 0 );

		if ( Math.abs( calibratedG.get( 1 ) ) < ReleaseSettings.instance.deadZone)
			calibratedG.set( 1, 0 );

		// The camera rotation comes last, so the dead zone acts in the calibrated device frame,
		// not along world axes.
		mGCameraTransformer.transform( calibratedG, to );
	}
	/**
	 * Captures the current tilt as the new level pose. up is the negated, normalised raw reading,
	 * front is up × right with right first set to the x axis, and right is then recomputed as
	 * front × up, giving three perpendicular unit vectors. They fill matrix slots 0/4/8, 1/5/9 and
	 * 2/6/10; if transform takes the dot product of its input with each vector, the reading
	 * captured here maps to (0, 0, -10).
	 */
	public void resetGravity()
	{
		mGCalibrateTransformer.setIdentity();

		calibrateUp.copy( mRawG );
		calibrateUp.normalize( );
		calibrateUp.mul( -1 );
		calibrateRight.set(1,0,0);
		calibrateFront.cross( calibrateUp, calibrateRight );
		calibrateFront.normalize( );
		calibrateRight.cross( calibrateFront, calibrateUp );
		
		
		mGCalibrateTransformer.set( 0, calibrateRight.get( 0 ) );
		mGCalibrateTransformer.set( 4, calibrateRight.get( 1 ) );
		mGCalibrateTransformer.set( 8, calibrateRight.get( 2 ) );
		
		mGCalibrateTransformer.set( 1, calibrateFront.get( 0 ) );
		mGCalibrateTransformer.set( 5, calibrateFront.get( 1 ) );
		mGCalibrateTransformer.set( 9, calibrateFront.get( 2 ) );
		
		mGCalibrateTransformer.set( 2, calibrateUp.get( 0 ) );
		mGCalibrateTransformer.set( 6, calibrateUp.get( 1 ) );
		mGCalibrateTransformer.set( 10, calibrateUp.get( 2 ) );
	}

	/**
	 * Frame order: gravity from the previous frame's camera axes, a game step with that gravity,
	 * then a new camera from the game, whose horizontal axes feed the next frame's gravity.
	 * elapsedTime reaches updateGravity scaled by 0.001.
	 */
	public void update( int elapsedTime )
	{
        updateGravity( elapsedTime * 0.001f, G );
		
		// The game reads G during its step, and getCamera then receives the same vector.
		mGame.update( elapsedTime, G );

		mGame.getCamera( G, camPosition, lookAt, camUp );   
		
		// The view direction flattened onto the xy plane gives a horizontal heading of unit
		// length, even when the camera looks down at an angle.
		camFront.sub( lookAt, camPosition );
		camFront.set( 2, 0 );
        camFront.normalize();
        
        // Right is front turned a quarter turn clockwise about z: front (0, 1, 0) gives right (1,
        // 0, 0), which are the initial values.
        camRight.set( camFront.get( 1 ), -camFront.get( 0 ), 0 );

		ZRenderer.setCamera( camPosition, lookAt, camUp );

		mCameraZ.sub( lookAt, camPosition );
        mCameraZ.normalize();
        // The light direction is reset to the z axis every frame before being passed to the scene.
        lightDirection.set( 0, 0, 1.0f );
        mScene.setLight( 1.0f, 1.0f, 0.0f, lightDirection);		
		
		// Both the flag and a changed renderer FPS are required, so the string mesh is rebuilt
		// only when the number shown would differ.
		if ( ReleaseSettings.instance.SHOW_FPS && mFPS != mRenderer.getFPS( ))
		{
			
			mFPS = mRenderer.getFPS();			
			
			mFPSMesh	= mFontSmall.createStringMesh(mRenderer, Float.toString( mFPS ) + " FPS", ZFont.AlignH.RIGHT, ZFont.AlignV.BOTTOM);
			
			// The instance joins the 2D layer only once, and later frames just swap its mesh; it
			// sits at x = screen ratio, y = -1, with the text right- and bottom-aligned to that
			// point.
			if( mFPSInstance == null )
			{
				mFPSInstance						= new ZInstance( );
				mFPSInstance.setTranslation( new ZVector( ZRenderer.getScreenRatioF( ), -1, 0 ) );	
				mFPSInstance.set(  mFPSMesh );
				mFPSInstance.setAlpha( true );
				mScene.add2D( mFPSInstance );
			}
			mFPSInstance.set(  mFPSMesh );			
		}
		// The version text is built only once, because a non-null mesh skips this block on later
		// frames. It sits at the opposite edge, x = -screen ratio, left-aligned, and is drawn at
		// 0.2 alpha.
		if( ReleaseSettings.instance.SHOW_VERSION_TEXT && mVersionTextMesh == null )
	    {
	    		mVersionTextMesh	= mFontSmall.createStringMesh(mRenderer, ReleaseSettings.instance.VERSION_TEXT, ZFont.AlignH.LEFT, ZFont.AlignV.BOTTOM);
		
    			mVersionTextInstance	= new ZInstance( );
    			mVersionTextInstance.setTranslation( new ZVector( -ZRenderer.getScreenRatioF( ), -1, 0 ) );	
    			mVersionTextInstance.set(  mVersionTextMesh );
    			mVersionTextInstance.setAlpha( .2f );
    			mScene.add2D( mVersionTextInstance );
	    	
		}
		// The base update runs last, after the scene has the new camera, light and overlays.
		super.update( elapsedTime );
	}
	
	public  boolean  onKeyDown( int keyCode, KeyEvent event )
	{
		// Back goes to the game first and then to the open menu; only when neither consumes it
		// does the base activity get the key.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if( mGame.handleBackKey() )
			{
				return true;
			}
	       
			// getMenu can be null when no menu is shown, so the null check must come before the
			// call.
			if( mScene.getMenu() != null && mScene.getMenu().handleBackKey( ) )
				return true;
	       
		}
        return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy( )
	{
		super.onDestroy( );
	    // Stops the trace that onCreate started under the same flag.
	    if( ReleaseSettings.instance.TRACE )
	    {
	    	Debug.stopMethodTracing();
	    }
	}
	@Override
	protected void onPause( )
	{
		// Releases the lock that onResume acquired; each resume creates a new lock, so acquire and
		// release stay one to one.
		mWakeLock.release( );
		// Every accelerometer registered in onResume is unregistered, so no sensor events arrive
		// while paused.
		List<Sensor> Sensors = mSensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
		for ( Sensor s : Sensors )
		{
			mSensorManager.unregisterListener( this, s );
		}
		super.onPause( );
		// Music is released on every pause.
		stopMusic();
	}
	@Override
	protected void onResume( )
	{
		// A bright-screen wake lock keeps the display on and lit while the activity is in front.
		PowerManager pm = ( PowerManager ) getSystemService( Context.POWER_SERVICE );
		mWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"My Tag" );
		mWakeLock.acquire( );
		mSensorManager = ( SensorManager ) getSystemService( Context.SENSOR_SERVICE );
		List<Sensor> Sensors = mSensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
		for ( Sensor s : Sensors )
		{
			// Every accelerometer the device lists is registered, not only the default one, at the
			// game event rate.
			mSensorManager.registerListener( this, s,
					SensorManager.SENSOR_DELAY_GAME );
			
		}

		super.onResume( );
	}
	
		
	/**
	 * Loads named textures into the scene for the given GL context; the texture set follows
	 * prefsHiDef, and the fonts and logos follow the screen height.
	 */
	@Override
	protected void loadMaterials( GL10 gl)
	{
		if( ReleaseSettings.instance.TEXTURES )        
		{ 
			// prefsHiDef selects the HD file for seven materials; the six after this branch use
			// one file either way.
			if( GameActivity.prefsHiDef )        
			{			
	        mScene.loadMaterialFromResource( gl, "ball_blue", R.drawable.ball_blue_hd, true);
	        mScene.loadMaterialFromResource( gl, "ball_red", R.drawable.ball_red_hd, true );
	        mScene.loadMaterialFromResource( gl, "floor", R.drawable.staticcell_hd, true );
	        mScene.loadMaterialFromResource( gl, "skybox", R.drawable.skybox_hd, true );
	        mScene.loadMaterialFromResource( gl, "wall", R.drawable.wall_hd, false );
	        mScene.loadMaterialFromResource( gl, "elevator", R.drawable.elevator_hd, true);
	        mScene.loadMaterialFromResource( gl, "bumper", R.drawable.bumper_hd, true);
			}
			else
			{ 
				mScene.loadMaterialFromResource( gl, "ball_blue", R.drawable.ball_blue, true);
		        mScene.loadMaterialFromResource( gl, "ball_red", R.drawable.ball_red, true );
		        mScene.loadMaterialFromResource( gl, "floor", R.drawable.staticcell, true );
		        mScene.loadMaterialFromResource( gl, "skybox", R.drawable.skybox, true );
		        mScene.loadMaterialFromResource( gl, "wall", R.drawable.wall, false );
		        mScene.loadMaterialFromResource( gl, "elevator", R.drawable.elevator, true);
		        mScene.loadMaterialFromResource( gl, "bumper", R.drawable.bumper, true);
			}
			mScene.loadMaterialFromResource( gl, "splash", R.drawable.splash, true);
	        mScene.loadMaterialFromResource( gl, "blocker_blue", R.drawable.blocker_blue, true);
	        mScene.loadMaterialFromResource( gl, "blocker_red", R.drawable.blocker_red, true);
	        mScene.loadMaterialFromResource( gl, "glow", R.drawable.glow, true);
	        mScene.loadMaterialFromResource( gl, "glow_blue", R.drawable.glow_blue, true);
	        mScene.loadMaterialFromResource( gl, "glow_red", R.drawable.glow_red, true);
		}
		
        // These three load even when TEXTURES is off.
        mScene.loadMaterialFromResource( gl, "black", R.drawable.black, true);
        mScene.loadMaterialFromResource( gl, "button", R.drawable.button, true);
        mScene.loadMaterialFromResource( gl, "tools", R.drawable.tools, true);
        
        // Fonts and logos by screen height: below 300 uses the sets named 9, 12 and 16, above 400
        // the 20, 24 and 36 sets with HD logos, and 300 to 400 inclusive the 12, 16 and 24 sets. A
        // 320-high screen takes the last branch.
        if ( ZRenderer.getScreenHeight( ) < 300)
        {
        	mFontSmall.loadFromResources( this, gl, "font_small", R.drawable.arial_9_bold_outline, R.raw.arial_9_bold_outline );
        	mFontMedium.loadFromResources( this, gl, "font_medium", R.drawable.arial_12_bold_outline, R.raw.arial_12_bold_outline );
        	mFontLarge.loadFromResources( this, gl, "font_large", R.drawable.arial_16_bold_outline, R.raw.arial_16_bold_outline );
		
			mScene.loadMaterialFromResource( gl, "logo", R.drawable.logo, true);
			mScene.loadMaterialFromResource( gl, "zerraclogo", R.drawable.zerraclogo, true);
		        
        }
        else if ( ZRenderer.getScreenHeight( ) > 400)
        {
        	mFontSmall.loadFromResources( this, gl, "font_small", R.drawable.arial_20_bold_outline, R.raw.arial_20_bold_outline );
        	mFontMedium.loadFromResources( this, gl, "font_medium", R.drawable.arial_24_bold_outline, R.raw.arial_24_bold_outline );
        	mFontLarge.loadFromResources( this, gl, "font_large", R.drawable.arial_36_bold_outline, R.raw.arial_36_bold_outline );
			
			mScene.loadMaterialFromResource( gl, "logo", R.drawable.logo_hd, true);
			mScene.loadMaterialFromResource( gl, "zerraclogo", R.drawable.zerraclogo_hd, true);			
        }
        else
        {
        	mFontSmall.loadFromResources( this, gl, "font_small", R.drawable.arial_12_bold_outline, R.raw.arial_12_bold_outline );
        	mFontMedium.loadFromResources( this, gl, "font_medium", R.drawable.arial_16_bold_outline, R.raw.arial_16_bold_outline );
        	mFontLarge.loadFromResources( this, gl, "font_large", R.drawable.arial_24_bold_outline, R.raw.arial_24_bold_outline );
			
			mScene.loadMaterialFromResource( gl, "logo", R.drawable.logo, true);
			mScene.loadMaterialFromResource( gl, "zerraclogo", R.drawable.zerraclogo, true);
        }
	}
	
	/**
	 * Sample ids land in the static fields that callers pass to playSnd; with SOUNDS off none load
	 * and every id stays 0.
	 */
	public void loadSounds()
	{
		if( ReleaseSettings.instance.SOUNDS )        
		{ 
			sndMenuSelect	= mSoundPool.load(GameActivity.this, R.raw.sound_menu_select, 1);   		        
			sndAccelerator	= mSoundPool.load(GameActivity.this, R.raw.sound_accelerator, 1);  		                	
			sndBumper		= mSoundPool.load(GameActivity.this, R.raw.sound_bumper, 1);  		        
			sndElevatorDown	= mSoundPool.load(GameActivity.this, R.raw.sound_elevator_down, 1);
			sndLevelDone	= mSoundPool.load(GameActivity.this, R.raw.sound_level_done, 1); 		        
			sndElevatorUp	= mSoundPool.load(GameActivity.this, R.raw.sound_elevator_up, 1);  		            
			sndImpact		= mSoundPool.load(GameActivity.this, R.raw.sound_impact, 1);
			sndCountDown1	= mSoundPool.load(GameActivity.this, R.raw.sound_countdown_1, 1);
			sndCountDown2	= mSoundPool.load(GameActivity.this, R.raw.sound_countdown_2, 1);
			sndVelroVio	= mSoundPool.load(GameActivity.this, R.raw.sound_velrovio, 1);
			sndSwitch	= mSoundPool.load(GameActivity.this, R.raw.sound_switch, 1);			
			sndGameFinished	= mSoundPool.load(GameActivity.this, R.raw.sound_game_finished, 1);
		}
	}
	/**
	 * The level travels through a static field set before startActivity, and the game state
	 * changes at once, not when the leaderboard closes, because startActivity returns without
	 * waiting.
	 */
	public void showHighScores( LevelMetaData level, Game.State nextState )
	{
		LeaderboardActivity.currentLevel = level;
		instance.startActivity( new Intent( instance, LeaderboardActivity.class ) );       						
	    ((GameActivity)ZActivity.instance).mGame.setState( nextState );
	}

	public void showDownloadableLevels( Game.State nextState )
	{
		// As in showHighScores, the state is set immediately after the launch request.
		instance.startActivity( new Intent( instance, DownloadableLevelsActivity.class ) );       						
	    ((GameActivity)ZActivity.instance).mGame.setState( nextState );
	}
	
	
	/**
	 * Builds the dialog for an id; Android keeps the dialog it returns for that id and shows it
	 * again on later requests unless it is removed, so each builder runs once.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
	    Dialog result;
		switch( id )
		{
			// About and most network errors cannot be cancelled, so the OK button is the only way
			// out, and it returns the game to the main menu.
			case dlgAbout:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( R.drawable.icon )
				     .setTitle( R.string.about_title )
				     .setMessage( R.string.about_text )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			case dlgNetErrVersion:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_version )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			  
			case dlgNetErrUserID:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_user_id )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			// Auth errors, like failed level checks further down, close without changing the game
			// state.
			case dlgNetErrAuth:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_auth )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			  
			  
			case dlgNetErrCommand:
				// Only this network error is also logged.
				Log.e("MainScreen.onCreateDialog", "net_err_command");
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_command )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;

			  
			case dlgNetErrServer:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_server )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			  
		    case dlgNetErrDisabled:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_disabled )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
		    case dlgNetErrUnknown:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.net_err_title )
				     .setMessage( R.string.net_err_unknown )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			  
		    // An expired build offers no way back: OK finishes the activity.
		    case dlgDateExpired:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.expired_title )
				     .setMessage( R.string.expired_text )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   GameActivity.instance.finish();
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			  
		    // Over-quota and full-version-required dialogs add a neutral button that opens the
		    // store search with a VIEW intent and then returns to the main menu, as OK does.
		    case dlgNetDownloadOverQuota:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.over_quota_title )
				     .setMessage( R.string.over_quota )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setNeutralButton( R.string.buy_full_version_button, new DialogInterface.OnClickListener()
				     {
				          public void onClick( DialogInterface dialog, int whichButton )
				          {
				          	Intent intent;
	    	    	    	
				          	intent = new Intent( 
				    	        "android.intent.action.VIEW", 
				    	            Uri.parse( "http://market.android.com/search?q=pname:com.velrovio.steamball" ) 
				    	            );
								startActivity( intent ); 
				    	    	    	    	    	    			         			   
		        		    ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;

		    case dlgFullVersionRequired:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.full_version_required_title )
				     .setMessage( R.string.full_version_required )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setNeutralButton( R.string.buy_full_version_button, new DialogInterface.OnClickListener()
				     {
				          public void onClick( DialogInterface dialog, int whichButton )
				          {
				          	Intent intent;
	    	    	    	
				          	intent = new Intent( 
				    	        "android.intent.action.VIEW", 
				    	            Uri.parse( "http://market.android.com/search?q=pname:com.velrovio.steamball" ) 
				    	            );
								startActivity( intent ); 
				    	    	    	    	    	    			         			   
		        		    ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
			  
		    // Editor confirmations can be cancelled and do nothing on No; their Yes handlers cast
		    // the current level to LevelEditor, so they must be shown only while an editor level
		    // is loaded.
		    case dlgConfirmNew:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.confirm_new_file_title )
				     .setMessage( R.string.confirm_new_file )
				     .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((LevelEditor)((GameActivity)ZActivity.instance).mGame.mLevel).newLevel();
				         }
				     } )
				     .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				         }
				     } )
				     .setCancelable( true )
				     .create();
			  
			  return result;
		    case dlgConfirmLoad:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.confirm_load_file_title )
				     .setMessage( R.string.confirm_load_file )
				     .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				        	 // doLoadDialog is posted to the handler, not called inline, so it
				        	 // runs after this click callback has returned.
				        	 handler.post( new Runnable(){
									public void run( ) 
									{
										((LevelEditor)((GameActivity)ZActivity.instance).mGame.mLevel).doLoadDialog();
								   }     
								} );
				         }
				     } )
				     .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				         }
				     } )
				     .setCancelable( true )
				     .create();
			  
			  return result;
		    case dlgConfirmDelete:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.confirm_delete_file_title )
				     .setMessage( R.string.confirm_delete_file )
				     .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
		        		   ((LevelEditor)((GameActivity)ZActivity.instance).mGame.mLevel).deleteLevel();
				         }
				     } )
				     .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				         }
				     } )
				     .setCancelable( true )
				     .create();
			  
			  return result;
			case dlgErrLevelStartGoal:
			    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_alert )
				     .setTitle( R.string.level_check_err_title )
				     .setMessage( R.string.level_check_err )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				         }
				     } )
				     .setCancelable( false )
				     .create();
			  
			  return result;
		    case dlgEditorWarning:
		    	// The full version gets OK and a how-to link; otherwise a neutral button that
		    	// opens the store and returns to the main menu is added as well.
		    	if( ReleaseSettings.instance.fullVersion )
		    	{
				    result = new AlertDialog.Builder( GameActivity.this )
					     .setIcon( android.R.drawable.ic_dialog_info )
					     .setTitle( R.string.editor_warning_title )
					     .setMessage( R.string.editor_warning )
					     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					     {
					         public void onClick( DialogInterface dialog, int whichButton )
					         {
					         }
					     } )
					     .setNegativeButton( R.string.editor_howto, new DialogInterface.OnClickListener()
					     {
					         public void onClick( DialogInterface dialog, int whichButton )
					         {
					        	Intent intent;
		    	    	    	
	    	    	    	    intent = new Intent( 
	    	    	    	        "android.intent.action.VIEW", 
	    	    	    	            Uri.parse( "http://www.gamestudio.example/?page_id=68" ) 
	    	    	    	            );
	    	    	    		startActivity( intent ); 
					         }
					     } )
					     .setCancelable( false )
					     .create();
				  
				  
		    	}
		    	else
		    	{
				    result = new AlertDialog.Builder( GameActivity.this )
				     .setIcon( android.R.drawable.ic_dialog_info )
				     .setTitle( R.string.editor_warning_title )
				     .setMessage( R.string.editor_warning )
				     .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				     {
				         public void onClick( DialogInterface dialog, int whichButton )
				         {
				         }
				     } )
				     .setNegativeButton( R.string.editor_howto, new DialogInterface.OnClickListener()
				     {
				          public void onClick( DialogInterface dialog, int whichButton )
				          {
				          	Intent intent;
	    	    	    	
				          	intent = new Intent( 
				    	        "android.intent.action.VIEW", 
				    	            Uri.parse( "http://www.gamestudio.example/?page_id=68" ) 
				    	            );
								startActivity( intent ); 
				         }
				     } )
				     .setNeutralButton( R.string.buy_full_version_button, new DialogInterface.OnClickListener()
				     {
				          public void onClick( DialogInterface dialog, int whichButton )
				          {
				          	Intent intent;
	    	    	    	
				          	intent = new Intent( 
				    	        "android.intent.action.VIEW", 
				    	            Uri.parse( "http://market.android.com/search?q=pname:com.velrovio.steamball" ) 
				    	            );
								startActivity( intent ); 
				    	    	    	    	    	    			         			   
		        		    ((GameActivity)ZActivity.instance).mGame.setState(Game.State.MAINMENU);
				         }
				     } )
				     .setCancelable( false )
				     .create();
				  
			  
		    	}
			  
			  // Both branches reach this return with a built dialog.
			  return result;
		    default:
		    	// Unknown ids go to the superclass, and its result reaches the shared return
		    	// below.
		    	result =  super.onCreateDialog( id );		    	
		}
	  return result;
	}

	
}
