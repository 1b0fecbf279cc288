/*
 * Runs one playable level: builds floor and wall meshes from the grid cells, drives a timed state
 * machine, steps the ball physics each frame and steers the camera. update adds the frame time to
 * mStateTime and dispatches on mState. setState zeroes that timer and snapshots the ball position,
 * so each phase is timed from its own start. Phases chain STARTING, COUNTDOWN, PLAYING; a drop
 * below the fall threshold leads to FALLING then LOST, and GOALREACHED runs on to FINISHED. Camera
 * position, look-at, up and height live in static fields shared by every instance: updateCamera
 * and rotateCamera write them and getCamera reads them.
 */
package com.velrovio.steamballengine;

import android.util.Log;

import com.velrovio.Lib3D.ZFont;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.Lib3D.ZVector;

import java.io.InputStream;

public class LevelPlay extends Level {
	public static enum State {
		UNDEFINED, MENU_BACKGROUND, STARTING, COUNTDOWN, PLAYING, FALLING, LOST, GOALREACHED, FINISHED
	}

	/**
	 * Milliseconds of actual play, added only in updatePlaying; load resets it and the STARTING
	 * titles show it.
	 */
	public int mTimer;
	/**
	 * Counts each entry into STARTING; load resets it.
	 */
	public int mTries;

	
	protected Ball mBall = new Ball();
	protected ZInstance mFloorInstance;
	protected ZInstance mWallInstance;

	protected ZVector mBallStart = new ZVector();
	protected ZVector mBallGoal = new ZVector();
	protected ZVector mStartDirection = new ZVector();

	protected State mState = State.UNDEFINED;
	/**
	 * Milliseconds since the last setState; it stands still while paused, except in
	 * MENU_BACKGROUND.
	 */
	protected int mStateTime = 0;
	protected ZVector mStateChangePosition = new ZVector();
	/**
	 * Phase lengths in milliseconds; the fades below use the first or last 1000 of these.
	 */
	static final int stateStartingLength = 5000;
	static final int stateCountdownLength = 3000;
	static final int stateFallingLength = 3000;
	static final int stateGoalReachedLength = 3000;

	protected ZInstance mTextInst_3;
	protected ZInstance mTextInst_2;
	protected ZInstance mTextInst_1;
	protected ZInstance mTextInst_Complete;
	protected ZInstance mTextInst_Calibrating;
	/**
	 * Title lines shown during STARTING (name, author, tries, time); setState creates them on
	 * entering STARTING and removes them on any other change.
	 */
	protected ZInstance[] mStartingString = new ZInstance[4];

	protected boolean mPaused = false;

	/**
	 * A ball height (z) below this ends PLAYING and starts FALLING.
	 */
	static final float fallThreshold = -1;
	static final float CamDistance = 8;
	/**
	 * Milliseconds for one full orbit of the menu background camera.
	 */
	static final int MenuBackgroundAnimPeriod = 65536;

	public LevelPlay() {
	}

	@Override
	public void pause(boolean pause) {
		// Only a change of the flag acts, so repeated pause(true) calls open the pause menu once.
		if (pause != mPaused) {
			mPaused = pause;
			if (mPaused == true) {
				GameActivity.instance.mScene.setMenu(((GameActivity) GameActivity.instance).createMenuPause());
			}
		}
	}

	@Override
	public void init3D() {
		Log.w("LevelPlay init3D", toString());
		// Rendering is held off while meshes are built and added to the scene, and resumed once
		// the sky sphere is set.
		GameActivity.instance.mRenderer.suspendRendering(true);
		ZMesh floorMesh = new ZMesh();
		// Both meshes are sized for the whole grid: per-cell vertex and face counts times
		// mSizeX*mSizeY, so a 10x8 grid allocates 80 cells' worth; each cell's init3D then writes
		// into these shared meshes.
		floorMesh.allocMesh(mSizeX * mSizeY * StaticCell.getFloorNbVerts(), mSizeX * mSizeY * StaticCell.getFloorNbFaces(), true);

		ZMesh wallMesh = new ZMesh();
		wallMesh.allocMesh(mSizeX * mSizeY * StaticCell.getWallNbVerts(), mSizeX * mSizeY * StaticCell.getWallNbFaces(), true);

		for (int x = 0; x < mSizeX; ++x) {
			for (int y = 0; y < mSizeY; ++y) {
				getCell(x, y).init3D(floorMesh, wallMesh);
			}
		}

		floorMesh.setMaterial("floor", GameActivity.instance);
		wallMesh.setMaterial("wall", GameActivity.instance);

		mFloorInstance = new ZInstance(floorMesh);
		GameActivity.instance.mScene.add(mFloorInstance);

		mWallInstance = new ZInstance(wallMesh);
		GameActivity.instance.mScene.add(mWallInstance);

		mBall.init3d();

		initSkySphere("skybox");
		GameActivity.instance.mRenderer.suspendRendering(false);

		mTextInst_3 = new ZInstance(((GameActivity) GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer, "3", ZFont.AlignH.CENTER, ZFont.AlignV.CENTER));
		mTextInst_2 = new ZInstance(((GameActivity) GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer, "2", ZFont.AlignH.CENTER, ZFont.AlignV.CENTER));
		mTextInst_1 = new ZInstance(((GameActivity) GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer, "1", ZFont.AlignH.CENTER, ZFont.AlignV.CENTER));
		mTextInst_Complete = new ZInstance(((GameActivity) GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer, GameActivity.instance.getResources().getString(R.string.level_complete), ZFont.AlignH.CENTER, ZFont.AlignV.CENTER));
		mTextInst_Calibrating = new ZInstance(((GameActivity) GameActivity.instance).mFontSmall.createStringMesh(GameActivity.instance.mRenderer, GameActivity.instance.getResources().getString(R.string.calibrating), ZFont.AlignH.CENTER, ZFont.AlignV.BOTTOM));
		mTextInst_Calibrating.setTranslation(new ZVector(0, -1, 0));

		// Texts start hidden; update sets their visibility from the state.
		mTextInst_3.setVisible(false);
		GameActivity.instance.mScene.add2D(mTextInst_3);
		mTextInst_2.setVisible(false);
		GameActivity.instance.mScene.add2D(mTextInst_2);
		mTextInst_1.setVisible(false);
		GameActivity.instance.mScene.add2D(mTextInst_1);
		mTextInst_Complete.setVisible(false);
		GameActivity.instance.mScene.add2D(mTextInst_Complete);
		
		mTextInst_Calibrating.setVisible(false);
		GameActivity.instance.mScene.add2D(mTextInst_Calibrating);
	}

	@Override
	public void update(int elapsedTime, ZVector G) {
		if (mState != State.PLAYING || mPaused) {
			((GameActivity) GameActivity.instance).resetGravity();
		}
		// Keeping the timer running in MENU_BACKGROUND lets the orbit continue behind a menu.
		if (!mPaused || mState==State.MENU_BACKGROUND ) { 
			mStateTime += elapsedTime;
		}
		// Fade is cleared each frame, so it lasts only while one of the branches below keeps
		// setting it.
		ZRenderer.setFadeOut(0.0f);

		// The null checks let update run before init3D has built the texts.
		if (mState != State.COUNTDOWN) {
			if (mTextInst_3 != null) {
				mTextInst_3.setVisible(false);
			}
			if (mTextInst_2 != null) {
				mTextInst_2.setVisible(false);
			}
			if (mTextInst_1 != null) {
				mTextInst_1.setVisible(false);
			}
		}

		if (mTextInst_Complete != null) {
			mTextInst_Complete.setVisible(mState == State.GOALREACHED);
		}
		if (mTextInst_Calibrating != null) {
			mTextInst_Calibrating.setVisible(mState == State.COUNTDOWN || (mState == State.PLAYING && mPaused));
		}
		switch (mState) {
		case MENU_BACKGROUND:
			if (mStateTime < 1000) {
				// Fade-in over the first second: at mStateTime 250 the fade is 0.75, reaching 0 at
				// 1000.
				ZRenderer.setFadeOut(1.0f - mStateTime / 1000f);
			}
			break;
		case STARTING:
			if (mStateTime < 1000) {
				ZRenderer.setFadeOut(1.0f - mStateTime / 1000f);
			}
			mBall.updateMesh();
			if (mStateTime >= stateStartingLength) {
				this.setState(State.COUNTDOWN);
			}
			break;
		case COUNTDOWN:
			mBall.updateMesh();
			if (!mPaused) {
				if (mStateTime >= stateCountdownLength) {
					this.setState(State.PLAYING);
					GameActivity.instance.playSnd(GameActivity.sndCountDown2);
				}
				else {
					// True on the first frame at or past each whole second, e.g. mStateTime 1005
					// with a 16 ms frame gives 5 <= 16, so one tick plays per second.
					if (mStateTime % 1000 <= elapsedTime) {
						GameActivity.instance.playSnd(GameActivity.sndCountDown1);
					}
					// number to display: 3, 2, then 1
					int count = (3999 - mStateTime) / 1000;
					// coef runs from 0 to 1 within each second of the countdown.
					float coef = (mStateTime % 1000) / 1000f;
					// count is 3 for mStateTime 0..999, 2 for 1000..1999, 1 for 2000..2999; e.g.
					// 1500 gives (3999-1500)/1000 = 2.
					switch (count) {
					case 3:
						mTextInst_1.setVisible(false);
						mTextInst_2.setVisible(false);
						mTextInst_3.setVisible(true);
						// The digit fades and grows as coef rises: at coef 0.5 alpha is 0.5 and
						// scale is 3.
						mTextInst_3.setAlpha(1.0f - coef);
						mTextInst_3.setScale(new ZVector(1.0f + 4.0f * coef, 1.0f + 4.0f * coef, 1f));
						break;
					case 2:
						mTextInst_1.setVisible(false);
						mTextInst_2.setVisible(true);
						mTextInst_2.setAlpha(1.0f - coef);
						mTextInst_2.setScale(new ZVector(1.0f + 4.0f * coef, 1.0f + 4.0f * coef, 1f));
						mTextInst_3.setVisible(false);
						break;
					case 1:
						mTextInst_1.setVisible(true);
						mTextInst_1.setAlpha(1.0f - coef);
						mTextInst_1.setScale(new ZVector(1.0f + 4.0f * coef, 1.0f + 4.0f * coef, 1f));
						mTextInst_2.setVisible(false);
						mTextInst_3.setVisible(false);
						break;
					}
				}
			}
			break;
		case PLAYING:
			if (!mPaused) {
				updatePlaying(elapsedTime, G);
			}
			break;
		case FALLING:
			// Fade-out over the last second: at 2500 of 3000 the fade is 1 - 500/1000 = 0.5,
			// reaching 1 at 3000.
			if (mStateTime > stateFallingLength - 1000) {
				ZRenderer.setFadeOut(1.0f - (stateFallingLength - mStateTime) / 1000f);

			}
			if (!mPaused) {
				updateFalling(elapsedTime, G);
			}
			break;
		case GOALREACHED:
			if (mStateTime > stateGoalReachedLength - 1000) {
				ZRenderer.setFadeOut(1.0f - (stateGoalReachedLength - mStateTime) / 1000f);

			}
			if (!mPaused) {
				updateGoalReached(elapsedTime, G);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Setting the current state again does nothing, so the timer and titles are not reset by
	 * repeated calls.
	 */
	public void setState(State state) {
		if (state != mState) {
			mState = state;
			mStateTime = 0;
			// Taken before STARTING moves the ball, so it holds where the ball was when the
			// previous state ended.
			mStateChangePosition.copy(mBall.getPosition());
			
			if (state == State.STARTING) {
				resetBallPosition();
				++mTries;
				// Titles use the tries count already incremented above and the current mTimer;
				// they sit at heights 0.75, 0.5, -0.5 and -0.75.
				GameActivity.instance.mScene.add2D(mStartingString[0] = new ZInstance(((GameActivity) GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer, mName, ZFont.AlignH.CENTER, ZFont.AlignV.CENTER)));
				mStartingString[0].setTranslation(new ZVector(0, 0.75f, 0));

				GameActivity.instance.mScene.add2D(mStartingString[1] = new ZInstance(((GameActivity) GameActivity.instance).mFontSmall.createStringMesh(GameActivity.instance.mRenderer, String.format("by %s", mAuthor), ZFont.AlignH.CENTER, ZFont.AlignV.CENTER)));
				mStartingString[1].setTranslation(new ZVector(0, 0.5f, 0));

				GameActivity.instance.mScene.add2D(mStartingString[2] = new ZInstance(((GameActivity) GameActivity.instance).mFontMedium.createStringMesh(GameActivity.instance.mRenderer, String.format("level tries: %d", mTries), ZFont.AlignH.CENTER, ZFont.AlignV.CENTER)));
				GameActivity.instance.mScene.add2D(mStartingString[3] = new ZInstance(((GameActivity) GameActivity.instance).mFontMedium.createStringMesh(GameActivity.instance.mRenderer, String.format("level time: %s", Game.formatGameTime(mTimer)), ZFont.AlignH.CENTER, ZFont.AlignV.CENTER)));
				mStartingString[2].setTranslation(new ZVector(0, -0.5f, 0));
				mStartingString[3].setTranslation(new ZVector(0, -0.75f, 0));
			}
			else {
				for (int i = 0; i < 4; ++i) {
					if (mStartingString[i] != null) {
						GameActivity.instance.mScene.remove(mStartingString[i]);
					}
					mStartingString[i] = null;
				}
			}
			// The level-done sound plays once, on entering GOALREACHED.
			if (state == State.GOALREACHED) {
				GameActivity.instance.playSnd(GameActivity.sndLevelDone);
			}
		}
	}

	public State getState() {
		return mState;
	}

	/**
	 * Camera offsets: horizontal distance behind the ball, and the clamp range for its height.
	 */
	private static final float mCameraDistanceHori = 5;
	private static final float cameraDistanceVertMin = 2;
	private static final float cameraDistanceVertMax = 10;
	/**
	 * Static scratch vectors reused across frames and shared by all instances.
	 */
	private static ZVector start = new ZVector();
	private static ZVector end = new ZVector();
	private static ZVector camPositionG = new ZVector();
	private static ZVector camRight = new ZVector();

	protected ZVector lastG = new ZVector();

	/**
	 * Order per frame: play timer, cells, velocity, position, cell interactions, collisions, mesh,
	 * then the fall check or camera update.
	 */
	public void updatePlaying(int elapsedTime, ZVector G) {
		lastG.copy(G);
		mTimer += elapsedTime;
		updateCells(elapsedTime);

		float dt = elapsedTime * 0.001f;
		mBall.updateVelocity(dt, G);
		mBall.updatePosition(dt);

		// interact with some cells
		int xMin = (int) (mBall.getPosition().get(0) - mBall.getRay());
		// Cells under the ball's square bound; e.g. x 0.3 with ray 0.5 gives (int)-0.2 = 0 and
		// (int)0.8 = 0, and the range checks below drop indices outside the grid.
		int xMax = (int) (mBall.getPosition().get(0) + mBall.getRay());
		int yMin = (int) (mBall.getPosition().get(1) - mBall.getRay());
		int yMax = (int) (mBall.getPosition().get(1) + mBall.getRay());

		for (int x = xMin; x <= xMax; ++x) {
			if (x >= 0 && x < mSizeX) {
				for (int y = yMin; y <= yMax; ++y) {
					if (y >= 0 && y < mSizeY) {
						getCell(x, y).interact(this, mBall);
					}
				}
			}
		}
		mBall.computeCollisions(dt, G);
		mBall.updateMesh();

		// On a fall the camera is not updated, so FALLING starts from the last play camera.
		if (mBall.mPosition.get(2) < fallThreshold) {
			this.setState(State.FALLING);
		}
		else {
			updateCamera(elapsedTime);
		}
	}

	/**
	 * Falling moves the ball under G with no cell interaction or collisions, then turns to LOST
	 * after stateFallingLength.
	 */
	public void updateFalling(int elapsedTime, ZVector G) {
		updateCells(elapsedTime);

		float dt = elapsedTime * 0.001f;
		mBall.updateVelocity(dt, G);
		mBall.updatePosition(dt);
		mBall.updateMesh();

		if (mStateTime > stateFallingLength) {
			setState(State.LOST);
		}
	}
	
	/**
	 * Same physics step as play, without the play timer, fall check or camera; FINISHED follows
	 * after stateGoalReachedLength.
	 */
	public void updateGoalReached(int elapsedTime, ZVector G) {
		updateCells(elapsedTime);

		float dt = elapsedTime * 0.001f;
		mBall.updateVelocity(dt, G);
		mBall.updatePosition(dt);

		// interact with some cells
		int xMin = (int) (mBall.getPosition().get(0) - mBall.getRay());
		int xMax = (int) (mBall.getPosition().get(0) + mBall.getRay());
		int yMin = (int) (mBall.getPosition().get(1) - mBall.getRay());
		int yMax = (int) (mBall.getPosition().get(1) + mBall.getRay());

		for (int x = xMin; x <= xMax; ++x) {
			if (x >= 0 && x < mSizeX) {
				for (int y = yMin; y <= yMax; ++y) {
					if (y >= 0 && y < mSizeY) {
						getCell(x, y).interact(this, mBall);
					}
				}
			}
		}
		mBall.computeCollisions(dt, G);
		mBall.updateMesh();


		if (mStateTime > stateGoalReachedLength) {
			this.setState(State.FINISHED);
		}
	}
	

	static private ZVector camDirHori = new ZVector();

	/**
	 * Looks at the ball start from mCameraDistanceVert above it and mCameraDistanceHori back along
	 * mStartDirection.
	 */
	public void getStartCamera(ZVector pos, ZVector lookAt, ZVector up) {
		lookAt.copy(mBallStart);

		camRight.cross(mStartDirection, ZVector.constZ);
		pos.copy(lookAt);
		pos.addMul(ZVector.constZ, mCameraDistanceVert);
		pos.addMul(mStartDirection, -mCameraDistanceHori);
		up.copy(ZVector.constZ);
	}

	@Override
	public void getCamera(ZVector G, ZVector pos, ZVector lookAt, ZVector up) {
		camPositionG.mul(G, -CamDistance / G.norme());
		camPositionG.add(1, -CamDistance * 0.5f);

		switch (mState) {
		case MENU_BACKGROUND:
			lookAt.set(0.5f * mSizeX, 0.5f * mSizeY, 0f);
			// Orbit angle is the fraction of the period times 2π; e.g. mStateTime 16384 gives a
			// quarter turn.
			float angle = ((float) (mStateTime % MenuBackgroundAnimPeriod)) / (float) MenuBackgroundAnimPeriod * 6.2832f;
			float c = (float) Math.cos(angle);
			float s = (float) Math.sin(angle);

			// Height cycles over three periods, from ray*0.25 to ray*1.25.
			float angle2 = ((float) (mStateTime % (3 * MenuBackgroundAnimPeriod))) / (float) MenuBackgroundAnimPeriod / 3f * 6.2832f;
			float c2 = (float) Math.cos(angle2);

			// Orbit radius is 0.75 times the grid diagonal; an 8x6 grid gives 10 * 0.75 = 7.5.
			float ray = (float) Math.sqrt(mSizeX * mSizeX + mSizeY * mSizeY) * 0.75f;
			pos.set(ray * c, ray * s, ray * 0.5f * (1.5f + c2));
			pos.add(lookAt);
			up.set(0, 0, 1);
			break;
		case STARTING:
			getStartCamera(mCamPos, mCamLookAt, mCamUp);
			// Over STARTING the view sweeps from the goal to the start: look-at moves from
			// mBallGoal, and the camera from 8 units toward -y and 2 above the goal.
			lookAt.interpolateSoft(mBallGoal, mCamLookAt, mStateTime / (float) stateStartingLength);

			start.set(0, -8, 2);
			start.add(mBallGoal);
			pos.interpolateSoft(start, mCamPos, mStateTime / (float) stateStartingLength);
			up.copy(ZVector.constZ);
			break;
		case FALLING:
			// Keeps the last look-at while the camera rises 20 units and up blends toward the last
			// horizontal view direction, turning the view downward.
			lookAt.copy(mCamLookAt);

			end.copy(mCamLookAt);
			end.add(2, 20);
			pos.interpolateSoft(mCamPos, end, mStateTime / (float) stateFallingLength);

			end.copy(camDirHori);
			up.interpolateSoft(mCamUp, end, mStateTime / (float) stateFallingLength);
			break;
		case LOST:
			lookAt.copy(mCamLookAt);
			pos.copy(mCamLookAt);
			pos.add(2, 10);
			up.copy(camDirHori);
			break;
		// Other states read the camera kept by updateCamera and rotateCamera.
		default:
			lookAt.copy(mCamLookAt);
			pos.copy(mCamPos);
			up.copy(mCamUp);
			break;
		}
	}

	static private ZVector camPivot = new ZVector();
	static private float camPivotDistance = 5;

	void updateCamera(int elapsedTime) {
		if (mState == State.PLAYING) {
			// pivot = keep position minus 5m in cam horiDir
			camDirHori.sub(mCamLookAt, mCamPos);
			camDirHori.set(2, 0);
			camDirHori.normalize();

			camPivot.copy(mCamLookAt);
			// The pivot trails the old look-at; placing the camera on the line from pivot through
			// the ball swings it behind the ball's motion gradually.
			camPivot.addMul(camDirHori, -camPivotDistance);

			// put cam lookAt ball
			mCamLookAt.copy(mBall.mPosition);
			mCamUp.copy(ZVector.constZ);

			// compute new camera Position
			camDirHori.sub(mCamLookAt, camPivot);
			camDirHori.normalize();

			mCamPos.copy(mCamLookAt);
			// CLOSEUP puts the camera 1 unit behind instead of mCameraDistanceHori.
			if (ReleaseSettings.instance.CLOSEUP) {
				mCamPos.addMul(camDirHori, -1f);
			}
			else {
				mCamPos.addMul(camDirHori, -mCameraDistanceHori);
			}
			mCamPos.add(2, mCameraDistanceVert);
		}
	}

	/**
	 * Static, so the height chosen by dragging carries over to later levels.
	 */
	private static float mCameraDistanceVert = 2;
	private static ZVector mCamPos = new ZVector();
	private static ZVector mCamUp = new ZVector();
	private static ZVector mCamLookAt = new ZVector();
	private static ZVector camDirHoriRight = new ZVector();
	private static ZVector camDirHoriNew = new ZVector();

	/**
	 * Last touch coordinates, so each move uses the delta since the previous event.
	 */
	float touchLastX;
	float touchLastY;

	/**
	 * x is used directly as a rotation angle in radians; y times 4 changes the camera height.
	 */
	void rotateCamera(float x, float y) {
		if (mState != State.PLAYING) {
			return;
		}
		camDirHori.sub(mCamLookAt, mCamPos);
		camDirHori.set(2, 0);
		camDirHori.normalize();

		// Right vector is the direction turned by -90° about z: (1,0,0) gives (0,-1,0).
		camDirHoriRight.set(camDirHori.get(1), -camDirHori.get(0), 0);
		float angleHori = x;
		float c = (float) Math.cos(angleHori);
		float s = (float) Math.sin(angleHori);
		// Rotated direction is cos·dir + sin·right.
		camDirHoriNew.mulAddMul(camDirHori, c, camDirHoriRight, s);

		float offsetVert = y * 4f;
		mCameraDistanceVert += offsetVert;
		// Height is clamped to 2..10; e.g. 9 plus a drag of 0.5 (9 + 2 = 11) becomes 10.
		if (mCameraDistanceVert < cameraDistanceVertMin) {
			mCameraDistanceVert = cameraDistanceVertMin;
		}
		if (mCameraDistanceVert > cameraDistanceVertMax) {
			mCameraDistanceVert = cameraDistanceVertMax;
		}

		// put cam lookAt ball
		mCamLookAt.copy(mBall.mPosition);
		mCamUp.copy(ZVector.constZ);

		// compute new camera Position
		mCamPos.copy(mCamLookAt);
		mCamPos.addMul(camDirHoriNew, ReleaseSettings.instance.CLOSEUP ? -1f : -mCameraDistanceHori);
		mCamPos.add(2, mCameraDistanceVert);
	}

	@Override
	protected void setCell(int x, int y, Cell cell) {
		super.setCell(x, y, cell);
		// Exact class match, so subclasses of StartCell are not treated as the start.
		if (cell.getClass() == StartCell.class) {
			// set ball Start position as well
			mBallStart.set(0.5f + x, 0.5f + y, ((StaticCell) cell).getHeightMax() + mBall.getRay());
			mBall.mPosition.copy(mBallStart);
			mBall.updateMesh();
			((StartCell) cell).getStartDirection(mStartDirection);
		}
		if (cell.getClass() == GoalCell.class) {
			// set ball goal position
			mBallGoal.set(x + 0.5f, y + 0.5f, ((StaticCell) cell).getHeightMax() + mBall.getRay());
		}
	}

	@Override
	public void resetBallPosition() {
		mBall.setColor(0, false);
		mBall.setPosition(mBallStart);
	}

	@Override
	public void destroy() {
		// Removes each instance init3D and setState added to the scene.
		Log.w("LevelPlay::Destroy()", toString());
		super.destroy();

		mBall.destroy();

		GameActivity.instance.mScene.remove(mFloorInstance);
		GameActivity.instance.mScene.remove(mWallInstance);

		GameActivity.instance.mScene.remove(mTextInst_3);
		GameActivity.instance.mScene.remove(mTextInst_2);
		GameActivity.instance.mScene.remove(mTextInst_1);
		GameActivity.instance.mScene.remove(mTextInst_Complete);
		GameActivity.instance.mScene.remove(mTextInst_Calibrating);
		for (ZInstance title : mStartingString) {
			GameActivity.instance.mScene.remove(title);
		}
	}

	@Override
	public boolean handleBackKey() {
		boolean ret = false;
		// Back pauses only during active phases; returning true marks the key as handled.
		if (!mPaused && mState != State.FINISHED && mState != State.MENU_BACKGROUND) {
			pause(true);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean load(InputStream stream) {
		// Counters reset for the newly loaded level; the base loader's result is returned.
		mTimer = 0;
		mTries = 0;
		return super.load(stream);
	}

	@Override
	public void onTouchEnd(float startX, float startY, float endX, float endY) {
	}

	@Override
	public void onTouchMove(float startX, float startY, float touchMoveX, float touchMoveY) {
		rotateCamera(touchMoveX - touchLastX, touchMoveY - touchLastY);
		touchLastX = touchMoveX;
		touchLastY = touchMoveY;
	}

	@Override
	public void onTouchStart(float startX, float startY) {
		// Sets the baseline for the first move delta.
		touchLastX = startX;
		touchLastY = startY;
	}
}
