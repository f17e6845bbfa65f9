package com.pritator.webvisu.ui.VisualData;

import android.content.Context;

import com.pritator.webvisu.ui.XmlWebVisuReader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Class to handle the (XML) station data
 *
 */
public class WebVisuContent
{
	// static variables
	// Constant list of station attributes
	public final static String DEF_STATION_URL = "http://192.168.1.1/plc/webvisu.htm";
	public final static String DEF_STATION_NAME = "WebVisu";
	public final static String xmlFileName = "MB_STATION.xml";
	/**
	 * kk gives hours 1 to 24, so midnight is written as 24; ZZZ gives a numeric offset such as
	 * +0100. Parsing in WVItem uses the same pattern.
	 */
	private static final String mDateTimeFormat = "yyyy-MM-dd kk:mm:ss ZZZ";
	/**
	 * Static station store shared by the whole process: ITEMS holds keys in display order,
	 * ITEM_MAP holds the items by key, and both must change together.
	 */
	// holds 1 entry for every existing station
	// for the purpose of keeping an index of all station id's from 1...n -> no good idea...
	public static List<Integer> ITEMS = new ArrayList<Integer>();
	// Map with all known stations, key: internal item key, data: WVItem (the according station data)
	public static Map<Integer, WVItem> ITEM_MAP = new HashMap<Integer, WVItem>();
	// flag to keep track of showing/hiding of the WebVisu's splash screen, true (default) => show splash screen at startup
	public static boolean mShowSplashScreen = true;
	/**
	 * Set by loadData and never cleared, not even by init.
	 */
	private static boolean IsInitialised = false;
	
	/**
	 * Returns a formatted string containing the current date & time
	 * @return Formatted string containing the current date & time
	 */
	public static String generateDateString()
	{
		Calendar cal = Calendar.getInstance();
		// Uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat( mDateTimeFormat);
		String strDate = sdf.format( cal.getTime());
		return strDate;
	}
	
	/**
	 * Re-Initialize the complete map including all stations (deletes everything that is inside the maps)
	 */
	public static void init()
	{
			// Clears both stores but leaves the WVItem key counter running, so keys keep rising
			// across reloads.
			ITEM_MAP.clear();
			ITEMS.clear();
	}

	public static boolean isInitialised() {
		return IsInitialised;
	}

	public static void loadData( Context context) {
		// The reader refills the cleared stores; with no file present the list stays empty but
		// still counts as initialised.
		init();
		File result = context.getFileStreamPath(xmlFileName);
		if( result.exists()) {
			// generate reader to get all stored (known) stations from XML file
			XmlWebVisuReader xmlReader = new XmlWebVisuReader( xmlFileName, context);
			// read out XML file
			xmlReader.readXml();
		}
		IsInitialised = true;
	}

	/**
	 * 
	 * @return The amount of entries in the map
	 */
	public static int size()
	{
		// Counts ITEMS, not ITEM_MAP; map entries without a listed key are not counted.
		return( ITEMS.size());
	}
	
	/**
	 *  Add a new station to the station list (adds at the end)_
	 * @param aItem The new station item that is going to be added to the station list
	 */
	public static void addItem(WVItem aItem)
	{
		// Remove the focus from all other station items
		removeFocus();
		// The item must be in ITEM_MAP before setFocusViaKey, which dereferences the looked-up
		// item.
		ITEMS.add( aItem.getKey());
		ITEM_MAP.put( aItem.getKey(), aItem);
		// Set focus for new item
		setFocusViaKey( aItem.getKey());
		adjustPositionInfo();
	}
	
	/**
	 * Retrieve the Map internal key from a specific item (source list)
	 * @param aIndex The list index of the item (source)
	 * @return The Maps internal key, corresponds to the item stated as an index 
	 */
	public static int getItemKey( int aIndex)
	{
		// Throws IndexOutOfBoundsException for an index outside 0..size()-1.
		return( ITEMS.get( aIndex).intValue());
	}
	
	/**
	 * Retrieves a specific item (source) via the Map internal key
	 * @param aKey The Map internal key of the item (source)
	 * @return The item that corresponds to the given key
	 */
	public static WebVisuContent.WVItem getItemViaKey(int aKey)
	{
		return( ITEM_MAP.get( aKey));
	}
	
	
	/**
	 *  Retrieves a specific item (source) via its position (in MapList)
	 * @param aPosition The position (index) of the item (source)
	 * @return The item (source) stored at the given position
	 */
	public static WebVisuContent.WVItem getItemViaPosition( int aPosition)
	{
		WebVisuContent.WVItem lItem = null;
		// Empty list gives null; a non-empty list with a bad position throws instead.
		if( !ITEMS.isEmpty())
			lItem = getItemViaKey( ITEMS.get( aPosition).intValue());
		return( lItem);
	}
	
	
	/**
	 * Replaces an existing item (source) on the given position with a new one
	 * @param aItem The new item (source) that is going to replace one on the given position
	 * @param aPosition The position (index) of the item that is to be replaced
	 */
	public static void replaceItemViaPosition(WVItem aItem, int aPosition)
	{
		// The slot now holds the new item's key, which may differ from the key it replaces; the
		// replaced item leaves the map.
		ITEM_MAP.remove( ITEMS.set( aPosition, aItem.getKey()));
		ITEM_MAP.put( aItem.getKey(), aItem);
		// !replaced item is NOT set to focus!
		// Adjust internal position indices
		adjustPositionInfo();
	}
	
	/**
	 * Replaces an existing item (source) on the position that is defined by its current Map internal key
	 * @param aItem The new item that is going to replace one on the given position
	 * @param aKey The Map internal key of the item that is to be replaced 
	 */
	public static void replaceItemViaKey(WVItem aItem, int aKey)
	{
		// The slot of aKey now holds the new item's key, and the replaced item leaves the map.
		ITEMS.set( ITEMS.indexOf( aKey), aItem.getKey());
		ITEM_MAP.remove( aKey);
		ITEM_MAP.put( aItem.getKey(), aItem);
		// !replaced item is NOT set to focus!
		// Adjust internal position indices
		adjustPositionInfo();
	}
	

	
	/**
	 * Renumbers mPosition to each key's index in ITEMS and returns the count. Every key in ITEMS
	 * must exist in ITEM_MAP, or this throws NullPointerException.
	 */
	public static int adjustPositionInfo()
	{
		int lCounter;
		// Parse list of visible soruce entries
		for( lCounter = 0; lCounter < ITEMS.size(); lCounter++)
		{
			int lKey = ITEMS.get( lCounter).intValue();
			// Get WebVisu list item via current position
			WebVisuContent.WVItem lItem = WebVisuContent.getItemViaKey( lKey);
			lItem.mPosition = lCounter;
		}
		return( lCounter);
	}
	
	/**
	 * Alter a source in the list to get it to another position (in ENTRY_LIST)
	 * @param aFrom Old position
	 * @param aTo New position
	 */
	public static void move(int aFrom, int aTo)
	{
		// Memorize the key of the moved entry
		Integer lMovedKey = ITEMS.get( aFrom);
		// Keys are unique, so indexOf finds aFrom. After the removal aTo indexes the shorter list,
		// so the entry ends up at aTo: [A,B,C,D] with move(0,2) gives [B,C,A,D]. aFrom == aTo
		// changes nothing.
		if( aFrom < aTo)
		{
			ITEMS.remove( ITEMS.indexOf( lMovedKey));
			ITEMS.add( aTo, lMovedKey);
		}
		else if( aTo < aFrom)
		{
			ITEMS.remove( ITEMS.indexOf( lMovedKey));
			ITEMS.add( aTo, lMovedKey);
		}
		adjustPositionInfo();
	}

	public static void deleteItemViaPosition( int aPosition)
	{
		Integer lKey = ITEMS.get( aPosition);
		ITEMS.remove( ITEMS.indexOf( lKey)); 										// remove backlink
		// Focus is not moved to another item after a delete.
		ITEM_MAP.remove( lKey);															// delete ITEM from MAP_LIST
		adjustPositionInfo();
	}

	public static void removeFocus()
	{
		for( Map.Entry<Integer, WebVisuContent.WVItem> entry : ITEM_MAP.entrySet())
		{
			entry.getValue().mHasFocus = false;
		}
	}
	/**
	 * Removes the focus from all items in MAP_LIST and set's it to the given item
	 * @param aKey The internal key of the source item that is going to be focused
	 */
	public static void setFocusViaKey( int aKey)
	{
		// Remove the focus from all other source items
		removeFocus();
		WebVisuContent.WVItem lItem = getItemViaKey( aKey);
		lItem.mHasFocus = true;
	}

	/**
	 * Removes the focus from all items in MAP_LIST and set's it to the given item
	 * @param aPosition The position (in MAP_LIST) of the item that is going to get focused
	 */
	public static void setFocusViaPosition(int aPosition)
	{
		WebVisuContent.WVItem lItem = getItemViaPosition( aPosition);
		// Null only when the list is empty; the current focus then stays unchanged.
		if( lItem != null)		// In case our internal ITEM_LIST has no focused ENTRY
		{
			// Remove focus from ALL items in ITEM_MAP
			removeFocus();
			// Set focus for 'new (focused)' item
			lItem.mHasFocus = true;
		}
	}

	//		CLASSES

	/**
	 * @class WVItem A station item as shown in the WebVisu list
	 * @param mId Station (name)
	 * @param mContent Station URL
	 * @mAuto Boolean value to indicate wether the station (URL) is going to be connected to automatically at startup (true) or not (false)
	 * @param mPosition Position inside the list (on the GUI)
	 * @param mModiefiedDate Modification date
	 */
	public static class WVItem
	{
		public String mId;							// Station name
		public String mContent;						// Station Url (http...)
		public boolean mAuto;						// Autostart flag (AutoStart = true / NoAutostart = false)
		public int mPosition;						// Position of station inside the list (of stations)
		public Date mModDate;	
		public String mModifiedDate;				// Modification date (format: yyyy-MM-dd kk:mm:ss ZZZ)
		public Boolean mHasFocus = false;			// Selection flag for ListView
		private int mKey;							// key for internal mapping list

		private static int mKeyCounter = 0;			// key generator

		public WVItem(String aId, String aContent, boolean aAuto, int aPosition, String aDate)
		{
			super();
			this.mId = aId;
			this.mContent = aContent;
			this.mAuto = aAuto;
			this.mPosition = aPosition;
			this.mModifiedDate = aDate;
			// Parsed once here; setModifiedDate does not refresh mModDate.
			this.mModDate = doModDate();
			this.mKey = mKeyCounter++;
		}

		@Override
		public String toString()
		{
			return mContent;
		}
		public Integer getKey() {return(  mKey);}
		
		// Parses the modification date string (format: yyyy-MM-dd kk:mm:ss ZZZ), null if it can't be parsed
		protected Date doModDate( ) {
			Date lDate = null;
			// Prepare date parser object with the station date format
			SimpleDateFormat lDf = new SimpleDateFormat( WebVisuContent.mDateTimeFormat);

			try
			{
				lDate = lDf.parse(mModifiedDate);
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
			// Null when mModifiedDate does not match the format.
			return lDate;
		}
		public void setModifiedDate(String aDate) {
			this.mModifiedDate = aDate;
		}
	}

}
