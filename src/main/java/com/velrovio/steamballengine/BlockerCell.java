/*
 * A unit box that blocks the ball only when the ball's color equals the blocker's color. A ball of
 * the other color passes through. interact clamps the ball centre into the box to find the nearest
 * point and reports any overlap to the ball. Each hit restarts a fade in which update shows the
 * box and lowers its alpha from 1 toward 0 over blinkDuration milliseconds.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class BlockerCell extends StaticCell
{
	static final int blinkDuration = 2000;
	private static ZVector nearestBlockerPoint = new ZVector();
	private static ZVector N = new ZVector();

	ZInstance mBlockerInstance;
	
	/**
	 * Milliseconds left in the fade. The box is shown only while this is positive.
	 */
	int mShowTimer;
	int mBlinkTimer;

	private int mColor;
	
	public BlockerCell() 
	{
		setColor(0);
		
		mBlinkTimer = 0;
		mShowTimer = 0;
	}

	public void init3D(ZMesh floor, ZMesh wall) 
	{
		super.init3D(floor, wall);

		ZMesh mesh = new ZMesh();
		mesh.createBox(new ZVector(0.5f, 0.5f, 0.5f));
		
		// Color 1 gets the blue material and color 0 the red one. Any other value leaves the mesh
		// without either material.
		if(mColor==1) mesh.setMaterial("blocker_blue", GameActivity.instance);
		
		if(mColor==0) mesh.setMaterial("blocker_red", GameActivity.instance);
		
        mBlockerInstance = new ZInstance(mesh);
		mBlockerInstance.setVisible(false);
		mBlockerInstance.setAlpha(true);
		GameActivity.instance.mScene.add( mBlockerInstance );
        mBlockerInstance.setTranslation(new ZVector(mX + 0.5f, mY + 0.5f, getHeightMin() + 0.5f));
		
	}

	@SuppressWarnings("deprecation")
	public void interact(LevelPlay level,Ball ball) 
	{
		super.interact(level,ball);

		// active only if correct color
		if(ball.getColor() == mColor)
		{
			nearestBlockerPoint.copy(ball.getPosition());
			
			if(nearestBlockerPoint.get(0)<mX)
			{
				nearestBlockerPoint.set(0,mX);
			}
			if(nearestBlockerPoint.get(0)>mX+1)
			{
				nearestBlockerPoint.set(0,mX+1);
			}
			if(nearestBlockerPoint.get(1)<mY)
			{
				nearestBlockerPoint.set(1,mY);
			}
			if(nearestBlockerPoint.get(1)>mY+1)
			{
				nearestBlockerPoint.set(1,mY+1);
			}
			// The blocking box spans heights from getHeightMin to one unit above it.
			float Z = getHeightMin();
			if(nearestBlockerPoint.get(2)<Z)
			{
				nearestBlockerPoint.set(2,Z);
			}
			if(nearestBlockerPoint.get(2)>Z+1)
			{
				nearestBlockerPoint.set(2,Z+1);
			}

			N.sub(ball.getPosition(),nearestBlockerPoint);
			float dist = N.norme();

			// The lower limit skips a centre lying inside the box, where no normal can be formed.
			// Example: a distance of 0.3 reports a penetration of 0.1.
			if(dist<ball.getRay() && dist>0.0001f)
			{
				N.mul(1/dist);
			
				ball.cellCollision(N,ball.getPosition(),this,ball.getRay()-dist);
				
				mShowTimer=blinkDuration;
			}
		}
	}
	
	public boolean isUpdatable() 
	{
		return true;
	}
	
	public void update(int elapsedTime) 
	{
		super.update(elapsedTime);
		
		if(mShowTimer>0)
		{
			mShowTimer-=elapsedTime;
			mBlinkTimer+=elapsedTime;
	        if (mBlockerInstance!=null) mBlockerInstance.setVisible(true);
			// Example: with 1000 ms left, the alpha is 0.5.
			if (mBlockerInstance!=null) mBlockerInstance.setAlpha(((float)mShowTimer)/blinkDuration);
		}
		if(mShowTimer<=0)
		{
	        if (mBlockerInstance!=null) mBlockerInstance.setVisible(false);
		}
	}
	
	public void load(Attributes attributes)
	{
		super.load(attributes);
		
		String s = attributes.getValue("","color");
		if(s != null)
			setColor(Integer.decode(s));
	}

	public void setColor(int color)
	{
		mColor = color;

		// A color other than 0 or 1 keeps the previous materialIndex.
		switch(mColor)
		{
		
		case 1:
			materialIndex=6;
			break;
		case 0:
			materialIndex=7;
			break;
		}
	}
	
	public String getXmlAttributes()
	{
		return super.getXmlAttributes().concat(String.format(" color=\"%d\"", mColor));
	}

	public String getType()
	{
		return "blocker";
	}
	
	public void destroy()
	{
		// The blocker's own instance is removed before the base cell is torn down.
		GameActivity.instance.mScene.remove(mBlockerInstance);
		super.destroy();
	}
}
