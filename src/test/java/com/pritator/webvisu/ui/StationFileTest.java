/*
 * Checks that station files are read back by WebVisuContent.loadData with the same names, URLs,
 * autostart flags and modified dates that XmlWebVisuWriter wrote. Two older layouts are still read
 * and then appear in the saved file in the station layout: url elements with name and href, and
 * webvisu elements with attributes. Names and URLs with markup characters, and an empty name, must
 * survive the round trip. Each test sets content up through the base class helpers, writes it,
 * then parses the saved file again with reload.
 */
package com.pritator.webvisu.ui;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the station file, its old formats, and names and URLs that need escaping. */
public class StationFileTest extends AppTestBase {

    /**
     * Parses the saved station file back into the static WebVisuContent list, as a restart would.
     */
    private void reload() {
        WebVisuContent.loadData(app);
    }

    /**
     * Both stations are written with autostart, yet after the round trip only position 0 has it,
     * so at most the first station keeps autostart. The splash flag must be off after reloading a
     * written file.
     */
    @Test
    public void writtenStationsAreReadBackWithAutostartOnTheFirstOnly() throws Exception {
        stations(file(station("Boiler", "http://127.0.0.1:8080/", true) + station("Pump", "http://127.0.0.1:8081/", true)));
        assertTrue(new XmlWebVisuWriter(WebVisuContent.xmlFileName, app).writeMap());
        reload();
        assertFalse(WebVisuContent.mShowSplashScreen);
        assertEquals(2, WebVisuContent.size());
        assertTrue(WebVisuContent.getItemViaPosition(0).mAuto);
        assertFalse(WebVisuContent.getItemViaPosition(1).mAuto);
        assertEquals("http://127.0.0.1:8081/", WebVisuContent.getItemViaPosition(1).mContent);
        // The modified date comes back as the exact text that was written.
        assertEquals("2026-01-01 10:00:00 +0000", WebVisuContent.getItemViaPosition(1).mModifiedDate);
    }

    /**
     * An old url entry is readable at once, and the saved file already uses <station> with no
     * <url> left. A further reload of that file still yields the same URL.
     */
    @Test
    public void oldUrlFormatIsReadAndWrittenBackInTheCurrentOne() throws Exception {
        stations("<stations><agreement>3</agreement><url><name>Old</name><href>http://127.0.0.1:8080/</href></url></stations>");
        assertEquals("Old", WebVisuContent.getItemViaPosition(0).mId);
        assertTrue(savedFile().contains("<station>"));
        assertFalse(savedFile().contains("<url>"));
        reload();
        assertEquals("http://127.0.0.1:8080/", WebVisuContent.getItemViaPosition(0).mContent);
    }

    /**
     * Both old entries ask for auto_start, but only the first keeps it, the same rule as in the
     * current layout. The second name is still B after the rewritten file is reloaded.
     */
    @Test
    public void oldWebvisuAttributeFormatIsReadAndWrittenBackInTheCurrentOne() throws Exception {
        stations("<stations><webvisu name=\"A\" url=\"http://127.0.0.1:8080/\" auto_start=\"true\"/>"
                + "<webvisu name=\"B\" url=\"http://127.0.0.1:8081/\" auto_start=\"true\"/></stations>");
        assertEquals(2, WebVisuContent.size());
        assertTrue(WebVisuContent.getItemViaPosition(0).mAuto);
        assertFalse(WebVisuContent.getItemViaPosition(1).mAuto);
        assertTrue(savedFile().contains("<station>"));
        reload();
        assertEquals("B", WebVisuContent.getItemViaPosition(1).mId);
    }

    /**
     * The name holds <, > and &, and the URL has a query joined by &. Both must be escaped on
     * write and restored on read, and exactly one entry must come back.
     */
    @Test
    public void aUrlWithAQueryAndANameWithMarkupSurviveARestart() throws Exception {
        WebVisuContent.addItem(new WebVisuContent.WVItem("Tank <1> & 2", "http://127.0.0.1:8080/plc/webvisu.htm?a=1&b=2",
                false, 0, WebVisuContent.generateDateString()));
        new XmlWebVisuWriter(WebVisuContent.xmlFileName, app).writeMap();
        reload();
        assertEquals(1, WebVisuContent.size());
        assertEquals("Tank <1> & 2", WebVisuContent.getItemViaPosition(0).mId);
        assertEquals("http://127.0.0.1:8080/plc/webvisu.htm?a=1&b=2", WebVisuContent.getItemViaPosition(0).mContent);
    }

    /**
     * An empty name stays the empty string, and the station after it is still read.
     */
    @Test
    public void aStationWithAnEmptyNameKeepsItAndTheOnesAfterIt() throws Exception {
        stations(file(station("", "http://127.0.0.1:8080/", false) + station("Pump", "http://127.0.0.1:8081/", false)));
        assertEquals(2, WebVisuContent.size());
        assertEquals("", WebVisuContent.getItemViaPosition(0).mId);
        assertEquals("Pump", WebVisuContent.getItemViaPosition(1).mId);
    }
}
