/*
 * Loads the stored station list from an app-private file into WebVisuContent. It tries three
 * layouts in turn and uses the first one present: "station" elements with child tags, then "url"
 * elements, then "webvisu" elements with attributes. Data read from either older layout is saved
 * again through XmlWebVisuWriter. The "agreement" value of the first "stations" element sets the
 * splash-screen flag, and any exception makes readXml return false.
 */
package com.pritator.webvisu.ui;

import android.content.Context;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.AppInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlWebVisuReader {

    private String mFileName = "";
    private Context mContext;

    public XmlWebVisuReader(String fileName, Context context)
    {
        mFileName = fileName;
        mContext = context;

    }

    /**
     * Searches descendants at any depth and returns the text of the first match only.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            // Avoid NPE if that entry isn't here
            return "";
        }
        // The whole text, "" for an empty element.
        return nodes.item(0).getTextContent();
    }

    // Reads the station list; older "url" and "webvisu" formats are converted
    // and written back in the current format.
    public boolean readXml() {
        boolean lResult = true;

        InputStream lInstream = null;

        try {
            lInstream = mContext.openFileInput(mFileName);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Makes the parser reject documents that contain a DOCTYPE declaration. A parser
                // that does not support the feature goes on without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(lInstream);
            // Merges adjacent text nodes, so getTextContent returns one run of text per element.
            doc.getDocumentElement().normalize();

            NodeList nodeLst = doc.getElementsByTagName("stations");

            // Only the first "stations" element is read; with none, the splash flag keeps its
            // earlier value.
            if (nodeLst != null && nodeLst.getLength() > 0) {
                Node fstNode = nodeLst.item(0);

                Element fstElmnt = (Element) fstNode;
                // The splash screen is shown unless the value is exactly the agreement number. A
                // missing tag gives "", so the splash is shown.
                WebVisuContent.mShowSplashScreen = !getValue("agreement", fstElmnt).equals(AppInfo.mAgreementNumber);
            }
            //Current format: station elements
            nodeLst = doc.getElementsByTagName("station");

            // When at least one station element exists, the older layouts are not checked at all.
            if (nodeLst != null && nodeLst.getLength() > 0) {

                for (int i = 0; i < nodeLst.getLength(); i++) {

                    Node fstNode = nodeLst.item(i);

                    Element fstElmnt = (Element) fstNode;
                    boolean lAutoStart;

                    // Auto-start counts only on the first station and only for the exact text "1".
                    if (i == 0 && getValue("autostart", fstElmnt).equals("1"))
                        lAutoStart = true;
                    else
                        lAutoStart = false;

                    String lName = getValue("name", fstElmnt);
                    String lUrl = getValue("href", fstElmnt);
                    // A missing tag gives an empty date; no new date is generated for this layout.
                    String lDate = getValue("modified_time", fstElmnt);
                    // The document order becomes the item position, 0, 1, 2 and so on.
                    WebVisuContent.WVItem lItem = new WebVisuContent.WVItem(lName, lUrl, lAutoStart, i, lDate);
                    WebVisuContent.addItem(lItem);
                }
                lInstream.close();
                // Focuses the first item so the list starts with it highlighted.
                WebVisuContent.setFocusViaPosition(0);
            } else {
                //Fallback: older url format
                nodeLst = doc.getElementsByTagName("url");
                if (nodeLst != null && nodeLst.getLength() > 0) {

                    for (int i = 0; i < nodeLst.getLength(); i++) {
                        Node fstNode = nodeLst.item(i);

                        Element fstElmnt = (Element) fstNode;
                        String lName = getValue("name", fstElmnt);
                        String lUrl = getValue("href", fstElmnt);
                        // This layout has no auto-start or date, so each item gets auto-start off
                        // and a date made now.
                        WebVisuContent.WVItem lItem = new WebVisuContent.WVItem(lName, lUrl, false, i, WebVisuContent.generateDateString());
                        WebVisuContent.addItem(lItem);
                    }
                    lInstream.close();

                    XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName, mContext);
                    xmlWriter.writeMap();
                    WebVisuContent.setFocusViaPosition(0);
                } else {
                    //Fallback: older webvisu attribute format
                    nodeLst = doc.getElementsByTagName("webvisu");
                    if (nodeLst != null && nodeLst.getLength() > 0) {

                        for (int i = 0; i < nodeLst.getLength(); i++) {
                            NamedNodeMap  namedNodeMap = nodeLst.item(i).getAttributes();
                            // A missing name or url attribute makes getNamedItem return null, so
                            // the call throws and readXml returns false; items added before that
                            // stay in WebVisuContent.
                            String lName = namedNodeMap.getNamedItem("name").getNodeValue();
                            String lUrl = namedNodeMap.getNamedItem("url").getNodeValue();
                            Node autoStartNode = namedNodeMap.getNamedItem("auto_start");
                            boolean lActive = false;
                            // Auto-start counts only on the first element and only for the exact
                            // value "true".
                            if (autoStartNode != null && i == 0 && autoStartNode.getNodeValue().equals("true"))
                                lActive = true;
                            WebVisuContent.WVItem lItem = new WebVisuContent.WVItem(lName, lUrl, lActive, i, WebVisuContent.generateDateString());
                            WebVisuContent.addItem(lItem);
                        }

                        lInstream.close();

                        XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName, mContext);
                        xmlWriter.writeMap();
                        WebVisuContent.setFocusViaPosition(0);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // This includes a missing file, which openFileInput reports by throwing.
            lResult = false;
        }
        finally {
            // closed also when reading fails or no format matches
            if (lInstream != null)
                try { lInstream.close(); } catch (IOException e) { }
        }

        // True also when none of the three layouts matched, in which case nothing was added and no
        // focus was set.
        return lResult;
    }
}
