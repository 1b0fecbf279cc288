/*
 * Holds a level as a grid of cells and loads it by acting as its own SAX handler over level XML.
 * It also writes the level back as XML, either raw with an optional autosave copy or URL-encoded.
 * load runs the parse; startElement reads the level attributes to size the grid and builds a cell
 * for each typed cell element. fillEmptyCells then puts an EmptyCell in every remaining slot.
 * Cells whose isUpdatable is true are also kept in a list that updateCells steps with the elapsed
 * time.
 */
package com.velrovio.steamballengine;

import android.text.TextUtils;

import com.velrovio.Lib3D.ZInstance;
import com.velrovio.Lib3D.ZMesh;
import com.velrovio.Lib3D.ZVector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Level extends DefaultHandler
{
	public LevelMetaData mMetaData;
	public String mName;
	public String mAuthor;
	
	public String mFilename;
	
	
	/**
	 * Row-major: cell (x, y) is at x + mSizeX * y, so in a 3x2 level cell (2, 1) is at index 5.
	 */
	protected Cell [] mCells;
	protected int mSizeX = 0;
	protected int mSizeY = 0;
	
	public int mLevelId = 0;
	public int mLevelKey = 0;
	
	protected ZInstance mSkyInstance;
	
	public Level()
	{
		super();
	}

	protected List<Cell> mUpdatableCells = new ArrayList<Cell>(64);
	
	public void update(int elapsed, ZVector gravity)
	{
	}
	
	public void updateCells(int elapsed)
	{
		ListIterator<Cell> liter = mUpdatableCells.listIterator();
		while(liter.hasNext())
		{
			Cell c = liter.next();
			c.update(elapsed);
		}
	}
		
	public void destroy()
	{
		GameActivity.instance.mRenderer.suspendRendering(true);
		
		mName = "noname";
		mFilename = null;
			
		mUpdatableCells.clear();
		
		// Sizes are reset only after this loop, so the loop reaches every allocated slot; null
		// slots are skipped.
		for (int x = 0; x < mSizeX; ++ x)
		{
			for (int y = 0; y < mSizeY; ++ y)
			{
				Cell c = getCell(x, y);
				if (c != null)
					c.destroy();				
			}			
		}
		mCells = null;
		mSizeX = mSizeY = 0;
		
		GameActivity.instance.mScene.remove(mSkyInstance);
		mSkyInstance = null;
		
		GameActivity.instance.mRenderer.suspendRendering(false);
		
		mLevelId = 0;
		mLevelKey = 0;
		
	}
	
	public void getCamera(ZVector gravity, ZVector position, ZVector target, ZVector up)
	{
		// Should be overriden
	}
	
	protected void initCells(int sizeX, int sizeY)
	{
		// The long product catches cell counts that would overflow int, such as 70000 by 70000. On
		// every failure the size returns to 0x0 and the array to null, so later loops over the
		// grid do nothing.
		if (sizeX < 0 || sizeY < 0 || (long)sizeX * (long)sizeY > Integer.MAX_VALUE)
		{
			mSizeX = mSizeY = 0;
			mCells = null;
			throw new IllegalArgumentException("Invalid level size");
		}
		Cell [] cells;
		// A count that fits in an int can still be too large to allocate; that OutOfMemoryError
		// becomes the same IllegalArgumentException.
		try {
			cells = new Cell[sizeX * sizeY];
		} catch (OutOfMemoryError e) {
			mSizeX = mSizeY = 0;
			mCells = null;
			throw new IllegalArgumentException("Invalid level size");
		}
		mSizeX = sizeX;
		mSizeY = sizeY;
		mCells = cells;
	}
	
	public Cell getCell(int x, int y)
	{		
		if (x >= 0 && x < mSizeX && 
				y >= 0 && y < mSizeY)
			return mCells[x + mSizeX * y];
		else
			return null;
	}
	
	protected void setCell(int x, int y, Cell cell)
	{
		// Unlike getCell, this throws on bad coordinates. During load, the exception ends the
		// parse and load returns false.
		if (x < 0 || x >= mSizeX || y < 0 || y >= mSizeY || mCells == null)
			throw new IndexOutOfBoundsException("Cell out of level bounds");
		mCells[x + mSizeX * y] = cell;
		cell.setPosition(x, y);
		if (cell.isUpdatable())
		{
			mUpdatableCells.add(cell);
		}		
	}
	
	public boolean handleBackKey() {return false;}
	
	public void init3D()
	{
		// Should be overriden
	}
	
	protected void initSkySphere(String assetName)
	{
		ZMesh skyMesh;
		// sky sphere
		skyMesh = new ZMesh();
		skyMesh.setMaterial(assetName, GameActivity.instance);
		skyMesh.createSkySphere(10, 4);
		mSkyInstance = new ZInstance(skyMesh);
		GameActivity.instance.mScene.addSky(mSkyInstance);
	}
	
	public void pause(boolean pause)
	{
		
	}
	
	public void onTouchStart(float x, float y)
	{

	}
	
	public void onTouchMove(float startX, float startY, float endX, float endY)
	{
		
	}
	
	public void onTouchEnd(float startX, float startY, float endX, float endY)
	{

	}
		
	public void resetBallPosition()
	{
		// should be overridden in LevelPlay
	}
	
	public boolean load(InputStream inputStream)
	{
		// Rendering stays suspended for the whole parse and is resumed on both the success and the
		// failure path.
		GameActivity.instance.mRenderer.suspendRendering(true);
		
		SAXParserFactory spf;
		SAXParser sp;
		XMLReader xr;
		try {
			spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			xr.setContentHandler(this);
			// External entities are never loaded
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xr.parse(new InputSource(inputStream));
		} catch (Exception e) {
			try {
				inputStream.close();
			} catch (IOException e1) {}
			
			// To ensure the consistency
			fillEmptyCells();			
			
			GameActivity.instance.mRenderer.suspendRendering(false);
			return false;
		}
		
		try {
			inputStream.close();
		} catch (IOException e) {}
		
		// To ensure the consistency
		fillEmptyCells();			
		
		GameActivity.instance.mRenderer.suspendRendering(false);
		
		return true;
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	protected void fillEmptyCells()
	{
		// 6. Put empty cells everywhere it is necessary
		for (int x = 0; x < mSizeX; ++x)
		{
			for (int y = 0; y < mSizeY; ++y)
			{
				Cell cell = getCell(x, y);
				if (cell == null)
					setCell(x, y, new EmptyCell());
			}
		}
	}
	
	@Override
	public void endElement(String nsURI, String localName, String qName)
			throws SAXException {
	  super.endElement(nsURI, localName, qName);
	  // Closing the level element fills the gaps and places the ball. load fills again afterwards,
	  // which changes nothing once no slot is null.
	  if ("level".equals(localName))
	  {
		  // 6. Fill empty cells
		  fillEmptyCells();
		  // Reset ball position, anyway ;)
		  resetBallPosition();
	  }
  }
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * Coordinates of the previous cell element; a cell element without x or y reuses them.
	 */
	private int lastLoadX = 0;
	private int lastLoadY = 0;
	
	@Override
	public void startElement(String nsURI, String localName, String qName,
			Attributes atts) throws SAXException 
	{
		super.startElement(nsURI, localName, qName, atts);

		if ("level".equals(localName))
		{
			// 1. Level properties
			mName = atts.getValue("","name");
			mAuthor = atts.getValue("","author");
			mLevelKey = 0;
			mLevelId = 0;
			String keyString = atts.getValue("","id");
			if (keyString != null) {
				// Integer.decode also accepts hex such as 0x1F and octal with a leading 0.
				mLevelId = Integer.decode(keyString);
			}
			keyString = atts.getValue("","key");
			if (keyString != null) {
				mLevelKey = Integer.decode(keyString);
			}
			mSizeY = 0;
			mSizeX = 0;
			String s = atts.getValue("","sx");
			if (s != null) {
				mSizeX = Integer.decode(s);
			}
			s = atts.getValue("","sy");
			if (s != null) {
				mSizeY = Integer.decode(s);
			}
			// 2. Initialize cell array
			initCells(mSizeX, mSizeY);
		}
		if ("cell".equals(localName))
		{
			// 3. Get current cell coordinates			
			int x = lastLoadX;
			int y = lastLoadY;
			String s = atts.getValue("","x");
			if (s != null) {
				x = Integer.decode(s);
			}
			s = atts.getValue("","y");
			if (s != null) {
				y = Integer.decode(s);
			}
			lastLoadX = x;
			lastLoadY = y;
			String sType = atts.getValue("","type");
			if (sType != null)
			{
				// 4. Define cell from type and properties
				setCell(x, y, sType, atts);
			}					
		}
	}

	public void setCell(int x, int y, String sType, Attributes atts)
	{
		Cell cell = null;
		// An unknown type creates no cell; that slot is later filled with an EmptyCell.
		if (sType.equals("static"))
		{					
			cell = new StaticCell();
		} else 
		if (sType.equals("start"))
		{
			cell = new StartCell();
		} else
		if (sType.equals("goal"))
		{
			cell = new GoalCell();
		} else
		if (sType.equals("switch"))
		{
			cell = new SwitchCell();
		} else
		if (sType.equals("blocker"))
		{
			cell = new BlockerCell();
		} else
		if (sType.equals("elevator"))
		{
			cell = new ElevatorCell();
		} else
		if (sType.equals("bumper"))
		{
			cell = new BumperCell();
		} else
		if (sType.equals("accelerator"))
		{
			cell = new AcceleratorCell();
		}
		if (cell != null)
		{
			// 5. Load cell properties
			cell.load(atts);
			setCell(x, y, cell);
		}
	}


	public boolean save(OutputStream outputStream, OutputStream autosaveOutputStream, String autosaveFilename, boolean autosaveModified)
	{
		try {
			// Name and author are HTML-escaped; String.valueOf writes a null author as the text
			// "null".
			String s = String.format("<level name=\"%s\" author=\"%s\" id=\"%d\" key=\"%d\" sx=\"%d\" sy=\"%d\">\n",
					TextUtils.htmlEncode(mName), TextUtils.htmlEncode(String.valueOf(mAuthor)), mLevelId, mLevelKey, mSizeX, mSizeY);
			if (outputStream != null)
				outputStream.write(s.getBytes());
			if (autosaveOutputStream != null)
				autosaveOutputStream.write(s.getBytes());
			// Cells are written column by column, with x outer and y inner. Each cell writes its
			// own XML, and a null result writes nothing. This relies on every slot being filled,
			// as fillEmptyCells leaves it.
			for (int  x = 0; x < mSizeX; ++x)
			{
				for (int y = 0; y < mSizeY; ++y)
				{
					Cell cell = getCell(x, y);
					String cellXml = cell.getXml();
					if (cellXml != null) 
					{
						if (outputStream != null)
							outputStream.write(cellXml.getBytes());
						if (autosaveOutputStream != null)
							autosaveOutputStream.write(cellXml.getBytes());
					}
				}
			}
			// The main stream gets a bare closing tag. The autosave stream instead gets an
			// autosave element followed by its own closing tag.
			s = String.format("</level>");
			if (outputStream != null)
				outputStream.write(s.getBytes());
			// a level never saved has no file to name, but keeps its modified flag
			s = String.format("<autosave%s modified=\"%s\"/></level>", autosaveFilename != null ? " filename=\"" + autosaveFilename + "\"" : "", Boolean.toString(autosaveModified));
			if (autosaveOutputStream != null)
				autosaveOutputStream.write(s.getBytes());
				
			// Any exception, including a failed write, returns false; neither stream is closed
			// here.
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean saveURLEncoded(OutputStream outputStream)
	{
		try {
			String s = String.format("<level name=\"%s\" author=\"%s\" id=\"%d\" key=\"%d\" sx=\"%d\" sy=\"%d\">\n",
					TextUtils.htmlEncode(mName), TextUtils.htmlEncode(String.valueOf(mAuthor)), mLevelId, mLevelKey, mSizeX, mSizeY);
			
			// Each piece is URL-encoded on its own as UTF-8, which yields plain ASCII for
			// getBytes. This form writes no autosave element.
			s = URLEncoder.encode(s, "UTF-8");
			outputStream.write(s.getBytes());
			
			for (int  x = 0; x < mSizeX; ++x)
			{
				for (int y = 0; y < mSizeY; ++y)
				{
					Cell cell = getCell(x, y);
					String cellXml = cell.getXml();
					if (cellXml != null) 
					{
						cellXml = URLEncoder.encode(cellXml, "UTF-8");
						outputStream.write(cellXml.getBytes());
					}
				}
			}
			s = String.format("</level>");
			s = URLEncoder.encode(s, "UTF-8");
			outputStream.write(s.getBytes());
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

}
