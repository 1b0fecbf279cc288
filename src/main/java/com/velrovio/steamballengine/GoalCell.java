/*
 * A goal cell that shows an idle particle effect above its centre. When a ball comes close during
 * play, it switches the level to GOALREACHED and fires a second particle burst. init3D creates
 * both particle systems and adds them to the scene, interact checks the ball on each call, and
 * destroy removes both instances.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZParticleSystemNewton;
import com.velrovio.Lib3D.ZVector;

public class GoalCell extends StaticCell 
{
	ZInstance particleSystemReachedInstance, particleSystemIdleInstance;
	GoalParticleSystemReached particleSystemReached;

	public void destroy()
	{
		super.destroy();
		GameActivity.instance.mScene.remove(particleSystemIdleInstance);
		GameActivity.instance.mScene.remove(particleSystemReachedInstance);
		particleSystemIdleInstance = null;
		particleSystemReachedInstance = null;
	}
	
	public GoalCell()
	{
		super();
		materialIndex = 1;
	}

	public String getType()
	{
		return "goal";
	}
	
	public void init3D(ZMesh floor, ZMesh wall)
	{
		super.init3D(floor, wall);

		GoalParticleSystemIdle particleSystemIdle = new GoalParticleSystemIdle();
		ZVector emmiter = new ZVector();
		// Both systems are given this same emitter vector, centred on the cell at its top height.
		emmiter.set(mX + 0.5f, mY+0.5f, getHeightMax());
		particleSystemIdle.setEmmiterPos(emmiter);
		particleSystemIdleInstance = new ZInstance(particleSystemIdle);
		GameActivity.instance.mScene.add(particleSystemIdleInstance);
		
		particleSystemReached = new GoalParticleSystemReached();
		particleSystemReached.setEmmiterPos(emmiter);
		particleSystemReachedInstance = new ZInstance(particleSystemReached);
		GameActivity.instance.mScene.add(particleSystemReachedInstance);
	}

	public void interact(LevelPlay level, Ball ball)
	{
		super.interact(level, ball);
		// The test is a square, not a circle: each axis must be within 0.3 of the centre. For the
		// cell at (4, 7), a ball at (4.7, 7.3) is 0.2 off on both axes and counts.
		float goalRadius = 0.3f;
		float xDist = Math.abs(mX + 0.5f - ball.getPosition().get(0));
		float yDist = Math.abs(mY + 0.5f - ball.getPosition().get(1));
		if (xDist<goalRadius && yDist<goalRadius)
		{
			// Only the change from PLAYING fires the burst, so a ball staying on the goal does not
			// refire it.
			if (level.getState() == LevelPlay.State.PLAYING)
			{
				level.setState(LevelPlay.State.GOALREACHED);
				particleSystemReached.fire();
			}
		}		
	}
	
	class GoalParticleSystemIdle extends ZParticleSystemNewton
	{
		public GoalParticleSystemIdle()
		{
			super.setParameters(new ZVector(1,1,0),new ZVector(0,0,1),new ZVector(0,0,1),
					ZVector.constZero, ZVector.constZero, 3000, 2000, 0.1f, 0.3f, false);
			init(20);
			setMaterial("glow", GameActivity.instance);
		}		
	}

	class GoalParticleSystemReached extends ZParticleSystemNewton
	{
		public GoalParticleSystemReached()
		{
			super.setParameters(new ZVector(1,1,0),new ZVector(0,0,3.5f),new ZVector(0,0,1),
					new ZVector(0,0,-4), ZVector.constZero, 1500, 2000, 0.5f, 0.5f, true);
			init(20);
			setMaterial("glow", GameActivity.instance);
		}		
	}
}
