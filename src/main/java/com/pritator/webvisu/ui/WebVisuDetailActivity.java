package com.pritator.webvisu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.MicroBrowser;
import net.dravonia.app.Target;

/**
 * An activity representing a single WebVisuItem detail screen. This
 * activity is only used narrow width devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link WebVisuListActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link WebVisuDetailFragment}.
 */
public class WebVisuDetailActivity extends WebVisuBaseActivity {

    // Make intents available for fragments
    /**
     * Bundle and intent keys shared by the detail activity, the edit activity and both fragments.
     * The edit fragment stores current and original values in one Bundle, so every key here must
     * stay distinct.
     */
    public final static String HTML_INTENT_ID = "Html";
    public final static String ID_INTENT_ID = "Id";
    public final static String POS_INTENT_ID = "Pos";
    public static final String AUTO_INTENT_ID = "Auto";
    public static final String VIEW_INTENT_ID = "IsView";
    public static final String HTML_ORIG_INTENT_ID = "OrigHtml";
    public static final String ID_ORIG_INTENT_ID = "OrigId";
    public static final String AUTO_ORIG_INTENT_ID = "OrigAuto";


    private WebVisuDetailFragment fragment;

    /**
     * Position of the shown entry in WebVisuContent. It is cNewEntry when the starting intent carried
     * no position.
     */
    protected int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webvisu_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // cNewEntry is the "no position" marker. The edit fragment treats it as a new entry, and
        // onEditPressed ignores it. The intent keeps the position when the activity is recreated.
        mPosition = getIntent().getIntExtra(POS_INTENT_ID, WebVisuListActivity.cNewEntry);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putInt(POS_INTENT_ID,mPosition);
            fragment = new WebVisuDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.webvisu_detail_container, fragment)
                    .commit();
        } else {
            fragment = (WebVisuDetailFragment) getSupportFragmentManager().findFragmentById(R.id.webvisu_detail_container);
        }

        // Create the target with the webview to be displayed
        // and the name by which this target will be registered.
        target = new Target(this, getAppName());
        // Let the targets survive that have been closed recently.
        target.cleanupSince(MicroBrowser.close_time_s);

    }

    /**
     * Up returns to the list activity. Every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, new Intent(this, WebVisuListActivity.class));
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In two-pane mode no menu is built here, and returning false keeps the menu hidden.
        boolean bRet = false;
        if (!WebVisuListActivity.mTwoPane) {
            bRet = super.onCreateOptionsMenu(menu);
        }
        return bRet;
    }


    /**
     * Receives the edit activity's result. Only RESULT_OK updates the fragment, so a cancelled
     * edit leaves the shown data unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Was the child activity successfully finished?
        if (resultCode == Activity.RESULT_OK) {
            // Yes, get the data.
            Bundle bundle = data.getExtras();
            String lIdString = bundle.getString(ID_INTENT_ID);
            String lHtmlString = bundle.getString(HTML_INTENT_ID);
            boolean lAutoSwitch = bundle.getBoolean(AUTO_INTENT_ID);
            // getInt yields 0 if the key is absent. The edit activity always puts it.
            Integer lPosition = bundle.getInt(POS_INTENT_ID);
            // Set the implanted fragment data.
            fragment.setFields(lIdString, lHtmlString, lAutoSwitch, lPosition);
        }
    }


    public void onConnectPressed(View v) {
        startBrowser(mPosition);
    }

    public void onEditPressed(View v) {
        // Only existing entries can be edited. A negative position such as cNewEntry does nothing.
        if (mPosition >= 0) {
            Intent intent = new Intent(this, WebVisuDetailEditActivity.class);
            intent.putExtra(POS_INTENT_ID, mPosition);
            // The edited values come back through onActivityResult. The zero transition ids
            // suppress the switch animation, here and after finish().
            startActivityForResult(intent, 3855);
            overridePendingTransition(0, 0);
        }
    }


    /**
     * The entry is removed from memory before writeMap(), so the file no longer lists it. The
     * adapter is refreshed before finish() so the list is current when it shows again.
     */
    public void onDelete() {
        XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName, getApplicationContext());
        WebVisuContent.deleteItemViaPosition(mPosition);
        xmlWriter.writeMap();
        WebVisuListFragment.adapter.notifyDataSetChanged();
        finish();
        overridePendingTransition(0, 0);
    }

    // Ask the user to confirm the deletion.
    public void onDeletePressed(View v) {

        // Deletion runs only from the positive button. Cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DeleteItem);
        builder.setMessage(R.string.DeleteQuestion);
        builder.setIcon(R.mipmap.alert);

        // Set up the buttons
        builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDelete();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show(); // Create and show the dialog.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
