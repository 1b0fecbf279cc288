/*
 * Simulates the player's ball. updateVelocity adds tilt acceleration, then limits and damps the
 * speed, and updatePosition moves and spins the ball. Cells report overlaps through cellCollision
 * into a fixed pool of Collision objects. computeCollisions resolves them from deepest to
 * shallowest, pushing the ball out, bouncing it and changing its spin. The static scratch vectors
 * are shared by every Ball instance. Two sphere instances, blue and red, are kept, and only the
 * one at index mBallColor is made visible.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZObject;
import com.velrovio.Lib3D.ZQuaternion;
import com.velrovio.Lib3D.ZVector;

import java.util.ArrayList;

/**
 * A sphere of radius mRay. Each step, cells report overlaps through cellCollision and
 * computeCollisions resolves them.
 */
public class Ball 
{
	static final float  mRay = 0.4f;
	/**
	 * Capacity of the collision pool. Any overlap reported after eight are already pending in a
	 * step is dropped.
	 */
	static final int    mCollisionsMax = 8;
	/**
	 * Inward normal speed above which computeCollisions bounces with restitution instead of only
	 * cancelling the inward part.
	 */
	static final float  mMinBounceSpeed = 1.0f;
	static final float  mRestitutionFactor = 0.25f;
	/**
	 * Scales only the x and y tilt acceleration. The z component of G is used unscaled.
	 */
	static final float  mReactivity = 2f;
	static final float  mMaxSpeed = 10f;
	/**
	 * Tilt components within plus or minus deadZone become zero, and larger ones are moved toward
	 * zero by deadZone. This keeps the input continuous at the edge of the zone.
	 */
	static final float	deadZone = 0.3f;
	static final float	damping = 1.0f;

	static ZVector GwithDeadZone = new ZVector();

	Cell  		 mContactCell;

	private static ZQuaternion q = new ZQuaternion();
	private static ZVector v = new ZVector();
	static ZVector shadowPosition = new ZVector();
	private static ZVector offset = new ZVector();
	private static ZVector s = new ZVector();
	private static ZVector r = new ZVector();
	private static ZVector oldSpeed = new ZVector();

	protected ArrayList<Collision> mCollisions = new ArrayList<Collision>(mCollisionsMax);
	protected ArrayList<Collision> mContacts   = new ArrayList<Collision>(mCollisionsMax);
	/**
	 * Number of pool entries handed out this step. It is reset to 0 at the end of
	 * computeCollisions.
	 */
	protected int                mCollisionsPoolUsed=0;
	protected ZInstance mShadowInstance;
	
	ZVector      mPosition;
    ZVector      mPositionPrev;
	ZQuaternion  mRotation;
	ZVector      mSpeed;
	ZVector      mRotationSpeed;
	boolean      mContact;
	ZVector		 mContactPoint;
	/**
	 * Index 0 holds the blue mesh and index 1 the red one.
	 */
	protected ZObject[]         mBallMesh=new ZObject[2];
	protected ZInstance[]     mBallInstance=new ZInstance[2];
	protected int               mBallColor;
	protected Collision[]      mCollisionsPool = new Collision[mCollisionsMax];


	public Ball()
	{
		super();
		mPosition = new ZVector();
		mPositionPrev = new ZVector();
		mRotation = new ZQuaternion();
		mSpeed = new ZVector();
		mRotationSpeed = new ZVector();
		mContact = false;
		mContactPoint = new ZVector();
		mBallColor = 0;

		// Pool entries are created once and reused every step, so reporting a collision allocates
		// nothing.
		for(int i =0;i<Ball.mCollisionsMax;i++)
			mCollisionsPool[i]=new Collision();
	}

	public void setVisible(boolean b)
	{
		if (mBallInstance!=null && mBallInstance[mBallColor]!=null)
		{
			mBallInstance[mBallColor].setVisible(b);
			if (mShadowInstance!=null)
				mShadowInstance.setVisible(b);
		}
	}
	
	public boolean isVisible()
	{
		if (mBallInstance!=null && mBallInstance[mBallColor]!=null)
		{
			return mBallInstance[mBallColor].isVisible();
		}
		else return false;
	}
	
	public float getRay() { return mRay; }

	public ZVector getPosition()
	{
		return mPosition;
	}

	public void setPosition(ZVector pos) 
	{
		// Moving the ball also clears its linear and angular speed, so it arrives at rest.
		mPosition.copy(pos);
		mSpeed.set(0,0,0);;
		mRotationSpeed.set(0,0,0);
		updateMesh();
	}

	public void init3d()
	{
		{
			ZMesh mesh = new ZMesh();
			
			if (GameActivity.prefsHiPoly)
				mesh.createSphere(16, 8, mRay);
			else
				mesh.createSphere(10, 5, mRay);
			mesh.setMaterial("ball_blue", GameActivity.instance);
			mBallMesh[0]=mesh;
			mBallInstance[0] = new ZInstance(mesh);
			GameActivity.instance.mScene.add(mBallInstance[0]);
			mBallInstance[0].setVisible(false);
		}
		{
			ZMesh mesh = new ZMesh();
			
			if (GameActivity.prefsHiPoly)
				mesh.createSphere(16, 8, mRay);
			else
				mesh.createSphere(10, 5, mRay);
			mesh.setMaterial("ball_red", GameActivity.instance);
			mBallMesh[1]=mesh;
			mBallInstance[1] = new ZInstance(mesh);
			GameActivity.instance.mScene.add(mBallInstance[1]);
			mBallInstance[1].setVisible(false);
		}
		
		// Both instances were just hidden. This call shows the blue one without playing the switch
		// sound.
		setColor(0,false);
		
		if (ReleaseSettings.instance.SHOW_BALL_SHADOW)
		{
			ZMesh shadowMesh = new ZMesh();
	        shadowMesh.createRectangle(-0.5f, -0.5f, 0.5f, 0.5f, 0f,0f,1f,1f);
	 		shadowMesh.setMaterial("ball_shadow", GameActivity.instance);
			mShadowInstance = new ZInstance(shadowMesh);
			GameActivity.instance.mScene.add(mShadowInstance);
		}
		
		updateMesh();
	}

	@SuppressWarnings("deprecation")
	public void updateVelocity(float dt,ZVector G)
	{
		// Example: an x tilt of 0.5 becomes 0.2, and an x tilt of -0.2 becomes 0.
		GwithDeadZone.copy(G);
		if (GwithDeadZone.get(0)<-deadZone) GwithDeadZone.add(0,deadZone);
		else if (GwithDeadZone.get(0)>deadZone) GwithDeadZone.add(0,-deadZone);
		else GwithDeadZone.set(0,0);
		if (GwithDeadZone.get(1)<-deadZone) GwithDeadZone.add(1,deadZone);
		else if (GwithDeadZone.get(1)>deadZone) GwithDeadZone.add(1,-deadZone);
		else GwithDeadZone.set(1,0);
		
		//Add Gravity
		mSpeed.set(0, mSpeed.get(0) + GwithDeadZone.get(0)*dt*mReactivity);
		mSpeed.set(1, mSpeed.get(1) + GwithDeadZone.get(1)*dt*mReactivity);
		mSpeed.set(2, mSpeed.get(2) + GwithDeadZone.get(2)*dt);
		
		// SPEED LIMITATION
		float speed = mSpeed.norme();
		// Example: a speed of 12.5 is multiplied by 0.8, which brings it down to 10.
		if(speed>mMaxSpeed)
			mSpeed.mul(mMaxSpeed/speed);

		//Add Damping

		if(mContact)
		{
			// mContact is the flag left by the last computeCollisions, so damping applies only
			// while the ball touches a cell. With dt 0.02 the factor is about 0.980.
			float dampingFactor = (float)Math.exp(-dt*damping);
			mSpeed.mul(dampingFactor);
			mRotationSpeed.mul(dampingFactor);
		}

	}


	public void updatePosition(float dt)
	{
		// The step length is capped at mRay so the ball cannot pass through a cell in one step.
		// Example: speed 10 with dt 0.05 gives 0.5. dt is then scaled by 0.8 to 0.04, so the ball
		// moves 0.4, and the rest of the time is dropped.
		float displacement = dt * mSpeed.norme();
		
		if (displacement > mRay)
		{
			dt*=mRay/displacement;
		}

		mPositionPrev.copy(mPosition);
		mPosition.addMul(mSpeed,dt);

		// The rotation vector is the angular speed times dt, turned into a quaternion and applied
		// to mRotation.
		v.mul(mRotationSpeed,dt);
		q.set(v);
		mRotation.rotate(q);
	}

	public void updateMesh()
	{
		if( mBallInstance[mBallColor] != null )
		{
			mBallInstance[mBallColor].setTranslation(mPosition);
			mBallInstance[mBallColor].setRotation(mRotation);
		}

		if (mShadowInstance!=null)
		{
			// The shadow is a unit square centred on the ball. The loops visit the two-by-two
			// block of cells starting at this index, which is where that square can lie.
			int startX = (int)(mPosition.get(0)-0.5f);
			int startY = (int)(mPosition.get(1)-0.5f);
			
			ZMesh newMesh = new ZMesh();
			newMesh.createRectangle(-0.5f, -0.5f, 0.5f, 0.5f, 0f,0f,1f,1f);
	 		newMesh.setMaterial("ball_shadow", GameActivity.instance);
	 		newMesh.allocMesh(100, 100,false);
			for (int x = startX; x <= startX+1; x++)
			{
				for (int y = startY; y <= startY+1; y++)
				{
					Cell c = ((GameActivity)ZActivity.instance).mGame.mLevel.getCell(x,y);
					if (c!=null)
	 					c.buildShadowMesh(mPosition.get(0)-0.5f,mPosition.get(1)-0.5f,
	 									  mPosition.get(0)+0.5f, mPosition.get(1)+0.5f,
	 									  newMesh, 1.0f);
				}
			}
			// A new shadow mesh is built and swapped in on every call.
			mShadowInstance.set(newMesh);
		}

	}

	public int getColor()
	{
		return mBallColor;
	}

	@SuppressWarnings("deprecation")
	public void setColor(int color, boolean transition)
	{
		// The sound plays only when the color really changes and a transition was asked for.
		if(mBallColor!=color && transition)
		{
			GameActivity.instance.playSnd(GameActivity.sndSwitch);
		}
		if( mBallInstance[mBallColor] != null )
			mBallInstance[mBallColor].setVisible(false);
		mBallColor = color;
		if( mBallInstance[mBallColor] != null )
			mBallInstance[mBallColor].setVisible(true);
	}


	public void cellCollision(ZVector norm,ZVector p,Cell cell,float penetration)
	{
		// When the pool is full, further reports are ignored.
		if(mCollisionsPoolUsed!=mCollisionsMax)
		{
			mCollisionsPool[mCollisionsPoolUsed].set(norm, p, cell, penetration);
			mCollisions.add(mCollisionsPool[mCollisionsPoolUsed]);
			mCollisionsPoolUsed++;
		}
	}

	public void computeCollisions(float dt,ZVector G)
	{
		mContact = false;
		// The speed before resolution is saved so the change can choose a vibration strength at
		// the end.
		oldSpeed.copy(mSpeed);
		offset.set(0,0,0);
		mContacts.clear();
		
		// Each pass picks the deepest remaining collision. This is quadratic, but the list holds
		// at most mCollisionsMax entries.
		while(!mCollisions.isEmpty())
		{
			Collision best = null;
			for(int i=0;i<mCollisions.size();i++)
			{
				if(best==null || best.mPenetration<mCollisions.get(i).mPenetration )
				{
					best=mCollisions.get(i);
				}
			}

			// The first, deepest collision becomes the contact point and the contact cell.
			if(mContact==false)
			{
				mContact=true;
				mContactPoint=best.P;
				mContactCell=best.mCell;
			}
			
			// Penetration is reduced by the push already applied along this normal. Example: two
			// hits share a normal, with depths 0.1 and 0.05. The first moves the ball 0.1, so the
			// second becomes -0.05 and is skipped.
			best.mPenetration-=best.N.dot(offset);
			
			if(best.mPenetration>0)
			{
				offset.addMul(best.N,best.mPenetration);

				// apply impulse if necessary
				float Vn = mSpeed.dot(best.N);

				// Example: Vn of -3 adds 3.75 along N, which leaves 0.75 outward. Vn of -0.5 only
				// removes the inward part.
				if( Vn < - mMinBounceSpeed)
				{
					mSpeed.addMul(best.N,-Vn*(1+mRestitutionFactor));
					
				}
				else if( Vn < 0 )
				{
					mSpeed.addMul(best.N,-Vn);
					
				}

				// s is the negated velocity of the surface point touching the contact, which sits
				// mRay against N from the centre. Crossing it with N and scaling by 2.5 turns that
				// slip into a change of angular speed.
				s.cross(mRotationSpeed, best.N);
				s.mul(mRay);
				s.sub(mSpeed);
				r.cross(s, best.N);
				r.mul(2.5f);
				mRotationSpeed.add(r);
				
			}

			mCollisions.remove(best);
		}

		// All pushes are applied to the position at once, after every collision has been
		// processed.
		mPosition.add(offset);
		mCollisionsPoolUsed=0;
		
		if(mContact)
		{
			// Only the cell of the deepest collision receives onBallContact.
			mContactCell.onBallContact(this);
		}

		// vibrate depending on bumps
		
		oldSpeed.sub(mSpeed);
		float speedChange = oldSpeed.norme();
		
		// Example: a speed change of 6 calls vibrate(20).
		if(speedChange > 7)
			GameActivity.instance.vibrate(30);
		else if(speedChange > 5)
			GameActivity.instance.vibrate(20);
		else if(speedChange > 2)
			GameActivity.instance.vibrate(10);
	}
	
	public void destroy()
	{
		for (int i = 0;i<2;i++)
		{
			GameActivity.instance.mScene.remove(mBallInstance[i]);
		}
		GameActivity.instance.mScene.remove(mShadowInstance);
	}

}
