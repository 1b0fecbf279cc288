/*
 * Reads just a level's name and numeric ID from XML and remembers where the level came from, so
 * loadLevel can later reopen that same source and pass it to Level. initFromResource and
 * initFromFile record the source kind and then call init, which parses with this object as the SAX
 * handler so that startElement fills in the name and ID. A failed open or parse resets the type to
 * NONE.
 */
package com.velrovio.steamballengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LevelMetaData extends DefaultHandler {
	
	private String mName;

	private int mID;
	
	public enum Type {
		NONE, RESOURCE, FILE
	};
	
	private Type mType = Type.NONE;
	
	private int mResourceID;
	
	private String mFilename;
	
	public Type getType() {
		return mType;
	}

	public int getLevelID() {
		return mID;
	}
	
	public LevelMetaData() {
	}
	
	public LevelMetaData(int resourceID) {
		initFromResource(resourceID);
	}
	
	public LevelMetaData(String filename) {
		initFromFile(filename);
	}

	public final String getName() {
		return mName;
	}
	
	public boolean initFromResource(int resourceID) {
		mType = Type.RESOURCE;
		mResourceID = resourceID;
		// Opens the raw resource through the shared GameActivity instance and returns whether
		// parsing succeeded.
		return init(GameActivity.instance.getResources().openRawResource(mResourceID));
	}
	
	public boolean initFromFile(String filename) {
		mType = Type.FILE;
		mFilename = filename;
		File f = new File(mFilename);
		FileInputStream stream;
		try {
			stream = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			mType = Type.NONE;
			return false;
		}					
		
		return init(stream);
	}
	
	// //////////////////////////////////////////////////
	// / PRIVATE
	// //////////////////////////////////////////////////
	private boolean init(InputStream stream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities; parsers that lack these features still parse normally
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
			}
			xr.setContentHandler(this);
			xr.parse(new InputSource(stream));
		} catch (Exception e) {
			// Closes the stream on failure too; if the close itself fails, that error is ignored.
			try {
				stream.close();
			} catch (IOException e1) {
			}
			mType = Type.NONE;
			return false;
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
		return true;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);			
		// localName is filled only because namespace awareness was switched on before the parse.
		if( "level".equals(localName))
		{			
			mName = attributes.getValue("name");
			// Integer.decode accepts "0x1F" (31) and "010" (octal, 8). A malformed id throws, and
			// init catches that as a failure. A missing id leaves mID unchanged.
			String strID = attributes.getValue("id");
			if( strID != null)
				mID = Integer.decode(strID);
		}		
		if( "textlevel".equals(localName))
		{			
			mName = "(TEXT) " + attributes.getValue("name");			
		}
	}

	public boolean loadLevel(Level level)
	{				
		// The old level is destroyed and this metadata attached before the type is checked, so a
		// NONE source still returns true with an emptied level.
		level.destroy();
		level.mMetaData = this;
		
		switch(mType)
		{
		case NONE:
			break;
		case RESOURCE:
		{
			level.load(GameActivity.instance.getResources().openRawResource(mResourceID));
		}
			break;
		case FILE:
		{
			File f = new File(mFilename);
			FileInputStream stream;
			try {
				stream = new FileInputStream(f);
			} catch (FileNotFoundException e) {				
				// By now the level is already destroyed, so false means it was left empty.
				return false;
			}					
			level.mFilename = mFilename;
			level.load(stream);			
		}				
		}
		
		return true;
	}
	
}
