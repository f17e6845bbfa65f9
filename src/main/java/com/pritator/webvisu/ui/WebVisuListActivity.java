package com.pritator.webvisu.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.MicroBrowser;
import net.dravonia.app.Target;

/**
 * An activity representing a list of WebVisus. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link WebVisuDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link WebVisuListFragment} and the item details
 * (if present) is a {@link WebVisuDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link WebVisuListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class WebVisuListActivity extends WebVisuBaseActivity implements WebVisuListFragment.Callbacks, WebVisuDetailEditFragment.OnDetailEditViewEventListener {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    public static boolean mTwoPane;
    /**
     * True while the detail pane shows the read-only view, false while editing. Saved as "IsView".
     */
    private boolean mIsViewNotEdit = true;
    /**
     * Set only from saved state and in onCreate. mPosition tracks the live selection and is the
     * value saved as "Pos".
     */
    private int mCurrentPosition = cNewEntry;
    private Button delButton;
    /**
     * Static, so delete mode and the first-start flag outlive a recreated activity.
     * WebVisuDetailFragment reads and clears isNewStart.
     */
    public static boolean mIsDeleting = false;
    public static boolean isNewStart = true;

    /**
     * Sentinel positions: cNewEntry for an item not yet in the list, cEmptyEntry for no item. Both
     * are negative, so every mPosition >= 0 check excludes them.
     */
    public static final int cNewEntry = -999;
    public static final int cEmptyEntry = -1;

    public WebVisuDetailEditFragment mEditFragment = null;
    public WebVisuDetailFragment mViewFragment = null;
    protected int mPosition = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void OnDetailEditViewEvent(String aId, String aHtml, boolean aAuto, int position, WebVisuDetailEditFragment.EnumEventDetailEditView aEvent) {
        // Created for every event, but the file is written only on OkEvent.
        XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName, this);

        switch (aEvent) {
            case OkEvent:
                WebVisuContent.WVItem lItem;
                // A new entry arrives with cNewEntry as its position. The view is then reopened on
                // lItem.mPosition, not on the argument.
                if (position == cNewEntry) {
                    lItem = new WebVisuContent.WVItem(aId, aHtml, aAuto, position, WebVisuContent.generateDateString());
                    WebVisuContent.addItem(lItem);
                } else {
                    lItem = WebVisuContent.getItemViaPosition(position);
                    if (lItem != null) {
                        // The modified date changes only when a field really differs, so
                        // confirming unchanged values keeps the old timestamp.
                        if (!aId.equals(lItem.mId) || !aHtml.equals(lItem.mContent) || aAuto != lItem.mAuto) {
                            lItem.setModifiedDate(WebVisuContent.generateDateString());
                        }
                        lItem.mId = aId;
                        lItem.mContent = aHtml;
                        lItem.mAuto = aAuto;
                    }
                }
                replaceDetailView(lItem.mPosition);
                // Persist after the in-memory change, then redraw the list.
                xmlWriter.writeMap();

                WebVisuListFragment.adapter.notifyDataSetChanged();
                break;
            case CancelEvent:
                replaceDetailView(position);
                break;
            default:
                Toast.makeText(getBaseContext(), "Detail view: Nothing pressed!", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLinearLayout.setMyActivity(this);

        // Content is loaded once per process. A recreated activity, e.g. after rotation, reuses
        // the static lists.
        if (!WebVisuContent.isInitialised()) {
            MicroBrowser.loadData(this);
            WebVisuContent.loadData(this);
        }
        target = new Target(this, getAppName());
        target.cleanupSince(MicroBrowser.close_time_s);

        setContentView(R.layout.activity_webvisu_list);

        final View someView = findViewById(R.id.MainAddButton);
        final View rootView = someView.getRootView();

        rootView.setBackgroundColor(getResources().getColor(R.color.DefaultBG));

        // Position and mode are restored before the two-pane branch below reads them.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(WebVisuDetailActivity.POS_INTENT_ID);
            mIsViewNotEdit = savedInstanceState.getBoolean(WebVisuDetailActivity.VIEW_INTENT_ID);
            mPosition = mCurrentPosition;
        }

        // Depends on actual view (e.g. after orientation changed)...
        mTwoPane = (findViewById(R.id.webvisu_detail_container) != null);

        // The detail container view will be present only in the
        // large-screen layouts (res/values-large and
        // res/values-sw600dp). If this view is present, then the
        // activity should be in two-pane mode.
        if (mTwoPane) {
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((WebVisuListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.webvisu_list))
                    .setActivateOnItemClick(true);

            if (WebVisuContent.size() > 0) {
                mPosition = 0; // Set first always as minimum as display data, for possible toast
                // On first launch mCurrentPosition is still cNewEntry. In view mode the first item
                // gets focus instead, while in edit mode cNewEntry reopens the empty edit form.
                if (mCurrentPosition == cNewEntry) {
                    if (mIsViewNotEdit) {
                        mCurrentPosition = 0;
                        WebVisuContent.removeFocus();
                        WebVisuContent.setFocusViaPosition(mCurrentPosition);
                    }
                }
                // View mode always reopens the first item, whatever position was saved.
                if (mIsViewNotEdit)
                    replaceDetailView(0);
                else
                    replaceDetailEditView(mCurrentPosition);
            }
            else {
                replaceDetailView(cEmptyEntry);
            }
            rootView.setBackgroundColor(getResources().getColor( R.color.DefaultBG));
        }

        Button lAddButton = (Button) findViewById(R.id.MainAddButton);
        if (lAddButton != null) {
            lAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                if (mTwoPane) {
                    if (mIsViewNotEdit) {
                        replaceDetailEditView(cNewEntry);
                    }
                }
                else {
                    // Start Activity without any render data to create new item
                    Intent detailIntent = new Intent(getBaseContext(), WebVisuDetailEditActivity.class);
                    // cNewEntry makes the edit activity start with an empty form for a new item.
                    detailIntent.putExtra(WebVisuDetailActivity.POS_INTENT_ID, cNewEntry);
                    startActivityForResult(detailIntent, 0);
                    overridePendingTransition(0, 0);
                }
                }
            });
        }

        delButton = (Button) findViewById(R.id.MainDelButton);
        if (delButton != null) {
            delButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleDeleteButton();
                }
            });
        }
        else
        {
            // This layout has no delete button, so removal mode is reset and delete mode is forced
            // off.
            TouchInterceptor.setRemoveMode(3);
            mIsDeleting = false;
        }

        // The automatic start holds only when the first item has its autostart flag. Otherwise the
        // flag is cleared and WebVisuDetailFragment will not launch the browser.
        if (isNewStart) {
            WebVisuContent.WVItem item = WebVisuContent.getItemViaPosition(0);
            isNewStart = (item != null && item.mAuto);
        }
        if (isNewStart) {
            mPosition = 0;
            // Two-pane mode opens the detail fragment, which then starts the browser. Single-pane
            // mode opens WebVisuDetailActivity.
            onItemSelected(0, false);
        }
    }

    /**
     * Colour and removal mode reflect the state being entered. The flag flips last, and the list
     * is redrawn so its rows pick up the mode.
     */
    protected void toggleDeleteButton() {
        if (mIsDeleting) {
            TouchInterceptor.setRemoveMode(3);
            delButton.setTextColor(getResources().getColor(R.color.WAGO_lightblue));
        }
        else
        {
            TouchInterceptor.setRemoveMode(0);
            delButton.setTextColor(getResources().getColor(R.color.WAGO_green));
        }
        mIsDeleting = !mIsDeleting;
        WebVisuListFragment.adapter.notifyDataSetChanged();
    }
    /**
     * Callback method from {@link WebVisuListFragment.Callbacks}
     * indicating that the item at the given position was selected. In delete mode
     * the item is removed unless aDrop is set.
     */
    @Override
    public void onItemSelected(Integer position, boolean aDrop) {
        mPosition = position;
        if (mIsDeleting) {
            if (aDrop == false)
                onDeleteFromList(position);
        }
        else if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            replaceDetailView(mPosition);

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, WebVisuDetailActivity.class);
            detailIntent.putExtra(WebVisuDetailActivity.POS_INTENT_ID, mPosition);
            startActivityForResult(detailIntent, 0);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Always switches to view mode and drops any edit fragment. cNewEntry and cEmptyEntry leave a
     * blank fragment in the pane instead of a detail view.
     */
    public void replaceDetailView(int position){

        mPosition = position;
        mIsViewNotEdit = true;

        Bundle arguments = new Bundle();
        arguments.putInt(WebVisuDetailActivity.POS_INTENT_ID, position);
        mViewFragment = new WebVisuDetailFragment();
        mViewFragment.setArguments(arguments);
        if (mEditFragment != null) {
            // Each transaction is committed on its own. Commits run asynchronously.
            getSupportFragmentManager().beginTransaction().remove(mEditFragment).commit();
            mEditFragment = null;
        }

        if (position == cNewEntry) {
            //calling with empty fragment if new entry was pressed
            Fragment cleanFragment = new Fragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.webvisu_detail_container, cleanFragment)
                    .commit();
        }
        else if (position == cEmptyEntry) {

            if (mViewFragment != null) {
                Fragment cleanFragment = new Fragment();
                getSupportFragmentManager().beginTransaction().remove(mViewFragment).commit();
                // Nulled so later calls do not try to remove a fragment that was never shown.
                mViewFragment = null;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.webvisu_detail_container, cleanFragment)
                        .commit();
            }
        }
        else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.webvisu_detail_container, mViewFragment)
                    .commit();
        }
    }

    /**
     * Always switches to edit mode and drops any view fragment.
     */
    public void replaceDetailEditView(int position){

        mPosition = position;
        mIsViewNotEdit = false;

        Bundle arguments = new Bundle();
        arguments.putInt(WebVisuDetailActivity.POS_INTENT_ID, position);
        mEditFragment = new WebVisuDetailEditFragment();
        // Routes the OK and Cancel results of the form to OnDetailEditViewEvent.
        mEditFragment.setOnDetailViewEventListener(this);
        mEditFragment.setArguments(arguments);
        if (mViewFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mViewFragment).commit();
            mViewFragment = null;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.webvisu_detail_container, mEditFragment)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live selection.
        outState.putInt(WebVisuDetailActivity.POS_INTENT_ID, mPosition);
        outState.putBoolean(WebVisuDetailActivity.VIEW_INTENT_ID, mIsViewNotEdit);
    }

    public void onConnectPressed(View v) {
        if (mPosition >= 0)
            startBrowser(mPosition);
    }

    public void onEditPressed(View v) {
        if (mPosition >= 0)
            replaceDetailEditView(mPosition);
    }

    public void onDeletePressed(View v) {
        if (mPosition >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.DeleteItem);
            builder.setMessage(R.string.DeleteQuestion);
            builder.setIcon(R.mipmap.alert);
            builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDelete();
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void onDeleteFromList(int position) {
        // Set first, because onDeletePressed and the dialog's onDelete both read mPosition.
        mPosition = position;
        onDeletePressed(null);
    }

    protected void onDelete() {
        if (mPosition >= 0) {
            WebVisuContent.deleteItemViaPosition(mPosition);
            // In two-pane mode the pane falls back to the first item, or to an empty pane when
            // nothing is left, and the list focus moves with it.
            if (mTwoPane) {
                if (WebVisuContent.size() > 0) {
                    replaceDetailView(0); // Show first item
                    mPosition = 0;
                }
                else {
                    replaceDetailView(cEmptyEntry);
                    mPosition = cEmptyEntry;
                }
                WebVisuContent.removeFocus(); // remove highlight in list
                if (WebVisuContent.size() > 0)
                    WebVisuContent.setFocusViaPosition(0); // set focus on first item
            }
            // The file is rewritten after every deletion.
            XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName, this);
            xmlWriter.writeMap();
            WebVisuListFragment.adapter.notifyDataSetChanged();
        }
    }

    private void hideKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back order: leave delete mode first. In edit mode, a focused field only loses focus and
        // the keyboard. Otherwise the view of the current item is reopened. Only then does default
        // back handling run.
        if (mIsDeleting) {
            toggleDeleteButton();
        }
        else {
            if (!mIsViewNotEdit)
            {
                EditText editText = (EditText) findViewById(R.id.webvisu_IdDetailEditView);
                if (editText != null && editText.hasFocus()) {
                    editText.clearFocus();
                    hideKeyboard(editText);
                    return;
                }
                editText = (EditText) findViewById(R.id.webvisu_HtmlDetailEditView);
                if (editText != null && editText.hasFocus()) {
                    editText.clearFocus();
                    hideKeyboard(editText);
                    return;
                }
                // A negative position such as cNewEntry returns to the first item. With an empty
                // list the size check fails and back handling falls through.
                if (mPosition < 0)
                    mPosition = 0;
                if (mPosition < WebVisuContent.size()) {
                    replaceDetailView(mPosition);
                    return;
                }
            }
            super.onBackPressed();
        }
    }
}
