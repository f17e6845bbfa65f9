/*
 * Exercises the station screens under Robolectric: the splash and licence agreement, and the list
 * with its row colours. It also covers the detail and edit activities used to add, edit and
 * delete, delete mode, dragging rows to reorder or remove them, and the two-pane layout at
 * sw600dp. Stations live in the static WebVisuContent list and flags are static on
 * WebVisuListActivity, so tests check both the in-memory list and the saved file after each
 * change. An edit screen's result is handed back with receiveResult before the detail activity
 * that asked for it is resumed.
 */
package com.pritator.webvisu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritator.webvisu.R;
import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 9: start and agreement, list, details, add, edit, delete, reorder, file, two panes. */
public class StationListTest extends AppTestBase {

    /**
     * Boiler at position 0 with autostart, Pump at position 1 without it; the colour, detail and
     * delete tests depend on this order.
     */
    private static final String TWO = file(station("Boiler", "http://127.0.0.1:8080/plc/webvisu.htm", true)
            + station("Pump", "http://127.0.0.1:8081/plc/webvisu.htm", false));

    /**
     * The static isNewStart is set false before every build, so each list starts from the same
     * flag value.
     */
    private WebVisuListActivity list() {
        WebVisuListActivity.isNewStart = false;
        return Robolectric.buildActivity(WebVisuListActivity.class).setup().get();
    }

    private static ListView listView(Activity a) {
        return (ListView) a.findViewById(R.id.webvisu_list);
    }

    /**
     * Reads the name from the shared content, not from the view, so it shows a change even before
     * the list redraws.
     */
    private static String name(int pos) {
        return WebVisuContent.getItemViaPosition(pos).mId;
    }

    /**
     * Presses one button of the most recent alert dialog, then drains the looper so that button's
     * handler has run.
     */
    private static void clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * With no saved file the splash stays open. Agree saves agreement 3, starts the list and
     * finishes. After loadData reads that file, a second splash finishes at once and goes straight
     * to the list.
     */
    @Test
    public void firstStartShowsAgreementAndAgreeOpensTheList() throws Exception {
        SplashDialog splash = Robolectric.buildActivity(SplashDialog.class).setup().get();
        assertFalse(splash.isFinishing());
        withText(splash.getWindow().getDecorView(), "Agree").performClick();
        assertTrue(savedFile().contains("<agreement>3</agreement>"));
        assertEquals(WebVisuListActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        WebVisuContent.loadData(app);
        SplashDialog later = Robolectric.buildActivity(SplashDialog.class).setup().get();
        assertTrue(later.isFinishing());
        assertEquals(WebVisuListActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An agreement other than 3 shows the dialog again. The licence link opens agreement_link, and
     * Not agree finishes the splash without starting anything.
     */
    @Test
    public void agreementOtherThan3ShowsAgainAndNotAgreeCloses() throws Exception {
        stations("<stations><agreement>2</agreement></stations>");
        SplashDialog splash = Robolectric.buildActivity(SplashDialog.class).setup().get();
        assertFalse(splash.isFinishing());
        withText(splash.getWindow().getDecorView(), "Licence agreement").performClick();
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.agreement_link), link.getDataString());
        withText(splash.getWindow().getDecorView(), "Not agree").performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Row 0, Boiler with autostart, uses the AutoStart colour and hides the start-of-line icon
     * outside delete mode. Tapping row 1 gives it focus and the Focus colour, turns row 0 to the
     * lighter autostart colour, and opens details with Pos 1.
     */
    @Test
    public void listShowsRowsColoursAndTapOpensDetails() throws Exception {
        stations(TWO);
        WebVisuListActivity a = list();
        ListView lv = listView(a);
        View row0 = lv.getAdapter().getView(0, null, lv);
        assertEquals("Boiler", ((TextView) row0.findViewById(R.id.WebVisuNameTextView)).getText().toString());
        assertEquals("http://127.0.0.1:8080/plc/webvisu.htm",
                ((TextView) row0.findViewById(R.id.WebVisuUrlTexView)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.AutoStart), background(row0));
        assertEquals(View.GONE, row0.findViewById(R.id.StartOfLineIcon).getVisibility());

        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertTrue(WebVisuContent.getItemViaPosition(1).mHasFocus);
        assertEquals(app.getResources().getColor(R.color.AutoStartLight), background(lv.getAdapter().getView(0, null, lv)));
        assertEquals(app.getResources().getColor(R.color.Focus), background(lv.getAdapter().getView(1, null, lv)));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(WebVisuDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("Pos", -1));
    }

    /**
     * Reads the plain colour set on a row's info table; the cast assumes the background is a
     * ColorDrawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.InfoTable).getBackground()).getColor();
    }

    /**
     * Starts details for one position through the Pos extra, the same extra the list sends.
     */
    private WebVisuDetailActivity details(int pos) {
        return Robolectric.buildActivity(WebVisuDetailActivity.class,
                new Intent(app, WebVisuDetailActivity.class).putExtra("Pos", pos)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Details show the name in two places, plus the URL and version. The web button opens
     * app_info_url. The autostart switch is visible for position 0 and gone for position 1,
     * matching which station has autostart.
     */
    @Test
    public void detailsShowTheStationAndTheUrlButtonOpensIt() throws Exception {
        stations(TWO);
        WebVisuDetailActivity d = details(0);
        assertEquals("Boiler", text(d, R.id.webvisu_IdDetailView));
        assertEquals("Boiler", text(d, R.id.TopTitleDetailView));
        assertEquals("http://127.0.0.1:8080/plc/webvisu.htm", text(d, R.id.webvisu_HtmlDetailView));
        assertEquals("Version: 3.0.146", text(d, R.id.WebVisuDetailVersion));
        assertEquals(View.VISIBLE, d.findViewById(R.id.WebVisuAutoStartSwitch).getVisibility());
        d.findViewById(R.id.WagoWebButtonDetailView).performClick();
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.app_info_url), view.getDataString());

        assertEquals(View.GONE, details(1).findViewById(R.id.WebVisuAutoStartSwitch).getVisibility());
    }

    /**
     * Returns the controller, not the activity, so tests can pause, resume and recreate the form.
     */
    private ActivityController<WebVisuDetailEditActivity> edit(Intent started) {
        return Robolectric.buildActivity(WebVisuDetailEditActivity.class, started).setup();
    }

    /**
     * Add passes Pos -999, and the form then shows the name WebVisu and DEF_STATION_URL. OK
     * appends the station at the end (position 2 of 3), writes it to the file, returns RESULT_OK
     * and finishes.
     */
    @Test
    public void addOpensTheFormWithDefaultsAndOkAddsAndSaves() throws Exception {
        stations(TWO);
        WebVisuListActivity a = list();
        a.findViewById(R.id.MainAddButton).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(-999, started.getIntExtra("Pos", 0));
        WebVisuDetailEditActivity e = edit(started).get();
        EditText nameField = e.findViewById(R.id.webvisu_IdDetailEditView);
        EditText urlField = e.findViewById(R.id.webvisu_HtmlDetailEditView);
        assertEquals("WebVisu", nameField.getText().toString());
        assertEquals(WebVisuContent.DEF_STATION_URL, urlField.getText().toString());
        nameField.setText("Mixer");
        urlField.setText("http://127.0.0.1:8082/plc/webvisu.htm");
        e.findViewById(R.id.OkButtonDetailEditView).performClick();
        assertEquals(3, WebVisuContent.size());
        assertEquals("Mixer", name(2));
        assertTrue(savedFile().contains("<name>Mixer</name>"));
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertTrue(e.isFinishing());
    }

    /**
     * An intent without Pos opens the same empty form. Cancel leaves both stations, returns
     * RESULT_CANCELED and finishes.
     */
    @Test
    public void cancelAddsNothing() throws Exception {
        stations(TWO);
        WebVisuDetailEditActivity e = edit(new Intent(app, WebVisuDetailEditActivity.class)).get();
        e.findViewById(R.id.CancelButtonDetailEditView).performClick();
        assertEquals(2, WebVisuContent.size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        assertTrue(e.isFinishing());
    }

    /**
     * The name field has focus first. IME Next moves focus to the URL field, IME Done drops it,
     * and back while a field is focused only clears focus and keeps the form open. The keyboard
     * button is pressed on the way and leaves these checks unchanged.
     */
    @Test
    public void formKeysMoveAndDropTheFocus() throws Exception {
        WebVisuDetailEditActivity e = edit(new Intent(app, WebVisuDetailEditActivity.class)).get();
        EditText nameField = e.findViewById(R.id.webvisu_IdDetailEditView);
        EditText urlField = e.findViewById(R.id.webvisu_HtmlDetailEditView);
        assertTrue(nameField.hasFocus());
        nameField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(urlField.hasFocus());
        e.findViewById(R.id.DetailEditKeyboardButton).performClick();
        urlField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(urlField.hasFocus());
        nameField.requestFocus();
        e.onBackPressed();
        assertFalse(nameField.hasFocus());
        assertFalse(e.isFinishing());
    }

    /**
     * Edit from details opens the form on the same station. OK replaces position 1 in place, keeps
     * two entries and saves. Passing the form's result back and then pausing and resuming details
     * makes it show the new name.
     */
    @Test
    public void editReplacesSavesAndDetailsShowTheNewValues() throws Exception {
        stations(TWO);
        list();
        ActivityController<WebVisuDetailActivity> dc = Robolectric.buildActivity(WebVisuDetailActivity.class,
                new Intent(app, WebVisuDetailActivity.class).putExtra("Pos", 1)).setup();
        WebVisuDetailActivity d = dc.get();
        d.onEditPressed(null);
        Intent started = shadowOf(d).getNextStartedActivity();
        WebVisuDetailEditActivity e = edit(started).get();
        EditText nameField = e.findViewById(R.id.webvisu_IdDetailEditView);
        assertEquals("Pump", nameField.getText().toString());
        nameField.setText("Pump 2");
        e.findViewById(R.id.OkButtonDetailEditView).performClick();
        assertEquals("Pump 2", name(1));
        assertEquals(2, WebVisuContent.size());
        assertTrue(savedFile().contains("<name>Pump 2</name>"));

        shadowOf(d).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        dc.pause().resume();
        assertEquals("Pump 2", text(d, R.id.webvisu_IdDetailView));

        // A station replaced through its key takes the old one's place.
        WebVisuContent.WVItem pump = WebVisuContent.getItemViaPosition(1);
        // The new item keeps Pump's URL, position 1 and modified date. Size staying 2 shows it
        // took the old item's place rather than being added.
        WebVisuContent.replaceItemViaKey(new WebVisuContent.WVItem("Pump 3", pump.mContent, false, 1, pump.mModifiedDate), pump.getKey());
        assertEquals("Pump 3", name(1));
        assertEquals(2, WebVisuContent.size());
    }

    /**
     * Details are recreated before editing and must still ask to edit Pos 1. Text typed in the
     * form survives both a pause/resume and a recreate, and OK stores it at position 1 while
     * Boiler stays at 0.
     */
    @Test
    public void editKeepsTheShownStationAndTheTypedTextAcrossPauseAndRotation() throws Exception {
        stations(TWO);
        list();
        ActivityController<WebVisuDetailActivity> dc = Robolectric.buildActivity(WebVisuDetailActivity.class,
                new Intent(app, WebVisuDetailActivity.class).putExtra("Pos", 1)).setup().recreate();
        WebVisuDetailActivity d = dc.get();
        d.onEditPressed(null);
        Intent started = shadowOf(d).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("Pos", -1));
        ActivityController<WebVisuDetailEditActivity> ec = edit(started);
        ((EditText) ec.get().findViewById(R.id.webvisu_IdDetailEditView)).setText("Pump 2");
        ec.pause().resume();
        assertEquals("Pump 2", text(ec.get(), R.id.webvisu_IdDetailEditView));
        WebVisuDetailEditActivity e = ec.recreate().get();
        assertEquals("Pump 2", text(e, R.id.webvisu_IdDetailEditView));
        e.findViewById(R.id.OkButtonDetailEditView).performClick();
        assertEquals("Boiler", name(0));
        assertEquals("Pump 2", name(1));

        shadowOf(d).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        dc.pause().resume();
        assertEquals("Pump 2", text(d, R.id.webvisu_IdDetailView));
    }

    /**
     * Delete asks first. The negative button keeps both stations; the positive one removes Boiler,
     * saves a file without it and finishes details, leaving Pump at position 0.
     */
    @Test
    public void deleteAsksThenRemovesAndSaves() throws Exception {
        stations(TWO);
        WebVisuDetailActivity d = details(0);
        d.onDeletePressed(null);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, WebVisuContent.size());
        d.onDeletePressed(null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, WebVisuContent.size());
        assertEquals("Pump", name(0));
        assertFalse(savedFile().contains("Boiler"));
        assertTrue(d.isFinishing());
    }

    /**
     * The delete button sets the static mIsDeleting, recolours its text and shows the
     * start-of-line icon on rows. In this mode a tap asks to delete instead of opening details.
     * Back only leaves delete mode and restores the text colour, keeping the activity open.
     */
    @Test
    public void deleteModeTogglesAndATapAsksAndDeletes() throws Exception {
        stations(TWO);
        WebVisuListActivity a = list();
        TextView del = a.findViewById(R.id.MainDelButton);
        del.performClick();
        assertTrue(WebVisuListActivity.mIsDeleting);
        assertEquals(app.getResources().getColor(R.color.WAGO_green), del.getCurrentTextColor());
        ListView lv = listView(a);
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.StartOfLineIcon).getVisibility());

        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertNull(shadowOf(a).getNextStartedActivity());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, WebVisuContent.size());
        assertFalse(savedFile().contains("Pump"));

        a.onBackPressed();
        assertFalse(WebVisuListActivity.mIsDeleting);
        assertFalse(a.isFinishing());
        assertEquals(app.getResources().getColor(R.color.WAGO_lightblue), del.getCurrentTextColor());
    }

    /**
     * Sends one gesture sharing down time t: down, a move to the midpoint after hold ms, a move to
     * the target 50 ms later, then up. The tests show a hold of 50 ms moves nothing while 600 ms
     * starts a drag.
     */
    private static void drag(ListView lv, long hold, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        long held = t + hold;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, held, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, held + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, held + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Vertical centre of the row at an adapter position; subtracting the first visible position
     * gives the child index, so with all three rows on screen pos 2 is child 2.
     */
    private static float rowY(ListView lv, int pos) {
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    /**
     * Mixer is added as a third row. Dragged from row 2 to row 0 after a 50 ms hold it stays
     * third. After a 600 ms hold it moves to position 0, pushes Boiler to 1, is written before
     * Boiler, and the next details intent carries Pos 0.
     */
    @Test
    public void aRowDraggedToAnotherPlaceMovesThereAndIsSaved() throws Exception {
        stations(TWO.replace("</stations>", station("Mixer", "http://127.0.0.1:8082/", false) + "</stations>"));
        WebVisuListActivity a = list();
        ListView lv = listView(a);
        assertEquals(3, lv.getChildCount());
        drag(lv, 50, 10, rowY(lv, 2), 10, rowY(lv, 0));
        assertEquals("Mixer", name(2));
        drag(lv, 600, 10, rowY(lv, 2), 10, rowY(lv, 0));
        assertEquals("Mixer", name(0));
        assertEquals("Boiler", name(1));
        assertTrue(savedFile().indexOf("Mixer") < savedFile().indexOf("Boiler"));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(0, details.getIntExtra("Pos", -1));
        // Autostart belongs to the first row only.
        assertFalse(savedFile().replaceAll("\\s", "").contains("<autostart>1</autostart><name>Mixer"));
    }

    /**
     * Dragging row 1 past the right edge shows no dialog outside delete mode. In delete mode the
     * same drag asks, and confirming removes Pump and leaves Boiler.
     */
    @Test
    public void aRowDraggedSidewaysIsRemovedOnlyInDeleteMode() throws Exception {
        stations(TWO);
        WebVisuListActivity a = list();
        ListView lv = listView(a);
        drag(lv, 600, 10, rowY(lv, 1), lv.getWidth() + 50, rowY(lv, 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.findViewById(R.id.MainDelButton).performClick();
        drag(lv, 600, 10, rowY(lv, 1), lv.getWidth() + 50, rowY(lv, 1));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, WebVisuContent.size());
        assertEquals("Boiler", name(0));
    }

    /**
     * At sw600dp the list sets mTwoPane and shows Boiler in the pane without a tap. Tapping row 1
     * switches the pane to Pump and starts no activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPanesEditAddDeleteAndBackInThePane() throws Exception {
        stations(TWO);
        ActivityController<WebVisuListActivity> lc = Robolectric.buildActivity(WebVisuListActivity.class).setup();
        WebVisuListActivity a = lc.get();
        assertTrue(WebVisuListActivity.mTwoPane);
        assertEquals("Boiler", text(a, R.id.webvisu_IdDetailView));
        ListView lv = listView(a);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Pump", text(a, R.id.webvisu_IdDetailView));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Edit opens the form inside the pane rather than as its own activity.
        a.onEditPressed(null);
        ShadowLooper.idleMainLooper();
        // A rotation reopens the form on the edited station, and Add leaves an open form alone.
        a = lc.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Pump", text(a, R.id.webvisu_IdDetailEditView));
        ((EditText) a.findViewById(R.id.webvisu_IdDetailEditView)).setText("Pump 2");
        a.findViewById(R.id.MainAddButton).performClick();
        ShadowLooper.idleMainLooper();
        // Add, pressed while the form was open, did not replace it, so OK saves Pump 2 at position
        // 1 and the pane returns to its details.
        a.findViewById(R.id.OkButtonDetailEditView).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Pump 2", name(1));
        assertEquals("Pump 2", text(a, R.id.webvisu_IdDetailView));
        assertTrue(savedFile().contains("Pump 2"));

        // A form opened by Add survives the first back; the second back returns the pane to
        // details without finishing the activity.
        a.findViewById(R.id.MainAddButton).performClick();
        ShadowLooper.idleMainLooper();
        a.onBackPressed();
        assertTrue(a.findViewById(R.id.webvisu_IdDetailEditView) != null);
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.findViewById(R.id.webvisu_IdDetailView));
        assertFalse(a.isFinishing());
        // A station added in the pane becomes the third entry and its details are shown right
        // away.
        a.findViewById(R.id.MainAddButton).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.webvisu_IdDetailEditView)).setText("Mixer");
        a.findViewById(R.id.OkButtonDetailEditView).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, WebVisuContent.size());
        assertEquals("Mixer", text(a, R.id.webvisu_IdDetailView));

        // Deleting Mixer from the pane leaves two stations and shows Boiler, at position 0, in the
        // pane.
        a.onDeletePressed(null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, WebVisuContent.size());
        assertEquals("Boiler", text(a, R.id.webvisu_IdDetailView));
    }
}
