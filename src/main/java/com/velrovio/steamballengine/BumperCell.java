/*
 * A unit box whose top face is at height mZ. The ball collides with its sides and top. A ball
 * landing on the top near the centre is thrown upward, and the box plays a short rise-and-fall
 * animation. interact handles both the collision and the launch, and update drives the animation
 * from mBumpTime. load and getXml read and write the height and orientation, and
 * getProjectionDistance intersects a ray with the top face.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZQuaternion;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class BumperCell implements Cell
{
	static final float mStrength = 2f;

	static final float bumpAnimAmplitude = 0.5f;
	static final float bumpAnimTimeIn = 0.1f;
	static final float bumpAnimTimeOut = 0.1f;
	static private ZVector nearestBoxPoint = new ZVector();
	static private ZVector N = new ZVector();
	static private ZVector tmp = new ZVector();
	
	ZMesh mMesh;
	ZInstance mInstance;
	int mX,mY;
	/**
	 * Top of the box. The collision box spans mZ - 1 to mZ.
	 */
	float mZ=0;
	
	/**
	 * Number of quarter turns about z. A value of -1 in the level data is replaced by a random
	 * turn from 0 to 3.
	 */
	public int materialOrientation=0;
	
	/**
	 * Holds -1 when idle. Otherwise it is the number of milliseconds since the last launch.
	 */
	protected int mBumpTime=-1;
	
	public BumperCell() {
	}

	public float getHeight(int i) {
		return mZ;
	}

	public String getType() {
		return "bumper";
	}

	public String getXml() {
		
		String s = String.format("    <cell type=\"%s\" x=\"%d\" y=\"%d\" h=\"%s\"", getType(), mX, mY, Float.toString(mZ));

		// Orientation 0 is left out of the output, so loading falls back to the default of 0.
		if (materialOrientation != 0)
			s = s.concat(String.format(" orientation=\"%d\"", materialOrientation));
		
		return s.concat("/>");
	}

	public void init3D(ZMesh floor, ZMesh wall) {
		mMesh = new ZMesh();

		mMesh.createBox(new ZVector(0.5f, 0.5f, 0.5f));
		mMesh.setMaterial("bumper", GameActivity.instance);

		mInstance = new ZInstance(mMesh);
		GameActivity.instance.mScene.add(mInstance);
		// The instance is centred half a unit below mZ, the middle of the box that interact tests.
		mInstance.setTranslation(new ZVector(mX + 0.5f, mY + 0.5f, mZ - 0.5f));
		// Turns the mesh by -90 degrees per orientation step.
		mInstance.setRotation(new ZQuaternion(ZVector.constZ,-(float)materialOrientation * (float)Math.PI*0.5f));
	}

	public void interact(LevelPlay level,Ball ball) {
		// check for vs rectangle bounding box contact
		nearestBoxPoint.copy(ball.getPosition());
		if(nearestBoxPoint.get(0)<mX)
			nearestBoxPoint.set(0,mX);
		if(nearestBoxPoint.get(0)>mX+1)
			nearestBoxPoint.set(0,mX+1);
		if(nearestBoxPoint.get(1)<mY)
			nearestBoxPoint.set(1,mY);
		if(nearestBoxPoint.get(1)>mY+1)
			nearestBoxPoint.set(1,mY+1);
		if(nearestBoxPoint.get(2)<mZ-1)
			nearestBoxPoint.set(2,mZ-1);
		if(nearestBoxPoint.get(2)>mZ)
			nearestBoxPoint.set(2,mZ);

		N.sub(ball.getPosition(),nearestBoxPoint);
		float dist = N.norme();
		// The lower limit skips a centre inside the box, where the normal is undefined.
		if(dist<ball.getRay() && dist>0.0001f)
		{
			N.mul(1/dist);
		
			ball.cellCollision(N,ball.getPosition(),this,ball.getRay()-dist);

			float dx = Math.abs(mX + 0.5f - ball.getPosition().get(0));
			float dy = Math.abs(mY + 0.5f - ball.getPosition().get(1));
			
			// The launch needs the ball within 0.45 of the centre in both x and y and above the
			// top face. It then sets only the z speed, to sqrt(40), about 6.32.
			if(dx < 0.45f && dy < 0.45f && ball.getPosition().get(2)>mZ)
			{
				ball.mSpeed.set(2, (float)Math.sqrt(20*mStrength));
				
				// Restarts the animation even if a previous one is still running.
				mBumpTime = 0;

				GameActivity.instance.playSnd(GameActivity.sndBumper);

				GameActivity.instance.vibrate(50);
			}
		}
	}

	public void load(Attributes attributes) {
		String s = attributes.getValue("", "h");
		if (s != null)
			mZ = Float.parseFloat(s);

		s = attributes.getValue("", "orientation");
		if (s != null)
			materialOrientation = Integer.parseInt(s);

		if(-1==materialOrientation)
		{
			// Math.random is below 1, so the result is 0, 1, 2 or 3.
			materialOrientation = (int)(Math.random()*4);
		}
	}

	public void onBallContact(Ball ball) {
	}

	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
	}

	public void update(int elapsedTime) {
		if(mBumpTime>=0)
		{

			mBumpTime+=elapsedTime;

			// t is in seconds. At 0.05 the box is raised 0.25. At 0.15 it is again raised 0.25, on
			// the way down. From 0.2 it returns to rest and the timer stops.
			float t = mBumpTime*0.001f;
			
			if(t<bumpAnimTimeIn)
				tmp.set(mX+.5f, mY+.5f, mZ-0.5f+(t/bumpAnimTimeIn)*(bumpAnimAmplitude));
			else if(t<bumpAnimTimeIn+bumpAnimTimeOut)
			{
				tmp.set(mX+.5f, mY+.5f, mZ-0.5f+(1f-(t-bumpAnimTimeIn)/bumpAnimTimeOut)*(bumpAnimAmplitude));
			}
			else 
			{
				tmp.set(mX+.5f, mY+.5f, mZ-0.5f);
				mBumpTime=-1;
			}
			
			if (mInstance!=null) mInstance.setTranslation(tmp);
		}
	}

	public void destroy() {
		GameActivity.instance.mScene.remove(mInstance);
	}

	public boolean isUpdatable() {
		return true;
	}

	public float getProjectionDistance(ZVector From, ZVector Direction) 
	{
		ZVector Proj = new ZVector();
		float d1,d2;
		ZVector P0 = new ZVector(mX,mY,mZ);
		ZVector P1 = new ZVector(mX+1,mY,mZ);
		ZVector P2 = new ZVector(mX,mY+1,mZ);
		ZVector P3 = new ZVector(mX+1,mY+1,mZ);
		// The top face is split into two triangles. A negative result counts as a miss, and the
		// nearer non-negative distance is returned. If both are negative, the negative d2 is
		// returned.
		d1 = Proj.faceProjectedPoint(	P0, 
									P1, 
									P2,
									From, 
									Direction);
		d2 = Proj.faceProjectedPoint(	P1, 
									P3, 
									P2,
									From, 
									Direction);
		float distance;
		if (d1<0) distance = d2;	else if (d2<0) distance = d1;
		else distance = (d1<d2)? d1:d2;
		return distance;
	}

	/**
	 * Bumpers add nothing to the ball's shadow mesh.
	 */
	public void buildShadowMesh(float xMin, float yMin, float xMax, float yMax,
			ZMesh shadowMesh, float zBias)
	{
	}

	public void select(boolean selection) 
	{
		//do nothing
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public void setHeight(int i, float h) {
		mZ=h;
	}
}
