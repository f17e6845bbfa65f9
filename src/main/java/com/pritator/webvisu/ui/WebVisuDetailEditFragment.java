package com.pritator.webvisu.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

/**
 * A fragment representing a single WebVisuItem detail screen.
 * This fragment is either contained in a {@link WebVisuListActivity}
 * in two-pane mode (on tablets) or a {@link WebVisuDetailEditActivity}
 * on handsets.
 */
public class WebVisuDetailEditFragment extends Fragment {

    // Interface with which this class transfers data to its caller (here: WebVisuDetailEditActivity).
    public interface onFragmentReturnListener {
        /**
         * aResult is Activity.RESULT_OK or Activity.RESULT_CANCELED as sent by this fragment. The
         * single-pane caller writes data only on RESULT_OK.
         */
        void onReturnWithIntent(String aId, String aHtml, boolean aAuto, int position, int aResult);
    }

    /**
     * These are static, so they are shared by every instance and outlive a single fragment.
     * onCreate either restores them from the saved Bundle or resets them to "".
     */
    private static String mCurrentId = "";
    private static String mCurrentHtml = "";
    private static String mOriginalId = "";
    private static String mOriginalHtml = "";

    // The interfaces the caller has to implement.
    private OnDetailEditViewEventListener mOnDetailEditViewEventListener = null;
    private onFragmentReturnListener mOnFragmentReturnListener = null;

    /**
     * Position of the edited entry, taken from the arguments. cNewEntry means a new entry.
     */
    private int mCurrentPosition;
    private boolean mCurrentAuto = false;
    private boolean mOriginalAuto = false;
    /**
     * The entry being edited, or a fresh WVItem for a new one. onCreateView and the auto switch
     * listener dereference it.
     */
    private WebVisuContent.WVItem mItem;
    private EditText nameEditText;
    private EditText urlEditText;
    private ToggleButton autoSwitch;
    private TextView title_TextView;
    private ImageButton keybdButton;

    public void setOnFragmentReturnListener(onFragmentReturnListener aListener) {
        mOnFragmentReturnListener = aListener;
    }

    public void setOnDetailViewEventListener(OnDetailEditViewEventListener aListener) {
        mOnDetailEditViewEventListener = aListener;
    }

    /**
     * Reads the trimmed field texts. In two-pane mode it reports an OkEvent to the detail-view
     * listener, otherwise RESULT_OK to the return listener. If the matching listener was never
     * set, nothing happens.
     */
    public void doOkStuff() {
        mCurrentHtml = urlEditText.getText().toString().trim();
        mCurrentId = nameEditText.getText().toString().trim();
        if (WebVisuListActivity.mTwoPane) {
            if (mOnDetailEditViewEventListener != null) {
                mOnDetailEditViewEventListener.OnDetailEditViewEvent(mCurrentId,
                        mCurrentHtml,
                        mCurrentAuto,
                        mCurrentPosition,
                        EnumEventDetailEditView.OkEvent);
            }
        } else {
            if (mOnFragmentReturnListener != null) {
                mOnFragmentReturnListener.onReturnWithIntent(mCurrentId,
                        mCurrentHtml,
                        mCurrentAuto,
                        mCurrentPosition,
                        Activity.RESULT_OK);
            }
        }
    }

    /**
     * The EnumEventDetailEditView for value constants
     */
    public static enum EnumEventDetailEditView {
        OkEvent,
        CancelEvent,
        NothingEvent
    }

    /**
     * The OnDetailEditViewEventListener interface implemented by the parent class
     */
    public interface OnDetailEditViewEventListener {
        /**
         * Two-pane callback. aEvent tells Ok from Cancel, and the values are the fragment's
         * current ones.
         */
        void OnDetailEditViewEvent(String aId,
                                   String aHtml,
                                   boolean aAuto,
                                   int aPosition,
                                   WebVisuDetailEditFragment.EnumEventDetailEditView aEvent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restored values come from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mCurrentId = savedInstanceState.getString(WebVisuDetailActivity.ID_INTENT_ID);
            mCurrentHtml = savedInstanceState.getString(WebVisuDetailActivity.HTML_INTENT_ID);
            mCurrentAuto = savedInstanceState.getBoolean(WebVisuDetailActivity.AUTO_INTENT_ID);
            mOriginalId = savedInstanceState.getString(WebVisuDetailActivity.ID_ORIG_INTENT_ID);
            mOriginalHtml = savedInstanceState.getString(WebVisuDetailActivity.HTML_ORIG_INTENT_ID);
            mOriginalAuto = savedInstanceState.getBoolean(WebVisuDetailActivity.AUTO_ORIG_INTENT_ID);
        } else {
            // No last state, reset value: We use static vars in order not
            // to loose the live data.
            mCurrentHtml = "";
            mOriginalHtml = "";
            mCurrentId = "";
            mOriginalId = "";
            mCurrentAuto = false;
            mOriginalAuto = false;
        }

        // The entry and its position are always loaded. After a restore with a non-empty id, the
        // restored values are kept. getArguments() must be set, which both activities do.
        if (getArguments().containsKey(WebVisuDetailActivity.POS_INTENT_ID)) {
            boolean restored = !mCurrentId.equals("");
            mCurrentPosition = getArguments().getInt(WebVisuDetailActivity.POS_INTENT_ID);
            if (mCurrentPosition != WebVisuListActivity.cNewEntry) {
                // Load the intended fragment object.
                mItem = WebVisuContent.getItemViaPosition(mCurrentPosition);
            } else {
                // The cNewEntry marker skips the lookup and leads to the new-entry defaults below.
                mItem = null;
            }

            // Without an existing item, a new one is created.
            if (mItem == null) {
                // Yes, provide some default values.
                if (!restored) {
                    mCurrentId = WebVisuContent.DEF_STATION_NAME;
                    // Current and original values start equal. The new WVItem is not added to
                    // WebVisuContent here; that happens only on OK.
                    mOriginalId = WebVisuContent.DEF_STATION_NAME;
                    mCurrentHtml = WebVisuContent.DEF_STATION_URL;
                    mOriginalHtml = WebVisuContent.DEF_STATION_URL;
                }
                mItem = new WebVisuContent.WVItem(mCurrentId,
                        mCurrentHtml,
                        false, mCurrentPosition,
                        WebVisuContent.generateDateString());
            } else if (!restored) {
                // No, get the item data for default values.
                mCurrentId = mItem.mId;
                // Originals hold the loaded values for comparison. The auto flag is taken from the
                // item in onCreateView.
                mOriginalId = mCurrentId;
                mCurrentHtml = mItem.mContent;
                mOriginalHtml = mCurrentHtml;

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webvisu_detail_edit, container, false);
        title_TextView = (TextView) rootView.findViewById(R.id.TopTitleDetailView);
        keybdButton = (ImageButton) rootView.findViewById(R.id.DetailEditKeyboardButton);
        autoSwitch = (ToggleButton) rootView.findViewById(R.id.WebVisuAutoStartSwitch);
        // Get edit controls.
        nameEditText = (EditText) rootView.findViewById(R.id.webvisu_IdDetailEditView);
        urlEditText = (EditText) rootView.findViewById(R.id.webvisu_HtmlDetailEditView);
        final TextView lVersionText = (TextView) rootView.findViewById(R.id.WebVisuDetailEditVersion);
        lVersionText.setText(getResources().getString(R.string.Version) + ": 3.0.146");


        // Only the first entry can have an enabled auto switch for since only
        // this one entry will be an autostart entry.
        if (WebVisuContent.size() == 0 ||
                mItem.getKey().equals(WebVisuContent.getItemViaPosition(0).getKey())) {
            // This branch is reached when the list is empty, and the size check short-circuits so
            // position 0 is never read then. It is also reached when mItem has the same key as the
            // entry at position 0.
            autoSwitch.setChecked(mItem.mAuto);
            // The original auto value is what a single-pane cancel hands back.
            mOriginalAuto = mCurrentAuto = mItem.mAuto;
            autoSwitch.setVisibility(View.VISIBLE);
            if (autoSwitch.isChecked()) {
                autoSwitch.setBackgroundColor(getResources().getColor(R.color.AutoStart));

            } else {
                autoSwitch.setBackgroundColor(getResources().getColor(R.color.DisabledTxt));

            }
        } else {
            // All other entries are forced to non-auto. INVISIBLE still keeps the switch's layout
            // space.
            autoSwitch.setChecked(false);
            mCurrentAuto = false;
            mOriginalAuto = false;
            autoSwitch.setVisibility(View.INVISIBLE);

        }

        // Cancel button: Ignore data, abort.
        rootView.findViewById(R.id.CancelButtonDetailEditView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-pane cancel sends the current values with CancelEvent. Single pane sends
                // empty strings, the original auto flag and RESULT_CANCELED, so nothing gets
                // saved.
                if (WebVisuListActivity.mTwoPane) {
                    if (mOnDetailEditViewEventListener != null) {
                        mOnDetailEditViewEventListener.OnDetailEditViewEvent(mCurrentId,
                                mCurrentHtml,
                                mCurrentAuto,
                                mCurrentPosition,
                                EnumEventDetailEditView.CancelEvent);
                    }
                } else {
                    if (mOnFragmentReturnListener != null) {
                        mOnFragmentReturnListener.onReturnWithIntent("",
                                "",
                                mOriginalAuto,
                                mCurrentPosition,
                                Activity.RESULT_CANCELED);
                    }
                }
            }
        });

        // Show the keyboard automatically when an edit field gets the focus.
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Pairs with the IME_ACTION_NEXT handler below, so moving focus by that action or
                // by onResume also opens the keyboard.
                if (hasFocus) {
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameEditText, 0);
                }
            }
        });

        urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, 0);
                }
            }
        });

        // Set a listener that is called if the user is typing on the
        // keyboard and pressing one of its buttons.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Next on the name field jumps to the URL field. Returning true consumes the
                // action; any other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    urlEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Set a listener that is called if the user is typing on the
        // keyboard and pressing one of its buttons.
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done only closes the keyboard and drops focus. Saving still needs the Ok button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
                    urlEditText.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Ok button: Save data, return.
        rootView.findViewById(R.id.OkButtonDetailEditView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOkStuff();
            }
        });

        keybdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED with toggle opens the keyboard when it is closed and closes it when
                // it is open.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        // Update switch state.
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCurrentAuto = isChecked;
                // The switch records its state and also copies the fragment's position into mItem,
                // so mItem must be non-null here.
                mItem.mPosition = mCurrentPosition;
                // Color the button according to the switch state.
                if (isChecked) {
                    autoSwitch.setBackgroundColor(getResources().getColor(R.color.AutoStart));
                } else {
                    autoSwitch.setBackgroundColor(getResources().getColor(R.color.DisabledTxt));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume both fields are filled with the current values, which onPause keeps
        // from the fields.
        if (mItem != null) {
            title_TextView.setText(mItem.mId);
            nameEditText.setText(mCurrentId);
            urlEditText.setText(mCurrentHtml);
        } else {
            nameEditText.setText(mCurrentId);
            urlEditText.setText(mCurrentHtml);
        }

        // For a new entry the name field gets focus, and its focus listener then opens the
        // keyboard.
        if (mCurrentPosition == WebVisuListActivity.cNewEntry) {
            nameEditText.requestFocus();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        mCurrentId = nameEditText.getText().toString();
        mCurrentHtml = urlEditText.getText().toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebVisuDetailEditActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // set data.
        outState.putString(WebVisuDetailActivity.ID_INTENT_ID, nameEditText.getText().toString());
        outState.putString(WebVisuDetailActivity.HTML_INTENT_ID, urlEditText.getText().toString());
        outState.putBoolean(WebVisuDetailActivity.AUTO_INTENT_ID, autoSwitch.isChecked());
        outState.putString(WebVisuDetailActivity.ID_ORIG_INTENT_ID, mOriginalId);
        outState.putString(WebVisuDetailActivity.HTML_ORIG_INTENT_ID, mOriginalHtml);
        outState.putBoolean(WebVisuDetailActivity.AUTO_ORIG_INTENT_ID, mOriginalAuto);
    }
}
