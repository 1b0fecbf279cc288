/*
 * Defines a cell that recolors a touching ball to the cell's own color, with two particle effects
 * above the cell. The color comes from the XML color attribute and selects the material. init3D
 * builds both emitters and adds them to the scene, onBallContact fires the burst only when the
 * ball's color changes, and destroy removes both. init3D must run before onBallContact, because
 * the burst system is created there.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZParticleSystemNewton;
import com.velrovio.Lib3D.ZVector;

import org.xml.sax.Attributes;

public class SwitchCell extends StaticCell{
	private int mColor;
	ZInstance particleSystemIdleInstance;
	SwitchParticleSystemSwitched particleSystemSwitched;
	ZInstance particleSystemSwitchedInstance;
	
	public void load(Attributes attributes) {
		super.load(attributes);
		String color = attributes.getValue("","color");
		// Integer.decode also accepts hex and octal forms. A missing attribute keeps the default
		// color 0, and a non-numeric value throws NumberFormatException.
		if(color!=null) setColor(Integer.decode(color));
	}
	
	public String getXmlAttributes(){
		return super.getXmlAttributes().concat(String.format(" color=\"%d\"", mColor));
	}
	
	public void setColor(int color){
		this.mColor=color;
		// 0 = blue, 1 = red
		switch(mColor){
		// Colors other than 0 and 1 are stored but keep the previous material index.
		case 0:this.materialIndex = 4;break;
		case 1:this.materialIndex = 5;break;
		}
	}
	
	public SwitchCell() {
		super();
		setColor(0);
	}

	public String getType(){
		return "switch";
	}
	
	public void onBallContact(Ball ball){
		super.onBallContact(ball);
		// Checking the color first stops a ball that already has this color from refiring the
		// burst on every contact.
		if(ball.getColor()!=mColor){
			ball.setColor(mColor,true);
			particleSystemSwitched.fire();
		}
	}
	
	public void init3D(ZMesh floorMesh, ZMesh wallsMesh){
		super.init3D(floorMesh,wallsMesh);
		
		SwitchParticleSystemIdle particleSystemIdle = new SwitchParticleSystemIdle(mColor);
		ZVector tmp = new ZVector();
		// The emitters sit at the cell's center (+0.5 on x and y) at its maximum height, and both
		// systems receive this same vector.
		tmp.set(mX+.5f, mY+.5f, getHeightMax());
		particleSystemIdle.setEmmiterPos(tmp);
		particleSystemIdleInstance = new ZInstance(particleSystemIdle);
		GameActivity.instance.mScene.add(particleSystemIdleInstance);

		particleSystemSwitched = new SwitchParticleSystemSwitched(mColor);
		particleSystemSwitched.setEmmiterPos(tmp);
		particleSystemSwitchedInstance = new ZInstance(particleSystemSwitched);
		GameActivity.instance.mScene.add(particleSystemSwitchedInstance);
	}

	public void destroy(){
		super.destroy();
		GameActivity.instance.mScene.remove(particleSystemIdleInstance);
		GameActivity.instance.mScene.remove(particleSystemSwitchedInstance);
		particleSystemIdleInstance=null;
		particleSystemSwitchedInstance=null;
	}
	
	
	class SwitchParticleSystemIdle extends ZParticleSystemNewton{
		public SwitchParticleSystemIdle(int color){
			super();
			setParameters(	new ZVector(1.0f,1.0f, 0.f), 
						  	new ZVector(0, 0, 1.f),
						  	new ZVector(0,0,1.f),
						  	ZVector.constZero,
						  	ZVector.constZero,
						  	1500, 2000, 0.1f,0.3f, false);
			init(10);
			if (color==0) setMaterial("glow_blue",GameActivity.instance);
			else setMaterial("glow_red",GameActivity.instance);
		}
	};

	class SwitchParticleSystemSwitched extends ZParticleSystemNewton{
		public SwitchParticleSystemSwitched(int color){
			super();
			setParameters(	new ZVector(1.0f,1.0f, 0.f), 
					new ZVector(0, 0, 3.5f),
					new ZVector(0,0,1.f),
					new ZVector(0,0,-4f),
					ZVector.constZero,
					1500, 2000, 0.5f, 0.5f, true);
			// Unlike the idle system, this one has 20 particles instead of 10, a fourth vector of
			// -4 on z and a final flag of true.
			init(20);
			if (color==0) setMaterial("glow_blue",GameActivity.instance);
			else setMaterial("glow_red",GameActivity.instance);
		}
	};
}
