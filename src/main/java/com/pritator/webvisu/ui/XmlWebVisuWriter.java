package com.pritator.webvisu.ui;

import android.content.Context;
import android.text.TextUtils;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.AppInfo;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the station list held in WebVisuContent to an app-private XML file, building each tag by
 * hand; names and URLs are escaped for XML.
 */
public class XmlWebVisuWriter
{
	// String descriptions to be inserted at the begin/end of the according WebVisu attribute inside XML file
	// reused immutable strings
	private final String mXmlHeaderStr 			= "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n";
	private final String mXmlStationListStartStr = "<stations>\n";
	private final String mXmlStationListEndStr	= "</stations>\n";
	private final String mXmlAgreementInfoStartStr = "\t<agreement>";
	private final String mXmlAgreementInfoEndStr = "</agreement>\n";
	private final String mXmlStationStartStr	 = "\t<station>\n";
	private final String mXmlStationEndStr		 = "\t</station>\n";
	private final String mXmlAutoStartStartStr	 = "\t\t<autostart>";
	private final String mXmlAutoStartEndStr		 = "</autostart>\n";
	private final String mXmlNameStartStr 		 = "\t\t<name>";
	private final String mXmlNameEndStr 			 = "</name>\n";
	private final String mXmlHrefStartStr 		 = "\t\t<href>";
	private final String mXmlHrefEndStr 			 = "</href>\n";
	private final String mXmlModTimeStartStr 	 = "\t\t<modified_time>";
	private final String mXmlModTimeEndStr 		 = "</modified_time>\n";
	// filename to write the XML map to
	private String mFileName			= "";
	
	private Context mContext = null;
	
	public XmlWebVisuWriter(String aFilename, Context aCtxt)
	{
		mFileName = aFilename;
		mContext = aCtxt;
	}
	
	/**
	 * Dumps the station list into a XML file
	 * @return false if there were (IO) errors
	 */
	public boolean writeMap()
	{
		// Set to true only inside the try block, so any IOException on the way leaves false as the
		// result.
		boolean lResult = false;
		FileOutputStream lXmlStream = null;

		try
		{
			lResult = true;
			// MODE_PRIVATE replaces any previous file of this name and keeps it readable only by
			// this app.
			lXmlStream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
			// write xml header
			lXmlStream.write( mXmlHeaderStr.getBytes());
			// write station list start tag
			lXmlStream.write( mXmlStationListStartStr.getBytes());
			lXmlStream.write( mXmlAgreementInfoStartStr.getBytes());
			lXmlStream.write( AppInfo.mAgreementNumber.getBytes());
			lXmlStream.write( mXmlAgreementInfoEndStr.getBytes());
			//	Parse the entry list
			for( int lCounter = 0; lCounter < WebVisuContent.size(); lCounter++)
			{
				// Get WebVisu list item via current position
				WebVisuContent.WVItem lItem = WebVisuContent.getItemViaPosition( lCounter);
				// getItemViaPosition returns null only for an empty list; a skipped entry writes
				// no station element at all.
				if( lItem != null)		// safety check
				{
					// write station start tag
					lXmlStream.write( mXmlStationStartStr.getBytes());
					// is this the first entry (additional autostart tag)?
					if( lCounter == 0)
					{
						// add tag for autostart
						lXmlStream.write( mXmlAutoStartStartStr.getBytes());	//include autostart start tag
						// The autostart tag is written for position 0 only, so only the first
						// station's mAuto is stored.
						if( lItem.mAuto)
							lXmlStream.write( "1".getBytes());
						else
							lXmlStream.write( "0".getBytes());
						lXmlStream.write( mXmlAutoStartEndStr.getBytes());	//include autostart end tag
					}
					// add tag for name
					lXmlStream.write( mXmlNameStartStr.getBytes());
					// mId, mContent and mModifiedDate must be non-null: getBytes on null throws
					// NullPointerException, which the IOException handler does not catch.
					lXmlStream.write( TextUtils.htmlEncode( lItem.mId).getBytes());
					lXmlStream.write( mXmlNameEndStr.getBytes());
					// add tag for href
					lXmlStream.write( mXmlHrefStartStr.getBytes());
					lXmlStream.write( TextUtils.htmlEncode( lItem.mContent).getBytes());
					lXmlStream.write( mXmlHrefEndStr.getBytes());
					// add tag for mod date
					lXmlStream.write( mXmlModTimeStartStr.getBytes());
					lXmlStream.write( lItem.mModifiedDate.getBytes());
					lXmlStream.write( mXmlModTimeEndStr.getBytes());
					// write station finish tag
					lXmlStream.write( mXmlStationEndStr.getBytes());
				}
			}
			// write station list finish tag
			lXmlStream.write( mXmlStationListEndStr.getBytes());
			lXmlStream.flush();
			lXmlStream.close();
		}
		catch (IOException e)
		{
			// Any write or open failure ends the dump early, leaving a partial file behind.
			e.printStackTrace();
			lResult = false;
		}
		finally
		{
			// closed also when a write fails
			if( lXmlStream != null)
				try { lXmlStream.close(); } catch (IOException e) { }
		}
		return( lResult);
	}	
}
