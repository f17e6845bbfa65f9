package com.pritator.webvisu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

/**
 * An activity representing a single WebVisuItem detail screen. This
 * activity is only used narrow width devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link WebVisuListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link WebVisuDetailEditFragment}.
 */
public class WebVisuDetailEditActivity extends WebVisuBaseActivity 
                                        implements WebVisuDetailEditFragment.onFragmentReturnListener  {

    /**
     * Edit fragment created in onCreate. It reports Ok and Cancel back through onReturnWithIntent.
     */
    private WebVisuDetailEditFragment mFragment;
    // Caller position.
    int mPosition = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built only in single-pane mode. Returning false shows none.
        boolean bRet = false;
        if (!WebVisuListActivity.mTwoPane) {
            bRet = super.onCreateOptionsMenu(menu);
        }
        return bRet;
    }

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

    /**
     * Is called by our edit fragment in order to inform us about the
     * user's settings.
     */
    @Override
    public void onReturnWithIntent(String aId, String aHtml, boolean aAuto, int position, int aResult) {
        // A result intent is always built, including on cancel, so the caller can read every key
        // it expects.
        final Intent lResultData = new Intent();

        // Only in case of a successfull operation, we save the data!
        if (aResult == Activity.RESULT_OK) {
            // The writer is created on every OK, but the file is written only in single-pane mode
            // below.
            XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName, getApplicationContext());

            // In two pane mode, we just add or replace everything AFTER the
            // dialog's return. This will be done by the via the interface
            // to the main activity.
            if (!WebVisuListActivity.mTwoPane) {
                // A new item gets a fresh date string. Its position is the one the fragment
                // reported, which is cNewEntry for a new entry.
                WebVisuContent.WVItem lItem = new WebVisuContent.WVItem(aId, aHtml, aAuto, position, WebVisuContent.generateDateString());
                // Was this an existing element. Replace or add new one?
                if (position != WebVisuListActivity.cNewEntry) {
                    // cNewEntry is the marker set in onCreate when no position was passed. Any other
                    // value overwrites the entry at that position.
                    WebVisuContent.replaceItemViaPosition(lItem, position);

                } else {
                    WebVisuContent.addItem(lItem);
                }
                // Refresh the list.
                WebVisuListFragment.adapter.notifyDataSetChanged();
                // Finally, write the list into the file.
                xmlWriter.writeMap();
            }

            // These keys are exactly the ones WebVisuDetailActivity.onActivityResult reads back.
            lResultData.putExtra(WebVisuDetailActivity.ID_INTENT_ID, aId);
            lResultData.putExtra(WebVisuDetailActivity.HTML_INTENT_ID, aHtml);
            lResultData.putExtra(WebVisuDetailActivity.AUTO_INTENT_ID, aAuto);
            lResultData.putExtra(WebVisuDetailActivity.POS_INTENT_ID, position);

        } else {
            // This operation was aborted, do nothing but send the return value back to the caller!
            lResultData.putExtra(WebVisuDetailActivity.ID_INTENT_ID, "");
            // Id and html are blanked on cancel. The auto flag and position still pass through
            // unchanged.
            lResultData.putExtra(WebVisuDetailActivity.HTML_INTENT_ID, "");
            lResultData.putExtra(WebVisuDetailActivity.AUTO_INTENT_ID, aAuto);
            lResultData.putExtra(WebVisuDetailActivity.POS_INTENT_ID, position);
        }

        // The result must be set before finish() for it to reach the caller.
        setResult(aResult, lResultData);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webvisu_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MyRelativeLayout.setMyActivity(this);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the edit fragment with the given parameters, if there are any.
            Bundle arguments = new Bundle();
            // Without a position extra this is cNewEntry, and the fragment fills in default values for
            // a new entry.
            mPosition = getIntent().getIntExtra(WebVisuDetailActivity.POS_INTENT_ID, WebVisuListActivity.cNewEntry);
            arguments.putInt(WebVisuDetailActivity.POS_INTENT_ID, mPosition);
            mFragment = new WebVisuDetailEditFragment();
            // The listener must be attached before the fragment is added, or Ok and Cancel would
            // not reach onReturnWithIntent.
            mFragment.setOnFragmentReturnListener(this);
            mFragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.webvisu_detail_container, mFragment)
                    .commit();
        } else {
            // The re-added fragment needs the listener too.
            mFragment = (WebVisuDetailEditFragment) getSupportFragmentManager().findFragmentById(R.id.webvisu_detail_container);
            mFragment.setOnFragmentReturnListener(this);
        }
    }

    /**
     * Closes the soft keyboard attached to the given field's window.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // A back press first only removes focus and the keyboard from whichever edit field holds
        // focus. The activity is left only when neither field is focused. Both fields come from
        // the fragment's layout.
        EditText editText = (EditText) findViewById(R.id.webvisu_IdDetailEditView);
        if (editText.hasFocus()) {
            editText.clearFocus();
            hideKeyboard(editText);
        } else {
            editText = (EditText) findViewById(R.id.webvisu_HtmlDetailEditView);
            if (editText.hasFocus()) {
                editText.clearFocus();
                hideKeyboard(editText);
            } else {
                super.onBackPressed();
            }
        }
    }

}
