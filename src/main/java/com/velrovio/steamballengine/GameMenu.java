/*
 * Extends the engine's menu with an optional fading title and TextItem buttons. Each button is
 * built from three textured frame pieces plus a centred text mesh, all added to the 2D scene. The
 * engine drives updateEnter, updateIdle and updateExit with progress running from 0 to 1: the menu
 * fades its title, and each TextItem slides, scales and fades its own instances through
 * updateButton. Everything starts at alpha 0, and destroy takes the instances back out of the
 * scene.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZFont;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMaterial;
import com.velrovio.Lib3D.ZMenu;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZRenderer;
import com.velrovio.Lib3D.ZVector;

public class GameMenu extends ZMenu {	
	/**
	 * One scratch vector shared by every menu and item; its contents are overwritten on each use.
	 */
	static ZVector v = new ZVector();
	
	/**
	 * Stays null until setTitle runs, so each update method checks it before setting alpha.
	 */
	protected ZInstance mTitleTextInstance;


	@Override
	public void updateExit(float progress)
	{
		super.updateExit(progress);
		if (mTitleTextInstance != null) {
			mTitleTextInstance.setAlpha(1.0f-progress);
		}
	}
	
	@Override
	public void updateIdle(int stateTime) 
	{
		super.updateIdle(stateTime);
		if (mTitleTextInstance != null) {
			mTitleTextInstance.setAlpha(1.0f);
		}
	}
	
	@Override
	public void updateEnter(float progress) 
	{
		super.updateEnter(progress);
		if (mTitleTextInstance != null) {
			mTitleTextInstance.setAlpha(progress);
		}
	}
	
	@Override
	public void setState(State state) 
	{	
		super.setState(state);
		// Only the switch to EXIT plays the selection sound.
		if (state == State.EXIT)
			GameActivity.instance.playSnd(GameActivity.sndMenuSelect);
	}
	
	public class TextItem extends Item
	{
		final static float textScale = 1.0f;
		private String text;
		private float textX, textY;
		private float textSizeX, textSizeY;
		private final static float btnMarginX = 0.12f, btnMarginY = 0.02f;
		/**
		 * Horizontal start offset for the enter slide, taken from the menu's alternating
		 * animIterator.
		 */
		protected float animDirection = 1.0f;
		
		protected ZInstance [] mFrameInstance = new ZInstance[3];
		protected ZInstance mTextInstance;		

		public TextItem(int id, int textId, float x, float y)
		{
			mID = id;
			text = GameActivity.instance.getResources().getString(textId);
			textX = x;
			textY = y;
			// Half the rendered string width and height, converted from screen pixels to viewport
			// units, so each is the extent from the text centre to its edge.
			textSizeX = 0.5f*textScale*((GameActivity)GameActivity.instance).mFontLarge.getStringWidth(text)*ZRenderer.getViewportWidthF()/ZRenderer.getScreenWidth();
			textSizeY = 0.5f*textScale*((GameActivity)GameActivity.instance).mFontLarge.getHeight()*ZRenderer.getViewportHeightF()/ZRenderer.getScreenHeight();
			// Absolute hit box: the text extents around (x, y), widened by the button margins.
			xMin = textX - textSizeX - btnMarginX;
			xMax = textX + textSizeX + btnMarginX;
			yMin = textY - textSizeY - btnMarginY;
			yMax = textY + textSizeY + btnMarginY;
			
			ZMesh mesh;
			
			ZMaterial mat = GameActivity.instance.mScene.getMaterial("button");
			// Texture width-to-height ratio, used so the end caps keep the texture's proportions
			// at any button height.
			float matRatio = (float)mat.mWidth/(float)mat.mHeight;
			float u1 = 3.0f/32.0f;
			float u2 = 1-u1;
			
			// These locals shadow the hit-box fields and describe the same box relative to the
			// button centre, because the meshes are placed by translation to (x, y).
			float xMin = -(textSizeX + btnMarginX);
			float xMax = (textSizeX + btnMarginX);
			float yMin = -(textSizeY + btnMarginY);
			float yMax =  (textSizeY + btnMarginY);
			
			// Each cap covers 3/32 of the texture width and is as wide as that slice at the button
			// height; a 64x32 texture and a 0.2-tall button give caps 3/32*2*0.2 = 0.0375 wide.
			// Only the middle piece stretches with the text.
			float x1 = xMin + u1*matRatio*(yMax-yMin);
			float x2 = xMax - (1.0f-u2)*matRatio*(yMax-yMin);
			v.set(x, y, 0.0f);
			
			mesh = new ZMesh();
			mesh.createRectangle(xMin, yMin, x1, yMax, 0.0f, 1, u1, 0);
			mesh.setMaterial(mat);
			mFrameInstance[0] = new ZInstance(mesh);
			mFrameInstance[0].setTranslation(v);
			mFrameInstance[0].setAlpha(0.0f);
			GameActivity.instance.mScene.add2D(mFrameInstance[0]);

			mesh = new ZMesh();
			mesh.createRectangle(x1, yMin, x2, yMax, u1, 1, u2, 0);
			mesh.setMaterial(mat);
			mFrameInstance[1] = new ZInstance(mesh);
			mFrameInstance[1].setTranslation(v);
			mFrameInstance[1].setAlpha(0.0f);
			GameActivity.instance.mScene.add2D(mFrameInstance[1]);
			
			mesh = new ZMesh();
			mesh.createRectangle(x2, yMin, xMax, yMax, u2, 1, 1, 0);
			mesh.setMaterial(mat);
			mFrameInstance[2] = new ZInstance(mesh);
			mFrameInstance[2].setTranslation(v);
			mFrameInstance[2].setAlpha(0.0f);
			GameActivity.instance.mScene.add2D(mFrameInstance[2]);
			
			mesh = ((GameActivity)GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer,
					text, ZFont.AlignH.CENTER, ZFont.AlignV.CENTER);
			
			mTextInstance = new ZInstance(mesh);
			mTextInstance.setAlpha(0.0f);
			v.set(textX, textY, -1.0f);
			mTextInstance.setTranslation(v);
			GameActivity.instance.mScene.add2D(mTextInstance);
			
			// animIterator changes sign after each item, so successive items get +0.3 and -0.3 and
			// slide in from opposite sides.
			animDirection  = animIterator;
			animIterator *= -1.0f;
		}
		
		@Override
		public void destroy() {
			super.destroy();
			GameActivity.instance.mScene.remove(mTextInstance);
			GameActivity.instance.mScene.remove(mFrameInstance[0]);
			GameActivity.instance.mScene.remove(mFrameInstance[1]);
			GameActivity.instance.mScene.remove(mFrameInstance[2]);
		}

		/**
		 * Applies one offset, uniform scale and alpha to the text and all three frame pieces so
		 * they move together; the text keeps depth -1 and the frame depth 0.
		 */
		protected void updateButton(float xOffset, float yOffset, float sizeCoef, float alpha)
		{
			v.set(textX+xOffset, textY+yOffset, -1.0f);
			mTextInstance.setTranslation(v);

			v.set(textX+xOffset, textY+yOffset, 0.0f);
			mFrameInstance[0].setTranslation(v);
			mFrameInstance[1].setTranslation(v);
			mFrameInstance[2].setTranslation(v);

			v.set(sizeCoef, sizeCoef, sizeCoef);
			mTextInstance.setScale(v);				
			mFrameInstance[0].setScale(v);
			mFrameInstance[1].setScale(v);
			mFrameInstance[2].setScale(v);
			
			mTextInstance.setAlpha(alpha);
			mFrameInstance[0].setAlpha(alpha);
			mFrameInstance[1].setAlpha(alpha);
			mFrameInstance[2].setAlpha(alpha);
		}

		@Override
		public void updateEnter(float progress, int time) 
		{
			super.updateEnter(progress, time);
			if (mTextInstance != null) 
			{	
				// At progress 0 the item sits animDirection units to the side, for example 0.3,
				// and slides into place by 1 while fading in.
				float xOffset = animDirection*(1.0f-progress);
				float yOffset = 0;
				updateButton(xOffset, yOffset, 1.0f, progress);
			}
		}

		@Override
		public void updateExit(float progress, int time, boolean selected) 
		{
			super.updateExit(progress, time, selected);
			if (mTextInstance != null) 
			{
				float xOffset = 0.0f;
				float yOffset = 0.0f;
				float alpha;
				float sizeCoef;				
				// The chosen item grows to 1.2 times its size and stays opaque until halfway,
				// because 2*(1-progress) is clamped to 1; at progress 0.75 it is 1.15 times its
				// size with alpha 0.5. Other items shrink to half size and fade out linearly.
				if (selected)
				{
					sizeCoef = 1.0f + 0.2f*progress;
					alpha = 2.0f*(1.0f-progress);
					if (alpha > 1.0f)
						alpha = 1.0f;
				}
				else
				{
					sizeCoef = 1.0f - 0.5f*progress;
					alpha = 1.0f-progress;
				}
				updateButton(xOffset, yOffset, sizeCoef, alpha);
			}
		}

		@Override
		public void updateIdle(int time) 
		{
			super.updateIdle(time);
			if (mTextInstance != null) 
			{
				updateButton(0,0,1.0f,1.0f);
			}
		}
		
	}

	/**
	 * Builds the title from a string resource. A null position places it at (0, 0.8, 0), and it
	 * stays invisible until updateEnter raises its alpha.
	 */
	public void setTitle(int id, ZVector position)
	{
		ZMesh mesh = ((GameActivity)GameActivity.instance).mFontLarge.createStringMesh(GameActivity.instance.mRenderer,
				GameActivity.instance.getResources().getString(id) , ZFont.AlignH.CENTER, ZFont.AlignV.CENTER);
		mTitleTextInstance = new ZInstance(mesh);		
		if (position!=null)
			mTitleTextInstance.setTranslation(position);
		else
		{
			position = new ZVector(0.0f, 0.8f, 0.0f);
			mTitleTextInstance.setTranslation(position);
		}
		mTitleTextInstance.setAlpha(0.0f);
		GameActivity.instance.mScene.add2D(mTitleTextInstance);
	}

	public void destroy()
	{
		super.destroy();
	    GameActivity.instance.mScene.remove(mTitleTextInstance);
		// Clearing the reference makes the update methods skip the title afterwards.
		mTitleTextInstance = null;
	}

	@Override
	public boolean handleBackKey() 
	{
		return false;
	}

	/**
	 * Shared by all TextItems of this menu; each TextItem constructor reads it and then negates
	 * it.
	 */
	float animIterator = 0.3f;
};
