/*
 * A floor cell that sets the ball's velocity to a fixed vector while the ball touches it. load
 * reads a speed and an orientation and passes them to setOrientation to build that vector.
 * onBallContact copies the vector into the ball, and update counts down a timer so the sound and
 * vibration play at most once per soundDelay milliseconds.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class AcceleratorCell extends StaticCell
{
	static final int soundDelay = 1000;	// MIN DELAY BETWEEN SOUNDS
	private int mSoundTimer = 0;

	protected ZVector mSpeed = new ZVector();
	
	public AcceleratorCell() 
	{
		materialIndex=3;
	}

	public void update(int elapsedTime) 
	{
		super.update(elapsedTime);

		if(mSoundTimer>0)
			mSoundTimer-=elapsedTime;	
	}

	public void load(Attributes attributes)
	{
		super.load(attributes);

		float speed = 0f;
		int orientation = 0;
		
		String s = attributes.getValue("speed");
		if(s != null)
			speed = Float.parseFloat(s);
		s = attributes.getValue("orientation");
		if(s != null)
			orientation = Integer.decode(s);
		
		setOrientation(speed,orientation);
	}
	
	/**
	 * Orientations 4 to 7 give the same directions as 0 to 3, and any other value falls into case
	 * 0. For example, speed 3 with orientation 6 gives (0, -3, 0).
	 */
	public void setOrientation(float speed, int orientation ) {
		switch (orientation) {
		default:
		case 0:
		case 4:
			mSpeed.set(0,speed,0);
			break;
		case 1:
		case 5:
			mSpeed.set(speed,0,0);
			break;
		case 2:
		case 6:
			mSpeed.set(0,-speed,0);
			break;
		case 3:
		case 7:
			mSpeed.set(-speed,0,0);
			break;
		}		
	}

	public String getXmlAttributes()
	{
		return super.getXmlAttributes().concat(String.format(" speed=\"%s\"", Float.toString(mSpeed.norme())));
	}

	public String getType()
	{
		return "accelerator";
	}

	public void onBallContact(Ball ball) 
	{
		super.onBallContact(ball);
		
		// The ball's speed is replaced, not added to.
		ball.mSpeed.copy(mSpeed);

		if(mSoundTimer <= 0)
		{
			mSoundTimer = soundDelay;

			GameActivity.instance.playSnd(GameActivity.sndAccelerator);

			GameActivity.instance.vibrate(50);
		}
	}
}
