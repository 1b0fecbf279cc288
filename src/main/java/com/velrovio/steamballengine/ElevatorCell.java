/*
 * A grid cell holding a unit box that rises while the ball sits on top near its centre and sinks
 * back once the ball leaves. Each frame, interact clamps the ball centre to the box's current
 * extent, sends any overlap to the ball as a collision and sets mBallContact. update then moves
 * mCurrentPosition toward 1 or 0, plays a sound when the direction changes, clears the flag and
 * moves the 3D instance. interact must therefore run before update in a frame for the contact to
 * count. load and getXml read and write the height and orientation attributes.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZQuaternion;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class ElevatorCell implements Cell {

	// taille du deplacement (1 == 1 cellule)
	static final float mCourse = 1.0f;

	int mX;
	int mY;

	// altitude
	float mZ = 0.0f;
	/**
	 * Lift offset added to mZ for both the collision box and the drawn box; update clamps it to
	 * [0, 1].
	 */
	float mCurrentPosition = 0; // de 0 a 1

	/**
	 * Set by interact and cleared at the end of every update, so it holds only the current frame's
	 * contact.
	 */
	boolean mBallContact = false;
	boolean mBallContactPrev = false;

	// mesh
	ZMesh mMesh;
	// instance
	ZInstance mInstance;

	@Override
	public void setPosition(int X, int Y) {
		mX = X;
		mY = Y;
	}

	@Override
	public float getHeight(int i) {
		return mZ;
	}

	@Override
	public boolean isUpdatable() {
		return true;
	}

	@Override
	public String getType() {
		return "elevator";
	}

	@Override
	public String getXml() {
		// Float.toString writes h in a form that load's Float.parseFloat reads back unchanged.
		String s = String.format("    <cell type=\"%s\" x=\"%d\" y=\"%d\" h=\"%s\"", getType(), mX, mY,
				Float.toString(mZ));
		// Orientation is left out when it is 0, which is also load's default.
		if (materialOrientation != 0)
			s = s.concat(String.format(" orientation=\"%d\"", materialOrientation));
		return s.concat("/>");
	}

	// orientation
	public int materialOrientation = 0;

	@Override
	public void init3D(ZMesh floor, ZMesh wall) {
		mMesh = new ZMesh();

		mMesh.createBox(new ZVector(0.5f, 0.5f, 0.5f));
		mMesh.setMaterial("elevator", GameActivity.instance);

		mInstance = new ZInstance(mMesh);
		// The instance stays in the scene until destroy removes it.
		GameActivity.instance.mScene.add(mInstance);

		// anime
		mInstance.setTranslation(new ZVector(mX + 0.5f, mY + 0.5f, mZ - 0.5f));
		// Quarter turns about Z, negated; for example, orientation 1 gives -PI/2.
		mInstance.setRotation(new ZQuaternion(ZVector.constZ, -(float) materialOrientation * (float) Math.PI * 0.5f));
	}

	// calculs d'interaction avec la balle
	private static ZVector
		nearestBoxPoint = new ZVector(),
		N = new ZVector(),
		tmp = new ZVector();

	@Override
	public void interact(LevelPlay Level, Ball ball) {
		// une bille collee aux piliers ne doit pas rester bloquee
		float dx, dy;

		// ajustement aux faces de la boite

		nearestBoxPoint.copy(ball.getPosition());

		// Clamps x into [mX, mX+1]; the y clamp below does the same for [mY, mY+1].
		if (nearestBoxPoint.get(0) < mX)
			nearestBoxPoint.set(0, mX);
		if (nearestBoxPoint.get(0) > mX + 1)
			nearestBoxPoint.set(0, mX + 1);

		if (nearestBoxPoint.get(1) < mY)
			nearestBoxPoint.set(1, mY);
		if (nearestBoxPoint.get(1) > mY + 1)
			nearestBoxPoint.set(1, mY + 1);

		// The z range moves with the lift; with mZ=2 and mCurrentPosition=0.5 it is [1.5, 2.5].
		if (nearestBoxPoint.get(2) < mZ - 1.f + mCurrentPosition)
			nearestBoxPoint.set(2, mZ - 1.f + mCurrentPosition);

		if (nearestBoxPoint.get(2) > mZ + mCurrentPosition)
			nearestBoxPoint.set(2, mZ + mCurrentPosition);

		// distance point / cube
		N.sub(ball.getPosition(), nearestBoxPoint);
		// Zero when the ball centre is inside the box, because clamping then leaves the point
		// where it was.
		float dist = N.norme();

		// collision
		// le point est quasiment interieur, ca peut etre risque de filer un "sub"
		// par zero
		// donc pas de collision

		if ((dist < ball.getRay()) && (dist > 0.0001f)) {
			// N becomes the unit normal from the box toward the ball, and the penetration is ray
			// minus dist; for example, ray 0.3 and dist 0.1 give 0.2.
			N.mul(1.0f / dist);
			ball.cellCollision(N, ball.getPosition(), this, ball.getRay() - dist);

			// une bille collee aux murs doit sortir
			dx = Math.abs(mX + 0.5f - ball.getPosition().get(0));
			dy = Math.abs(mY + 0.5f - ball.getPosition().get(1));
			// Only a ball centre within 0.45 of the cell centre on both axes triggers the lift; at
			// mX+0.9, dx is 0.4 and counts, while at mX+0.97, dx is 0.47 and does not.
			if ((dx < (0.5f - 0.05f)) && (dy < (0.5f - 0.05f))) {
				mBallContact = true;
			}
		}
	}

	// pour limiter les bruitages des ascenseurs
	private boolean previousStateUp = false;

	@Override
	public void update(int dt_ms) {
		// deplacement en z
		float dt = dt_ms * 0.001f;

		if (mBallContact) {
			// Climbs one unit per second of contact, so a full rise from 0 to 1 takes 1000 ms.
			mCurrentPosition = mCurrentPosition + dt;
			if (mCurrentPosition > 1)
				mCurrentPosition = 1;
			else {
				// The up sound plays only on the first contact frame below the top, not on every
				// frame of the climb.
				if (!previousStateUp)
					GameActivity.instance.playSnd(GameActivity.sndElevatorUp);
			}
			previousStateUp = true;
		} else {
			mCurrentPosition = mCurrentPosition - dt;
			if (mCurrentPosition < 0) {
				mCurrentPosition = 0;
			}
			else {
				// The down sound plays only on the first frame after contact ends, and only if the
				// lift is still above 0.
				if (previousStateUp)
					GameActivity.instance.playSnd(GameActivity.sndElevatorDown);
			}
			previousStateUp = false;
		}
		// Without a fresh contact from interact next frame, the lift starts sinking.
		mBallContact = false;

		tmp.set(mX + 0.5f, mY + 0.5f, mZ + mCurrentPosition - 0.5f);
		// update may run before init3D has created the instance.
		if (mInstance != null) {
			mInstance.setTranslation(tmp);
		}
	}

	@Override
	public void destroy() {
		GameActivity.instance.mScene.remove(mInstance);
	}

	@Override
	public void load(Attributes attributes) {
		String value;

		// altitude
		value = attributes.getValue("", "h");
		if (value != null) {
			mZ = Float.parseFloat(value);
		}

		// orientation
		value = attributes.getValue("", "orientation");
		if (value != null) {
			materialOrientation = Integer.parseInt(value);
		}

		// -1 asks for a random quarter turn; Math.random()*4 truncates to 0..3.
		if (-1 == materialOrientation) {
			materialOrientation = (int) (Math.random() * 4.0);
		}
	}

	@Override
	public void onBallContact(Ball ball) {
	}

	/**
	 * Splits the top square at mZ into two triangles and returns the nearer hit. A negative
	 * distance counts as a miss, and the result is negative only when both miss. The lift offset
	 * is not included.
	 */
	@Override
	public float getProjectionDistance(ZVector From, ZVector Direction) {
		ZVector Proj = new ZVector();
		ZVector P0 = new ZVector(mX + 0, mY + 0, mZ);
		ZVector P1 = new ZVector(mX + 1, mY + 0, mZ);
		ZVector P2 = new ZVector(mX + 0, mY + 1, mZ);
		ZVector P3 = new ZVector(mX + 1, mY + 1, mZ);
		float d1 = Proj.faceProjectedPoint(P0, P1, P2, From, Direction);
		float d2 = Proj.faceProjectedPoint(P1, P3, P2, From, Direction);

		if (d1 < 0)
			return d2;
		if (d2 < 0)
			return d1;
		return (d1 < d2) ? d1 : d2;
	}

	@Override
	public void select(boolean yes) {
	}

	@Override
	public int getX() {
		return mX;
	}

	@Override
	public int getY() {
		return mY;
	}

	@Override
	public void buildShadowMesh(float xMin, float yMin, float xMax, float yMax, ZMesh shadowMesh,
			float zBias) {
		// do nothing
	};

	@Override
	public void setHeight(int numPt, float newZ) {
		// numPt is ignored because the whole cell has one height, which getHeight also returns for
		// any index.
		mZ = newZ;
	}
}
