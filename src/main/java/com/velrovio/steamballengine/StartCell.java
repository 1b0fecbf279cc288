/*
 * Marks a level's start cell and turns its material orientation into a start direction along the X
 * or Y axis.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZVector;

public class StartCell extends StaticCell{

	public StartCell() {
		super();
		materialIndex = 0;
	}
	
	public String getType(){
		return "start";
	}
	
	/**
	 * Orientations 0–3 and 4–7 give the same directions, and any other value leaves d unchanged.
	 */
	public void getStartDirection(ZVector d){
		switch(materialOrientation){
		case 0:
		case 4:d.copy(ZVector.constY);break;
		case 1:
		case 5:d.copy(ZVector.constX);break;
		case 2:
		case 6:d.mul(ZVector.constY, -1f);break;
		case 3:
		case 7:d.mul(ZVector.constX, -1f);break;
		}
	}
}
