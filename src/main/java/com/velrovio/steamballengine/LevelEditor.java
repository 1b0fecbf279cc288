/*
 * Runs an in-game level editor on a working grid that is 32 by 32 cells while editing. Touch drags
 * either orbit, move and zoom a camera, pick a rectangle of cells, or raise and lower the selected
 * corners. Cells write their geometry into shared meshes: there is one mesh proxy per grid row,
 * plus a blinking proxy for the selected rectangle. select() rebuilds the affected rows each time
 * the selection changes, and rendering is suspended around the rebuild. Saving and uploading
 * shrink the grid to the bounding box of non-empty cells and then inflate it back, centred, to 32
 * by 32. Loading goes through SAX callbacks that also read autosave metadata and a
 * character-per-cell text layout.
 */
package com.velrovio.steamballengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class LevelEditor extends Level
{
	/**
	 * Chooses what a drag does: SELECT grows a cell rectangle, CAMERA hands the drag to
	 * mDragModeCamera, and HEIGHT raises or lowers the selected cells.
	 */
	enum DragMode
	{
		SELECT,
		CAMERA,
		HEIGHT
	}
	
	/**
	 * Only read when mDragMode is CAMERA; each value ends onTouchMove with its own return.
	 */
	enum DragModeCamera
	{
		PAN,
		MOVE,
		ZOOM
	}
	
	public DragMode mDragMode = DragMode.CAMERA;
	public DragModeCamera mDragModeCamera = DragModeCamera.PAN;
	
	/**
	 * Camera target on the z = 0 plane. MOVE drags keep it inside [0, mSizeX] x [0, mSizeY], and
	 * every resize of the grid re-centres it.
	 */
	float  mCameraX = 0.0f;
  float  mCameraY = 0.0f;
 	public float  mCameraPanX = 1.0f;           // angle up from flat
	/**
	 * Heading angle around the vertical axis in radians; PAN drags wrap it back into the range
	 * -π..π.
	 */
	public float  mCameraPanZ = 1.0f;   
	/**
	 * Written by getCamera and read by getNearestViewportCell as the ray origin, so picking uses
	 * the eye from the last time the renderer asked for the camera.
	 */
	ZVector mCameraEye = new ZVector();
	/**
	 * Right, up and front form the viewing basis rebuilt from the two pan angles by
	 * recomputeCameraBase; these starting values hold only until the first rebuild.
	 */
	ZVector mCameraRight = new ZVector(1.0f,0.0f,0.0f);
	ZVector mCameraUp = new ZVector(0.0f,1.0f,0.0f);
	ZVector mCameraFront = new ZVector(0.0f,0.0f,-1.0f);
	/**
	 * Eye distance from the target. ZOOM clamps it to [mCameraDistanceMin, mCameraDistanceMax],
	 * and loading widens the maximum to the sum of the grid sizes.
	 */
	float  mCameraDistance   = 10.0f;
	float  mCameraDistanceMin   = 2.0f;
	float  mCameraDistanceMax   = 20.0f;
	/**
	 * Limits for mCameraPanX: 0.2 radians keeps the view slightly above the plane, and π/2 looks
	 * straight down.
	 */
	final static float panXMin = 0.2f;
	final static float panXMax = (float) Math.PI/2;
	final static int sizeMin = 2;
	final static int sizeMax = 32;
	/**
	 * Which corners selectionChangeHeight moves. From the neighbour linking, 0 is low x and low y,
	 * 1 is high x and low y, 2 is low x and high y, and 3 is high x and high y.
	 */
	public boolean[]  mEditCornerSelection = new boolean[4];
	public boolean mEditDiv12                   = false;
	/**
	 * When true, a height change also moves the matching corners of static cells just outside the
	 * selection, as long as they were level with the edited corner.
	 */
	public boolean mEditLink                    = false;
	/**
	 * Set by type and height edits. Cleared by a successful save, an upload or load(). Written
	 * into the autosave and read back from it.
	 */
	public boolean mModified                    = false;
	/**
	 * Selects the case in selectionSetType's switch; the default 8 makes plain static cells. An
	 * orientation of -1 means a random orientation per cell.
	 */
	public int mEditCellType               = 8;
	public int mEditCellVariant            = 0;
	public int mEditCellOrientation			= 0;
	/**
	 * Tells whether the rectangle's cells currently sit in the selection mesh; select() compares
	 * against it to skip calls that would change nothing.
	 */
	private boolean mSelectionActive        = false;
	/**
	 * Start is the cell where the drag began and end follows the finger, so start may be right of
	 * or above end. Every user orders them into left/right/bottom/top first.
	 */
	private int     mSelectionStartX;
	private int     mSelectionStartY;
	private int     mSelectionEndX;
	private int     mSelectionEndY;
	
	private String mAutoSaveFilename;
	
	/**
	 * Grid that heights round to, and also the smallest vertical drag that HEIGHT mode turns into
	 * a height change.
	 */
	private static final float snapPrecision =0.25f;
	
	public LevelEditor()
	{
    // Installs the editor's main menu and starts with all four corners selected for height edits.
    ZActivity.instance.mScene.setMenu(new EditorMenuMain(this));
		for (int i=0 ; i<4 ; i++)
			mEditCornerSelection[i]=true;
	}
	
	@Override
	public void pause(boolean pause)
	{
	}
	
  // send the camera position and orientation to the rendering manager
	public void getCamera(ZVector camOut,ZVector camPosition,ZVector camTarget,ZVector camUp)
	{
  	// Rebuilt here so the basis follows pan angles changed by drags since the last frame.
  	recomputeCameraBase();
  	camTarget.set(mCameraX,mCameraY,0.0f);
  	
  	// The eye sits mCameraDistance back from the target along the front axis. Looking straight
  	// down (front 0,0,-1) with distance 10, the eye is 10 units above the target.
  	mCameraEye.mulAddMul(camTarget,1.0f,mCameraFront,-mCameraDistance);
  	camPosition.copy(mCameraEye);
  	camUp.copy(mCameraUp);
	}
	
	protected ZMesh[] mFloorMesh;
  protected ZMesh[] mWallMesh;
  protected ZInstance[] mFloorInstance;
  protected ZInstance[] mWallInstance;
  protected ZMesh mFloorMeshSelection;
  protected ZMesh mWallMeshSelection;
  protected ZInstance mFloorInstanceSelection;
  protected ZInstance mWallInstanceSelection;
  protected staticMeshProxy[] lineMeshProxy;
	
	@Override
	public void init3D()
	{
		mFloorMesh = new ZMesh[mSizeX];
		mWallMesh = new ZMesh[mSizeX];
    mFloorInstance = new ZInstance[mSizeX];
    mWallInstance = new ZInstance[mSizeX];
		mFloorMeshSelection =null;
	  mWallMeshSelection =null;
	  mFloorInstanceSelection =null;
	  mWallInstanceSelection =null;
	  
		ZActivity.instance.mRenderer.suspendRendering(true);
		
		// Spreading the selection over the whole grid and marking it active lets select(false)
		// pass its early return. It then rebuilds every row from 0 to mSizeY-1, which is what
		// first fills each row proxy with geometry.
		mSelectionStartX = 0;
		mSelectionEndX 	 = mSizeX - 1;
		mSelectionStartY = 0;
		mSelectionEndY 	 = mSizeY - 1;
		
		mSelectionActive = true;
		select(false);
		ZActivity.instance.mRenderer.suspendRendering(false);
	}
	
	/**
	 * Built in selected mode so its instances blink. It holds only the cells of the current
	 * rectangle, and only while a selection is active.
	 */
	protected staticMeshProxy selectionMeshProxy = new staticMeshProxy(true);
	
	@Override
	public void update(int elapsedMillis,ZVector acceleration)
	{
		// Advances the selection blink, then lets every non-null cell run its own time step.
		selectionMeshProxy.update(elapsedMillis);
		
		for (int x=0 ; x<mSizeX ; x++)
  		for (int y=0 ; y<mSizeY ; y++)
  		{
  			Cell c = getCell(x,y);
  			if (c != null)
  				c.update(elapsedMillis);
  		}
	}			
	
	/**
	 * Needs initCells to have run, so that lineMeshProxy has an entry per row. Row and selection
	 * instances leave the scene before the base class tears the cells down.
	 */
	public void destroy()
	{
		for (int y=0 ; y<mSizeY ; y++)
			lineMeshProxy[y].destroy();
		selectionMeshProxy.destroy();
		super.destroy();
	}
	
	/**
	 * Scratch ray direction shared by all editors and overwritten by each pick.
	 */
	static ZVector pickDirection = new ZVector();
	
	/**
	 * Casts a ray from the last camera eye through screen point X,Y. The direction is front plus
	 * X·coef·right plus Y·coef·up, then normalised. The result is the cell with the smallest
	 * positive projection distance, or null when no cell gives a positive one. X = Y = 0 picks
	 * along the front axis, which is the cell under the view centre.
	 */
	public Cell getNearestViewportCell(float X,float Y)
	{
		float clippingPlaneHeightCoef = ZActivity.instance.mRenderer.getClippingPlaneHeightCoef();
		float nearestDist = -1.0f;
		Cell nCell = null;
  	pickDirection.mulAddMul(mCameraRight, X*clippingPlaneHeightCoef,mCameraUp   , Y*clippingPlaneHeightCoef);
  	pickDirection.add(mCameraFront);
  	pickDirection.normalize();
    for (int x=0 ; x<mSizeX ; x++)
    	for (int y=0 ; y<mSizeY ; y++)
     	{
    		Cell c = getCell(x,y);
    		if (c != null)
    		{
    			// A distance of zero or less counts as a miss. Because the comparison is strict,
    			// the first cell found wins a tie.
    			float thisDist = c.getProjectionDistance(mCameraEye,pickDirection);
    			if (thisDist > 0.0f)
    				if ((nCell == null) || (nearestDist > thisDist))
    				{
    					nCell = c;
    					nearestDist = thisDist;
    				}
    		}
     	}
  	return nCell;
	}
	
	/**
	 * One floor mesh and one wall mesh shared by several cells, which write their geometry into
	 * them through init3D. It is used for each grid row and for the selected rectangle.
	 */
	public class staticMeshProxy
	{
		public ZMesh mFloorMesh;
	  public ZMesh mWallMesh;
	  protected ZInstance mFloorInstance;
	  protected ZInstance mWallInstance;
	  protected boolean mSelected;
	  protected int mSelectedTimer;
	  /**
	   * Length of one blink cycle in milliseconds.
	   */
	  static private final int selectedBlinkPeriod = 1000;
	  
	  public staticMeshProxy(boolean selection)
	  {
	  	mSelected = selection;
	  	mSelectedTimer = 0;
	  }
	  
	  public void destroy()
	  {
	  	if (mWallInstance != null)
	  			ZActivity.instance.mScene.remove(mWallInstance);
	  	if (mFloorInstance != null)
	  			ZActivity.instance.mScene.remove(mFloorInstance);
	  	mWallMesh =null;
	  	mFloorMesh =null;
	  	mWallInstance =null;
	  	mFloorInstance =null;
	  }
	  
	  public void init(int nbCell)
	  {
	  	// Re-initialising first removes the previous instances from the scene, so rebuilding a row
	  	// replaces its geometry instead of adding a second copy.
	  	destroy();
	  	mFloorMesh = new ZMesh();
	  	mWallMesh = new ZMesh();
	  	// Buffers are sized from the per-cell vertex and face counts times nbCell; 32 cells need
	  	// 32 times one cell's floor and wall counts.
	  	mFloorMesh.allocMesh(StaticCell.getFloorNbVerts()*nbCell,StaticCell.getFloorNbFaces()*nbCell,true);
	  	mWallMesh.allocMesh(StaticCell.getWallNbVerts()*nbCell,StaticCell.getWallNbFaces()*nbCell,true);
    
		  mFloorMesh.setMaterial("floor",ZActivity.instance);
		  mWallMesh.setMaterial("wall",ZActivity.instance);
		  
		  mFloorInstance = new ZInstance(mFloorMesh);
		  mFloorInstance.setAlpha(mSelected);
		  ZActivity.instance.mScene.add(mFloorInstance);			    
		  mWallInstance = new ZInstance(mWallMesh);
		  mWallInstance.setAlpha(mSelected);
		  ZActivity.instance.mScene.add(mWallInstance);			    
	  }
	  
	  public void update(int elapsedMillis)
	  {
	  	if (mSelected)
	  	{
	  		// The timer wraps every 1000 ms and the alpha swings between 0.4 and 1.0. At t = 0 it
	  		// is 1.0, at 250 it is 0.7 and at 500 it is 0.4.
	  		mSelectedTimer = (mSelectedTimer+elapsedMillis) % (selectedBlinkPeriod);
	  		float alpha = 0.7f + 0.3f * (float) Math.cos(mSelectedTimer*2*Math.PI/selectedBlinkPeriod);
	  		if (mWallInstance != null)
	  			mWallInstance.setAlpha(alpha);
	  		if (mFloorInstance != null)
	  			mFloorInstance.setAlpha(alpha);
	  	}
	  }
	}
	
	/**
	 * Moves the rectangle's cells into or out of the blinking selection mesh. Callers pair
	 * select(false), a rectangle change and select(true), so the old rectangle's rows are rebuilt
	 * before the new one is built.
	 */
	private void select(boolean selectIt)
	{
		int x,y;
		int left;
		int right;
		int bottom;
		int top;
		
		if (selectIt == mSelectionActive)
			return;
		mSelectionActive = selectIt;
		
  	// Orders the corners, so that a drag from (5,7) to (2,3) gives left 2, right 5, bottom 3, top
  	// 7.
  	if (mSelectionStartX <= mSelectionEndX)
  	{
  		 left  = mSelectionStartX;
  		 right = mSelectionEndX;
  	}
  	else
  	{
  		 right  = mSelectionStartX;
  		 left = mSelectionEndX;
  	}
  	if (mSelectionStartY <= mSelectionEndY)
  	{
  		 bottom  = mSelectionStartY;
  		 top = mSelectionEndY;
  	}
  	else
  	{
  		 top  = mSelectionStartY;
  		 bottom = mSelectionEndY;
  	}
		
    // Sets each rectangle cell's own selected flag before any geometry is rebuilt.
    for (x=left ; x<=right ; x++)
    	for (y=bottom ; y<=top ; y++)
		    getCell(x,y).select(selectIt);
    
    // The selection proxy is sized to the rectangle area, so 3 wide by 2 high allocates room for 6
    // cells. Deselecting drops it from the scene.
    if (selectIt)
    	selectionMeshProxy.init((top-bottom+1)*(right-left+1));
    else
    	selectionMeshProxy.destroy();
    // Rebuilds the rectangle's rows plus one row below and one above, clamped to the grid; rows
    // 3..5 rebuild 2..6, and rows 0..1 rebuild 0..2. This also makes corner heights that
    // selectionChangeHeight linked on those outer rows visible.
    for (y=Math.max(0,bottom-1) ; y<=Math.min(mSizeY-1,top+1) ; y++)
    {
    	// Each touched row proxy is reallocated for a full row. Each cell is destroyed, then
    	// rebuilt into the selection mesh if it is inside a selected rectangle, or into its row
    	// mesh otherwise.
    	lineMeshProxy[y].init(mSizeX);
    	for (x=0 ; x<mSizeX ; x++)
    	{
    		getCell(x,y).destroy();
    		if (selectIt && (x>=left) && (x<=right) && (y>=bottom) && (y<=top))
    			getCell(x,y).init3D(selectionMeshProxy.mFloorMesh,selectionMeshProxy.mWallMesh);
    		else
    			getCell(x,y).init3D(lineMeshProxy[y].mFloorMesh,lineMeshProxy[y].mWallMesh);
    	}
    }
	}
	
	/**
	 * Collapses the selection to the single touched cell. It deselects the old rectangle first so
	 * its rows get rebuilt, all with rendering suspended.
	 */
	private void selectionStart(int X,int Y)
	{
		ZActivity.instance.mRenderer.suspendRendering(true);
		select(false);
		mSelectionEndX = X;
		mSelectionStartX = X;
		mSelectionEndY = Y;
		mSelectionStartY = Y;
		select(true);
		ZActivity.instance.mRenderer.suspendRendering(false);
	}
	
	/**
	 * Rebuilds only when the finger reaches a different cell, so small moves within one cell cost
	 * nothing.
	 */
	private void selectionUpdate(int X,int Y)
	{
		if ((mSelectionEndX != X) || (mSelectionEndY != Y))
		{
			ZActivity.instance.mRenderer.suspendRendering(true);
			select(false);
			mSelectionEndX = X;
			mSelectionEndY = Y;
			select(true);
			ZActivity.instance.mRenderer.suspendRendering(false);
		}
	}
	
  protected void initCells(int sx,int sy)
  {
  	// Row proxies are created here unselected and empty; their meshes are allocated later, when
  	// select() rebuilds their row.
  	super.initCells(sx,sy);
  	lineMeshProxy = new staticMeshProxy[sy];
  	for (int i=0 ; i<sy ; i++)
  		lineMeshProxy[i] = new staticMeshProxy(false);
  }
  
  /**
   * Replaces null grid slots with editor blanks. optimizeSize treats these blanks as empty space
   * and checks for them by exact class.
   */
  protected void fillEmptyCells()
  {
  	for (int x=0 ; x<mSizeX ; x++)
    	for (int y=0 ; y<mSizeY ; y++)
    		if (getCell(x,y) == null)
    			setCell(x, y, new EmptyCellEdit());
  }
	
	/**
	 * Replaces every cell in the selection with a new cell of mEditCellType, keeping its four
	 * corner heights. Does nothing when no selection is active.
	 */
	public void selectionSetType()
	{
		if (!mSelectionActive)
			return;
		int x,y;
		
		// Deselecting first moves the rectangle back into row meshes; the final select(true)
		// rebuilds the selection mesh with the new cells.
		select(false);
		
		int left;
		int right;
		int bottom;
		int top;
		if (mSelectionStartX <= mSelectionEndX)
  	{
  		 left  = mSelectionStartX;
  		 right = mSelectionEndX;
  	}
  	else
  	{
  		 right  = mSelectionStartX;
  		 left = mSelectionEndX;
  	}
  	if (mSelectionStartY <= mSelectionEndY)
  	{
  		 bottom  = mSelectionStartY;
  		 top = mSelectionEndY;
  	}
  	else
  	{
  		 top  = mSelectionStartY;
  		 bottom = mSelectionEndY;
  	}
  	
    for (x=left ; x<=right ; x++)
    	for (y=bottom ; y<=top ; y++)
    	{
    		Cell c = getCell(x,y);
    		// Heights are read before destroy() so the new cell keeps the old surface shape.
    		float h0 = c.getHeight(0);
    		float h1 = c.getHeight(1);
    		float h2 = c.getHeight(2);
    		float h3 = c.getHeight(3);
    		
    		c.destroy();
    		int orientation =mEditCellOrientation;
    		// -1 picks one of 0..7 at random for each cell, so a filled area gets mixed
    		// orientations.
    		if (-1 == orientation)
    			orientation = (int) (Math.random()*8);	
    		// If no case matches, c is still the old, destroyed cell, and it is put back with its
    		// own heights.
    		switch (mEditCellType)
    		{
    		case 0:
    			c = new StartCell();
    			((StaticCell) c).materialOrientation=orientation;
    			break;
    		case 1:
    			c = new GoalCell();
    			((StaticCell) c).materialOrientation=orientation;
    			break;
    		case 2:
    			c = new EmptyCellEdit();
    			break;
    		case 3:
    			c = new AcceleratorCell();
    			((StaticCell) c).materialOrientation=orientation;
    			((AcceleratorCell) c).setOrientation(10.0f,orientation);
    			break;
    		case 4:
    			c = new SwitchCell();
    			((SwitchCell) c).setColor(0);
    			((StaticCell) c).materialOrientation=orientation;
    			break;
    		case 5:
    			c = new SwitchCell();
    			((SwitchCell) c).setColor(1);
    			((StaticCell) c).materialOrientation=orientation;
    			break;
    		case 6:
    			c =  new BlockerCell();
    			((BlockerCell) c).setColor(1);
    			((StaticCell) c).materialOrientation=orientation;
    			break;
    		case 7:
    			c =  new BlockerCell();
    			((BlockerCell) c).setColor(0);
    			((StaticCell) c).materialOrientation=orientation;	
    			break; 			 					
    		case 8:
    			// The material index is the type plus the variant, so variant 2 gives material 10.
    			c = new StaticCell();
    			((StaticCell) c).materialIndex=mEditCellType+mEditCellVariant;
    			((StaticCell) c).materialOrientation=orientation;

    			break;
    		case 100:
    			c = new ElevatorCell();
    			((ElevatorCell) c).materialOrientation=orientation;
    			break;
    		case 101:
    			c = new BumperCell();
    			((BumperCell) c).materialOrientation=orientation;
    			break;
    		}

    		// The cell is placed in the grid before its heights are restored.
    		setCell(x,y,c);
 		    c.setHeight(0,h0);
        c.setHeight(1,h1);
        c.setHeight(2,h2);
        c.setHeight(3,h3);
    	}
    
    select(true);
    
    mModified = true;
	}
	
	/**
	 * Rounds to the nearest quarter: 1.13 / 0.25 = 4.52, which rounds to 5, giving 1.25.
	 */
	private static float heightSnap(float height)
	{
		return Math.round(height/snapPrecision)*snapPrecision;
	}
	
	private boolean isNear(float v1,float v2)
	{
		// Corners within 0.01 of each other count as joined for height linking.
		return (Math.abs(v1-v2) < 0.01f);
	}
	
	/**
	 * Adds heightDiff to each selected corner of every static cell in the rectangle, snapping to
	 * quarters. Elevators and bumpers move only their height 0. Does nothing without an active
	 * selection.
	 */
	public void selectionChangeHeight(float heightDiff)
	{
		if (!mSelectionActive)
			return;
		int x,y;
		
		ZActivity.instance.mRenderer.suspendRendering(true);
		select(false);
		
		int left;
		int right;
		int bottom;
		int top;
		if (mSelectionStartX <= mSelectionEndX)
  	{
  		 left  = mSelectionStartX;
  		 right = mSelectionEndX;
  	}
  	else
  	{
  		 right  = mSelectionStartX;
  		 left = mSelectionEndX;
  	}
  	if (mSelectionStartY <= mSelectionEndY)
  	{
  		 bottom  = mSelectionStartY;
  		 top = mSelectionEndY;
  	}
  	else
  	{
  		 top  = mSelectionStartY;
  		 bottom = mSelectionEndY;
  	}
  	
    for (x=left ; x<=right ; x++)
    	for (y=bottom ; y<=top ; y++)
    	{
    		Cell c = getCell(x,y);
    		c.destroy();
    		// Per-corner editing and linking apply only to StaticCell and its subclasses.
    		if (StaticCell.class.isAssignableFrom(c.getClass()))
    		{
    			// Neighbours are taken only on the rectangle's edge, because interior neighbours
    			// are in the selection and get the same change from this loop. Neighbours that are
    			// not static cells stay null and are never linked.
    			StaticCell N =  null;
    			StaticCell NE = null;
    			StaticCell E =  null;
    			StaticCell SE = null;
    			StaticCell S =  null;
    			StaticCell SW = null;
    			StaticCell W =  null;
    			StaticCell NW = null;
          // neighbours outside the selection, used to keep linked corners together
          if ((x>0) && (x==left))
          	if (StaticCell.class.isAssignableFrom(getCell(x-1,y).getClass()))
          		W       = (StaticCell) getCell(x-1,y);
          if ((y>0) && (y==bottom))
          	if (StaticCell.class.isAssignableFrom(getCell(x,y-1).getClass()))
          		S       = (StaticCell) getCell(x,y-1);         
          if ((x<mSizeX-1) && (x==right))
          	if (StaticCell.class.isAssignableFrom(getCell(x+1,y).getClass()))
          		E       = (StaticCell) getCell(x+1,y);
          if ((y<mSizeY-1) && (y==top))
          	if (StaticCell.class.isAssignableFrom(getCell(x,y+1).getClass()))
          		N       = (StaticCell) getCell(x,y+1);
          // A diagonal neighbour needs the cell to sit on that corner of the rectangle; SW exists
          // only for the cell at (left, bottom).
          if ((x>0) && (x==left) && (y>0) && (y==bottom))
          	if (StaticCell.class.isAssignableFrom(getCell(x-1,y-1).getClass()))
          		SW      = (StaticCell) getCell(x-1,y-1);
          if ((x<mSizeX-1) && (x==right) && (y>0) && (y==bottom))
          	if (StaticCell.class.isAssignableFrom(getCell(x+1,y-1).getClass()))
          		SE      = (StaticCell) getCell(x+1,y-1);
          if ((x>0) && (x==left) && (y<mSizeY-1) && (y==top))
          	if (StaticCell.class.isAssignableFrom(getCell(x-1,y+1).getClass()))
          		NW      = (StaticCell) getCell(x-1,y+1);
          if ((x<mSizeX-1) && (x==right) && (y<mSizeY-1) && (y==top))
          	if (StaticCell.class.isAssignableFrom(getCell(x+1,y+1).getClass()))
          		NE      = (StaticCell) getCell(x+1,y+1);
          
          StaticCell sc = (StaticCell) c;
    			// Each edited static cell takes the current div12 setting along with its new
    			// heights.
    			sc.div12=mEditDiv12;
    			if (mEditCornerSelection[0])
    			{
    				// Linking compares neighbours with the height before the edit. A neighbour
    				// corner at 1.0 follows a corner raised from 1.0, but a neighbour at 1.5 forms
    				// a step and stays put.
    				float lastH = sc.getHeight(0);
    				// Corner at 1.0 with a drag of 0.3: 1.3 snaps to 1.25.
    				sc.setHeight(0,heightSnap(sc.getHeight(0)+heightDiff));
    				if (mEditLink)
    				{
    					if ((W != null) && isNear(lastH,W.getHeight(1)))
    						W.setHeight(1,sc.getHeight(0));
    					if ((SW != null) && isNear(lastH,SW.getHeight(3)))
    						SW.setHeight(3,sc.getHeight(0));
    					if ((S != null) && isNear(lastH,S.getHeight(2)))
      					S.setHeight(2,sc.getHeight(0));
    				}
    			}
    			if (mEditCornerSelection[1])                           
    			{
    				float lastH = sc.getHeight(1);
    				sc.setHeight(1,heightSnap(sc.getHeight(1)+heightDiff));
    				if (mEditLink)
    				{
    					if ((S != null) && isNear(lastH,S.getHeight(3)))
    						S.setHeight(3,sc.getHeight(1));
    					if ((SE != null) && isNear(lastH,SE.getHeight(2)))
    						SE.setHeight(2,sc.getHeight(1));
    					if ((E != null) && isNear(lastH,E.getHeight(0)))
    						E.setHeight(0,sc.getHeight(1));
    				}
    			}
    			if (mEditCornerSelection[2])                           
    			{
    				float lastH = sc.getHeight(2);
    				sc.setHeight(2,heightSnap(sc.getHeight(2)+heightDiff));
    				if (mEditLink)
    				{
    					if ((W != null) && isNear(lastH,W.getHeight(3)))
    						W.setHeight(3,sc.getHeight(2));
    					if ((NW != null) && isNear(lastH,NW.getHeight(1)))
    						NW.setHeight(1,sc.getHeight(2));
    					if ((N != null) && isNear(lastH,N.getHeight(0)))
    						N.setHeight(0,sc.getHeight(2));
    				}
    			}
    			if (mEditCornerSelection[3])                           
    			{
    				float lastH = sc.getHeight(3);
    				sc.setHeight(3,heightSnap(sc.getHeight(3)+heightDiff));
    				if (mEditLink)
    				{
    					if ((N != null) && isNear(lastH,N.getHeight(1)))
    						N.setHeight(1,sc.getHeight(3));
    					if ((NE != null) && isNear(lastH,NE.getHeight(0)))
    						NE.setHeight(0,sc.getHeight(3));
    					if ((E != null) && isNear(lastH,E.getHeight(2)))
    						E.setHeight(2,sc.getHeight(3));
    				}
    			}
    		}
    		
    		// Exact class match, so subclasses of these two types are not handled here.
    		if (c.getClass()==ElevatorCell.class)
    		{
    			ElevatorCell ec = (ElevatorCell) c;
    			ec.setHeight(0,heightSnap(ec.getHeight(0)+heightDiff));
    		}
    		
    		if (c.getClass()==BumperCell.class)
    		{
    			BumperCell bc = (BumperCell) c;
    			bc.setHeight(0,heightSnap(bc.getHeight(0)+heightDiff));
    		}
    	}
    
    // Rebuilds the selection mesh and the neighbouring rows, so the changed heights and linked
    // neighbours are redrawn.
    select(true);
    ZActivity.instance.mRenderer.suspendRendering(false);
    mModified = true;
	}
	
	/**
	 * mLastDrag holds the previous finger position for camera deltas. mFirstDrag is the anchor
	 * that HEIGHT mode measures vertical drag from.
	 */
	float mLastDragX = 0.0f;
	float mLastDragY = 0.0f;
	float mFirstDragX = 0.0f;
	float mFirstDragY = 0.0f;
	/**
	 * mImportLineCount counts the text layout rows read so far. mCellTemplates maps a layout
	 * character to a cell type and attributes, and is filled from template elements.
	 */
	protected int mImportLineCount;
	protected ArrayList<CellTemplate> mCellTemplates = new ArrayList<CellTemplate>(100);
	
	@Override
	public void onTouchStart(float X,float Y)
	{
		// Both anchors are reset on every touch, so each drag starts from zero delta.
		mFirstDragX = mLastDragX = X;
		mFirstDragY = mLastDragY = Y;
		
		switch(mDragMode)
		{
			case SELECT:
				// In SELECT mode a touch on a cell starts a one-cell rectangle; a touch that hits
				// no cell clears the selection.
				Cell nCell = getNearestViewportCell(X,Y);
				if (nCell != null)
					selectionStart(nCell.getX(),nCell.getY());
				else
				{
					ZActivity.instance.mRenderer.suspendRendering(true);
					select(false);
					ZActivity.instance.mRenderer.suspendRendering(false);
				}
				break;
		}
	}
	
	@Override
	public void onTouchEnd(float startX,float startY,float endX,float endY)
	{
	}

	/**
	 * Builds the basis from the two angles. Right lies in the ground plane at heading panZ, front
	 * is tilted down by panX, and up is their cross product.
	 */
	void recomputeCameraBase() 
	{
		mCameraRight.set((float) Math.cos(mCameraPanZ), (float) Math.sin(mCameraPanZ),
				0.0f);
		// The front's vertical part is -sin(panX), so panX = 1 gives about -0.841.
		mCameraFront.set(2, -(float) Math.sin(mCameraPanX));
		// This equals cos(panX) for panX in [0.2, π/2]; panX = 1 gives about 0.540.
		float factorFrontHori = (float) Math.sqrt(1 - mCameraFront.get(2)
				* mCameraFront.get(2));
		// The horizontal part of front is perpendicular to right. With panZ = 0, right is (1,0,0)
		// and front is about (0, 0.540, -0.841), looking toward +y and down.
		mCameraFront.set(0, -mCameraRight.get(1) * factorFrontHori);
		mCameraFront.set(1, mCameraRight.get(0) * factorFrontHori);

		mCameraUp.cross(mCameraRight, mCameraFront);
	}

	@Override
	public void onTouchMove(float startX, float startY, float X, float Y)
	{
		Cell nCell;
		
		switch (mDragMode) {
		case SELECT:
			nCell = getNearestViewportCell(X,Y);
			if (nCell != null)
				selectionUpdate(nCell.getX(),nCell.getY());
			break;
		case CAMERA:
			switch(mDragModeCamera)
			{
				case PAN:
					// Vertical drag tilts and horizontal drag turns, by the drag delta in radians.
					// The tilt is clamped and the heading wrapped.
					mCameraPanX -= (Y-mLastDragY);
					mCameraPanZ -= (X-mLastDragX);
					if (mCameraPanX < LevelEditor.panXMin)
						mCameraPanX = LevelEditor.panXMin;
					if (mCameraPanX > LevelEditor.panXMax)
						mCameraPanX = LevelEditor.panXMax;
					// Wraps the heading by a full turn, so -3.3 becomes about 2.98.
					if (mCameraPanZ < -(float) Math.PI)
						mCameraPanZ += 2*(float) Math.PI;
					if (mCameraPanZ > (float) Math.PI)
						mCameraPanZ -= 2*(float) Math.PI;
					
					
					recomputeCameraBase();
					
					mLastDragX = X;
					mLastDragY = Y;
					return;
					
				case MOVE:
					// Moves the target against the drag along the screen's right and up axes, as
					// projected on the ground. The move is scaled by half the eye distance, so the
					// same finger motion moves farther when zoomed out.
					mCameraX -=  (((X-mLastDragX)*mCameraRight.get(0) + (Y-mLastDragY)*mCameraUp.get(0)) * mCameraDistance * 0.5f);
					mCameraY -=  (((X-mLastDragX)*mCameraRight.get(1) + (Y-mLastDragY)*mCameraUp.get(1)) * mCameraDistance * 0.5f);
					if (mCameraX < 0.0f)
						mCameraX = 0.0f;
					if (mCameraX > mSizeX)
						mCameraX = mSizeX;
					if (mCameraY < 0.0f)
						mCameraY = 0.0f;
					if (mCameraY > mSizeY)
						mCameraY = mSizeY;
					mLastDragX = X;
					mLastDragY = Y;
					return;
					
				case ZOOM:
					// Dragging up by 0.1 multiplies the distance by 0.9, so 10 becomes 9. Dragging
					// down enlarges it. The factor is floored at 0 and then the distance is
					// clamped to its limits.
					float dragDiffZoom = 1.0f-(Y-mLastDragY);
		     	if (dragDiffZoom < 0.0f)
		    		dragDiffZoom =0.0f;
					mCameraDistance *= dragDiffZoom;
			    	if (mCameraDistance < mCameraDistanceMin)
			    		mCameraDistance = mCameraDistanceMin;
			    	if (mCameraDistance > mCameraDistanceMax)
			    		mCameraDistance = mCameraDistanceMax;
					mLastDragX = X;
					mLastDragY = Y;
					return;
			}
		case HEIGHT:
			if (mSelectionActive)
			{
				// Vertical drag builds up from the anchor. Once it reaches a quarter, it is
				// applied in one step and the anchor moves, so a drag of 0.3 applies 0.3, which
				// then snaps per corner.
				float dragDiffY = Y - mFirstDragY;
	    	if (Math.abs(dragDiffY) >= snapPrecision)
	    	{
	    		selectionChangeHeight(dragDiffY);
	    		mFirstDragY = Y;
	    	}
			}
			break;
		}

    mLastDragX = X;
    mLastDragY = Y;
	}
	
	/**
	 * Parallel lists: the index a user picks in the load dialog indexes both.
	 */
	private List<LevelMetaData> mLevelsIndexItems;
	private CharSequence[] mLevelsNames;
	
	private void initLevelsIndex()
	{		
		mLevelsIndexItems = LevelsListBuilder.EditorList_ForEditor();
		
	  mLevelsNames	= new CharSequence[mLevelsIndexItems.size()];
	  for (int i=0 ; i<mLevelsIndexItems.size() ;i++)
	  {
	  	mLevelsNames[i] = mLevelsIndexItems.get(i).getName();
	  }
	}

	public void newLevel()
	{
	  // Starts from a blank 32 by 32 grid of editor empties.
	  destroy();
	  initCells(32,32);
	  fillEmptyCells();
	  init3D();
	}
	
	public void deleteLevel()
	{
		// Removes the level's file when it has one, then starts a blank level either way.
		if ((mFilename != null) && (!mFilename.equals("")))
		{
     File f = new File(mFilename);
     if (f.exists())
     	f.delete();
		}
		newLevel();
	}
	
	/**
	 * Destroys the current level before showing the list. Picking an entry loads into whatever
	 * level the game currently holds and builds its 3D; cancelling starts a blank level.
	 */
	public void doLoadDialog()
	{
   destroy();		
	 initLevelsIndex();
	 
   // The dialog is built and shown from a Runnable posted to the game's handler, not on the
   // calling thread.
   GameActivity.handler.post(new Runnable() 
   {
       public void run() 
       {
       	Dialog dlg =new AlertDialog.Builder(ZActivity.instance)
       	        .setTitle(R.string.dlg_level_load_title)
       	        .setItems(mLevelsNames, new DialogInterface.OnClickListener() 
       	        {
       	            public void onClick(DialogInterface dialog, int which) 
       	            {
       	            	mLevelsIndexItems.get(which).loadLevel(((GameActivity) ZActivity.instance).mGame.mLevel);
       	            	((GameActivity) ZActivity.instance).mGame.mLevel.init3D();
      	              }
      	        })
      	        .setOnCancelListener(new DialogInterface.OnCancelListener()
      	        {
      	        	public void onCancel(DialogInterface dialog)
      	        	{
      	        		newLevel();
      	        	}
      	        })
       	        .create();
       	dlg.show();
       	
       }
   });
	}
	
  public void save()
  {
  	ZActivity.instance.mRenderer.suspendRendering(true);
  	
  	// A level without a file name gets a new one before writing.
  	if ((mFilename == null) || (mFilename.equals("")))
  		generateFilename();

  	generateAutoSaveFilename();
  	File fLevel = new File(mFilename);
  	File fAutoSave = new File(mAutoSaveFilename);
  	
  	try 
  	{
 			// Both files are created first so the output streams open on existing files.
 			fLevel.createNewFile();
 			fAutoSave.createNewFile();
 			// The grid is shrunk to its used area for writing. The finally block restores the
 			// centred 32 by 32 working grid even if writing throws.
 			optimizeSize();
 			boolean saved = false;
 			try {
  			saved = save(new FileOutputStream(fLevel),new FileOutputStream(fAutoSave),mFilename,mModified);
 			} finally {
 				inflateSize();
 			}
 			// A false result from the writer follows the same path as an exception, so mModified
 			// is cleared only after a confirmed write.
 			if (!saved)
 				throw new IOException("the level file was not written");
 	  	mModified = false;
  	}
  	catch(Exception e)
  	{
  		// On any failure the name is dropped, so the next save generates a new one; mModified
  		// keeps its value.
  		mFilename = null;
  	}
  	
  	ZActivity.instance.mRenderer.suspendRendering(false);
  }
  
  /**
   * Sends the shrunk level through NetClient, then restores the working grid. Any exception clears
   * the file name, as in save().
   */
  public void upload()
  {
  	ZActivity.instance.mRenderer.suspendRendering(true);
  	
  	if ((mFilename == null) || (mFilename.equals("")))
  		generateFilename();

  	try 
  	{
 			optimizeSize();
 			NetClient.uploadLevel(this);
 			inflateSize();
 	  	mModified = false;
  	}
  	catch(Exception e)
  	{
  		mFilename = null;
  	}
  	
  	ZActivity.instance.mRenderer.suspendRendering(false);
  }
  
  /**
   * Any error is ignored. The file records the current file name and modified flag, which autoLoad
   * reads back through startElement.
   */
  public void autoSave()
  {
  	ZActivity.instance.mRenderer.suspendRendering(true);
  	
  	generateAutoSaveFilename();
  	
  	File fAutoSave = new File(mAutoSaveFilename);
  	
  	try 
  	{
 			fAutoSave.createNewFile();
 			optimizeSize();
 			try {
  			// A null level stream writes only the autosave file. The level file is not written,
  			// so the modified flag stays.
  			save(null,new FileOutputStream(fAutoSave),mFilename,mModified);
 			} finally {
 				inflateSize();
 			}
  	}
  	catch(Exception e)
  	{
  	}
  	
  	ZActivity.instance.mRenderer.suspendRendering(false);
  }
	
	public void doSaveDialog()
	{
    LayoutInflater factory = LayoutInflater.from(ZActivity.instance);
    final View textEntryView = factory.inflate(R.layout.dialog_level_save, null);
    EditText et_name = (EditText) textEntryView.findViewById(R.id.levelname_edit);
    final Editable text_name = et_name.getText();
    text_name.append(mName);
    EditText et_author = (EditText) textEntryView.findViewById(R.id.levelauthor_edit);
    final Editable text_author = et_author.getText();
    text_author.append(GameActivity.prefsPlayerName);
    final CheckBox cb_overwrite = (CheckBox) textEntryView.findViewById(R.id.leveloverwrite_cb);
    // Overwriting is offered only in the full version and only when the level already has a file;
    // otherwise the box is disabled.
    if (ReleaseSettings.instance.fullVersion)
    {
	    cb_overwrite.setChecked((mFilename != null) && (!mFilename.equals("")));
	    cb_overwrite.setEnabled((mFilename != null) && (!mFilename.equals("")));
    }
    else
    {
    	cb_overwrite.setEnabled(false);
    }
    
    Dialog dlg =new AlertDialog.Builder(ZActivity.instance)
    .setIcon(android.R.drawable.ic_menu_save)
    .setTitle(R.string.dlg_level_save_title)
    .setView(textEntryView)
    .setPositiveButton(R.string.dlg_level_save_save, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
        	String levelName =text_name.toString();
        	// An empty name field falls back to the default new-level name from resources.
        	if (levelName.equals(""))
        		levelName = ZActivity.instance.getResources().getString(R.string.new_level_name);
        	mName = levelName;
        	mAuthor = text_author.toString();
        	// Leaving overwrite unchecked clears the file name, so save() writes to a newly
        	// generated file.
        	if (!cb_overwrite.isChecked())
        	{
        		mFilename = null;
        	}

        	((LevelEditor) ((GameActivity) ZActivity.instance).mGame.mLevel).save();   
        }
    })
    .setNegativeButton(R.string.dlg_level_save_cancel, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
        }
    })
    .create();
  	dlg.show();
	}
	
	public void doUploadDialog()
	{
    LayoutInflater factory = LayoutInflater.from(ZActivity.instance);
    final View textEntryView = factory.inflate(R.layout.dialog_level_upload, null);
    EditText et_name = (EditText) textEntryView.findViewById(R.id.levelname_edit);
    final Editable text_name = et_name.getText();
    text_name.append(mName);
    EditText et_author = (EditText) textEntryView.findViewById(R.id.levelauthor_edit);
    final Editable text_author = et_author.getText();
    text_author.append(GameActivity.prefsPlayerName);
    
    Dialog dlg =new AlertDialog.Builder(ZActivity.instance)
    .setIcon(android.R.drawable.ic_menu_save)
    .setTitle(R.string.dlg_level_save_title)
    .setView(textEntryView)
    .setPositiveButton(R.string.dlg_level_upload_upload, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
        	// Same name handling as the save dialog, but it uploads and never touches the file
        	// name.
        	String levelName =text_name.toString();
        	if (levelName.equals(""))
        		levelName = ZActivity.instance.getResources().getString(R.string.new_level_name);
        	mName = levelName;
        	mAuthor = text_author.toString();
        	
        	((LevelEditor) ((GameActivity) ZActivity.instance).mGame.mLevel).upload();   
        }
    })
    .setNegativeButton(R.string.dlg_level_upload_cancel, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
        }
    })
    .create();
  	dlg.show();
	}
  
  private void generateFilename()
  {
  	// The full version uses the first local<N>.xml that does not exist yet, counting from 0; with
  	// local0 and local1 present it picks local2. Other versions always use local0.xml.
  	if (ReleaseSettings.instance.fullVersion)
  	{
      int localNumber = 0;
      File f;
      // first local file name that does not exist yet
      while (true)
      {
      	mFilename = String.format("%s/local%d.xml", ((GameActivity) ZActivity.instance).mGame.mLevelsPath,localNumber++);
        f = new File(mFilename);
        if (!f.exists())
        	return;
      }
  	}
    else
    	mFilename = String.format("%s/local0.xml",((GameActivity) ZActivity.instance).mGame.mLevelsPath);
  }
  
  private void generateAutoSaveFilename() 
  {
    // A single fixed autosave file in the levels directory, shared by every level.
    mAutoSaveFilename = String.format("%s/autosave.xml",((GameActivity) ZActivity.instance).mGame.mLevelsPath);
  }

	public boolean load(InputStream in)
	{
		// After a successful base load, the grid is inflated to the centred working size. The
		// camera is reset, and its largest distance is computed from the inflated grid size.
		boolean result = super.load(in);
		if (result)
		{
	  	mModified = false;
    	inflateSize();
    	mCameraPanZ = 0.0f;
    	mCameraPanX = 1.0f;
    	mCameraX  = mSizeX * 0.5f;
    	mCameraY  = mSizeY * 0.5f;
    	mCameraDistance = 16.0f;
    	mCameraDistanceMin   = 2.0f;
    	mCameraDistanceMax   = mSizeX+mSizeY;
		}
		
		return result;
	}
	
	/**
	 * Unlike load(), this keeps mModified as read from the autosave element, so unsaved edits stay
	 * marked. A missing or unreadable file returns false.
	 */
	public boolean autoLoad()
  {
  	boolean result =  false;
  	generateAutoSaveFilename();
  	File fAutoSave = new File(mAutoSaveFilename);
  	
  	try 
  	{
  		InputStream in = new FileInputStream(fAutoSave);
  		
  		try {
  			result = super.load(in);
  		} finally {
  			// The stream is closed even when parsing throws.
  			in.close();
  		}
  		if (result)
  		{
      	inflateSize();
      	mCameraPanZ = 0.0f;
      	mCameraPanX = 1.0f;
      	mCameraX  = mSizeX * 0.5f;
      	mCameraY  = mSizeY * 0.5f;
      	mCameraDistance = 16.0f;
      	mCameraDistanceMin   = 2.0f;
      	mCameraDistanceMax   = mSizeX+mSizeY;
  		}
  	}
  	catch(IOException e)
  	{
  	}
  	
  	return result;
  }
		
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		// This element sets the file name and modified flag. None of the names below match it, so
		// it still goes on to the base class's startElement.
		if (localName.equals("autosave"))
		{
			mFilename = atts.getValue("","filename");
			mModified = Boolean.parseBoolean(atts.getValue("","modified"));
		}
		
	  if (localName.equals("textlevel"))
	  {
	  	mName = atts.getValue("","name");
    	
    	// A text layout starts from an empty template list and a fresh 32 by 32 grid.
    	mCellTemplates.clear();
      initCells(32,32);
      mImportLineCount = 0;
	  }
	  else 
	  if (localName.equals("celltemplate"))
	  {
	  	CellTemplate ct = new CellTemplate();
	  	String s;
	  	s = atts.getValue("","index");
	  	if (s != null)
	  		ct.index = s.charAt(0);
	  	
	  	ct.type = atts.getValue("","type");
	  	
	  	// The attributes are copied because a SAX parser's Attributes object is only valid during
	  	// this call.
	  	ct.attributes = new AttributesImpl(atts);
	  	mCellTemplates.add(ct);
	  }
	  else 
	  if (localName.equals("textline"))
	  {
	    // Rows beyond 32 are ignored. The first row goes to y = 31 and each later row one lower,
	    // so the text reads top to bottom.
	    if (mImportLineCount < 32)
	    {
	      String value= atts.getValue("","value");
	      if (value != null)
	      {
	    	  for (int x=0 ; x<value.length() ; x++)
	    	  {
	    		  char c = value.charAt(x);
	    		  // Every template is checked, so when two share a character the later one's cell
	    		  // replaces the earlier. Characters without a template leave the slot empty until
	    		  // endElement fills it.
	    		  for (int i=0 ; i<mCellTemplates.size() ; i++)
	    		  {
	    			  CellTemplate ct = mCellTemplates.get(i);
	    			  if (ct.index == c)
	    				  setCell(x, 31-mImportLineCount, ct.type, ct.attributes);
	    		  }
	    	  }
	      }
  	  mImportLineCount++;
	    }
	  }
	  else
	  	super.startElement(namespaceURI, localName, qName, atts);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qName);
		// The text layout ends by filling gaps with editor empties and shrinking to the used area.
		if (localName.equals("textlevel"))
		{
			fillEmptyCells();
			optimizeSize();
		}
	}
	
	/**
	 * Crops the grid to the bounding box of cells that are not editor empties, rebuilds the 3D and
	 * centres the camera.
	 */
	public void optimizeSize()
	{
		int x,y;
		
		int newTop=-1;
		int newBottom=mSizeY;
		int newLeft=mSizeX;
		int newRight=-1;
		
		for (x=0 ; x<mSizeX ; x++)
			for (y=0 ; y<mSizeY ; y++)
        if (getCell(x, y).getClass() != EmptyCellEdit.class)
        {
        	if (x<newLeft) newLeft=x;
        	if (x>newRight) newRight=x;
        	if (y<newBottom) newBottom=y;
        	if (y>newTop) newTop=y;
        }
		
    int oldSizeX = mSizeX;
    Cell[] oldCells = mCells;
    
    // Id, key, name and file name are saved before destroy() and restored after it.
    String name = mName;
    String filename = mFilename;
    int id = mLevelId;
    int key = mLevelKey;

    destroy();

    mLevelId = id;
    mLevelKey = key;
    mName = name;
    mFilename = filename;
    
    // Each side is at least 2 cells. On an all-empty grid the bounds stay inverted, both sizes
    // become 2, and the window takes the top-right corner.
    int newSizeX = newRight-newLeft+1;
    if (newSizeX < 2)
    	newSizeX = 2;
    // Keeps a widened window inside the old grid. If only column 31 of 32 is used, the width 1
    // becomes 2 and left moves from 31 to 30.
    newLeft = Math.min(newLeft, oldSizeX-newSizeX);
    int newSizeY = newTop-newBottom+1;
    if (newSizeY < 2)
    	newSizeY = 2;
    // The old row count comes from the array length divided by the old width, matching the x +
    // y·width layout used by the copy loops.
    newBottom = Math.min(newBottom, oldCells.length/oldSizeX-newSizeY);
    
    initCells(newSizeX, newSizeY);
    
    for (x = 0; x < newSizeX; x++) {
      for (y = 0; y < newSizeY; y++) 
      {
        // The cell objects move unchanged to new coordinates shifted by the crop origin.
        Cell cell = oldCells[(x+newLeft) + (y+newBottom) * oldSizeX];
      	setCell(x, y, cell);
      }
    }
    
    fillEmptyCells();
    
    init3D();
    
    mCameraX  = mSizeX * 0.5f;
    mCameraY  = mSizeY * 0.5f;
  }
	
	
	/**
	 * True only with exactly one start and one goal cell, by exact class.
	 */
	public boolean checkLevelFormat()
	{
		int x,y;
		
		int nbStart=0;
		int nbGoal=0;
		
		for (x=0 ; x<mSizeX ; x++)
			for (y=0 ; y<mSizeY ; y++)
				{
     			if (getCell(x, y).getClass() ==StartCell.class)
     				nbStart++;
     			if (getCell(x, y).getClass() ==GoalCell.class)
     				nbGoal++;
				}
		
		return ((nbStart==1) && (nbGoal==1));
	}
	
	/**
	 * Re-centres the current grid inside a 32 by 32 grid, rebuilds the 3D and re-centres the
	 * camera.
	 */
	public void inflateSize()
	{
    int newSizeX = 32;
    int newSizeY = 32;
    // Offsets round down, so a 5 by 6 grid gets offsets 13 and 13 and lands in columns 13..17 and
    // rows 13..18.
    int xOffset  = (newSizeX-mSizeX)/2;
    int yOffset  = (newSizeY-mSizeY)/2;

    int oldSizeX = mSizeX;
    int oldSizeY = mSizeY;
    Cell[] oldCells = mCells;
    
    String name = mName;
    String filename = mFilename;
    int id = mLevelId;
    int key = mLevelKey;

    destroy();

    mLevelId = id;
    mLevelKey = key;
    mName = name;
    mFilename = filename;
    
    initCells(newSizeX, newSizeY);
    
    for (int x = 0; x < oldSizeX; x++) 
    {
      for (int y = 0; y < oldSizeY; y++) 
      {
        Cell cell = oldCells[x + y * oldSizeX];
				setCell(x+xOffset,y+yOffset, cell);
      }
    }
    
    // Slots outside the copied area become editor empties before the 3D rebuild.
    fillEmptyCells();
    
    init3D();
    
    mCameraX  = mSizeX * 0.5f;
    mCameraY  = mSizeY * 0.5f;
	}

	/**
	 * One template from a text layout: the character that marks it in a text line, the cell type,
	 * and a copy of the template's attributes, passed to setCell for each matching character.
	 */
	class CellTemplate
	{
		public char index;
		public String type;
		public Attributes attributes;
	}
}
