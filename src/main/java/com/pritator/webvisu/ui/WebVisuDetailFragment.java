/*
 * Shows one stored WebVisu entry read-only: its name, its address and, for the entry at position 0
 * only, an auto-start toggle. onCreate resolves the entry from the position argument. onCreateView
 * finds the widgets, wires the toggle and the link button, and can schedule the browser launch
 * once per process start. onResume fills the widgets, with the stored entry winning over values
 * from setFields or from saved state. The pairs of fields hold the values being shown and the
 * values shown before them, and both pairs survive recreation through the saved-state bundle.
 */
package com.pritator.webvisu.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

/**
 * A fragment representing a single WebVisu detail screen.
 * This fragment is either contained in a {@link WebVisuListActivity}
 * in two-pane mode (on tablets) or a {@link WebVisuDetailActivity}
 * on handsets.
 */
public class WebVisuDetailFragment extends Fragment {
    /**
     * Entry being shown. It stays null when no position argument is given and no fallback entry
     * exists, and then no listeners are attached.
     */
    private WebVisuContent.WVItem mItem = null;

    private ToggleButton autoSwitch;
    private TextView mVersionTxt;
    private TextView html_TextView;
    private TextView id_TextView;
    private TextView title_TextView;
    private Button mWagoWeb_Button;
    ProgressBar loading;
    TextView loadingTV;

    /**
     * Values that were current before onResume last loaded the entry; they are only saved and
     * restored here.
     */
    private String mOrigId = "";
    private String mOrigHtml = "";
    private boolean mOrigAuto = false;

    /**
     * Values on screen. They come from setFields, from saved state or from the entry, and onResume
     * applies them in that order.
     */
    private String mCurrentId = "";
    private String mCurrentHtml = "";
    private boolean mCurrentAuto = false;

    /**
     * -1 means no position is known, so onResume does not look the entry up again.
     */
    private int mPosition = -1;

    /**
     * Preloads the values onResume shows first. A non-empty aHtml is what makes onResume use them,
     * and a position of 0 or more makes onResume reload that entry over them.
     */
    public void setFields(String aId, String aHtml, boolean aAuto, int position){
        mCurrentHtml = aHtml;
        mCurrentId = aId;
        mCurrentAuto = aAuto;
        mPosition = position;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WebVisuDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this argument mItem stays null here, although a position from setFields can
        // still load it in onResume.
        if (getArguments().containsKey(WebVisuDetailActivity.POS_INTENT_ID)) {
            mPosition  = getArguments().getInt(WebVisuDetailActivity.POS_INTENT_ID);
            mItem = WebVisuContent.getItemViaPosition(mPosition);
            if (mItem == null) {
                // Open first one if not available
                if (WebVisuContent.ITEMS.size() > 0) {
                    // If the position does not resolve, the first entry of the map is used
                    // instead, as long as any items are loaded.
                    mItem = WebVisuContent.ITEM_MAP.get(0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webvisu_detail, container, false);
        rootView.setBackgroundColor(getResources().getColor( R.color.DefaultBG));

        html_TextView = (TextView) rootView.findViewById(R.id.webvisu_HtmlDetailView);
        id_TextView = (TextView) rootView.findViewById(R.id.webvisu_IdDetailView);
        title_TextView = (TextView) rootView.findViewById(R.id.TopTitleDetailView);
        autoSwitch = (ToggleButton) rootView.findViewById(R.id.WebVisuAutoStartSwitch);
        mWagoWeb_Button = (Button) rootView.findViewById(R.id.WagoWebButtonDetailView);
        mVersionTxt = (TextView) rootView.findViewById(R.id.WebVisuDetailVersion);
        loading = (ProgressBar) rootView.findViewById(R.id.progressBar);
        loadingTV  = (TextView) rootView.findViewById(R.id.textViewLoading);
        // Hands the progress widgets to WebVisuBaseActivity through static fields, so they point
        // at this fragment's views until another one replaces them.
        WebVisuBaseActivity.loading = loading;
        WebVisuBaseActivity.loadingTV = loadingTV;

        mVersionTxt.setText(getResources().getString(R.string.Version) + ": 3.0.146");

        if (mItem != null) {
            // The toggle is shown only for the first entry, since the reader honours an auto-start
            // flag only on the first station.
            if (mItem.getKey().equals(WebVisuContent.getItemViaPosition(0).getKey())) {
                autoSwitch.setVisibility(View.VISIBLE);
            } else {
                autoSwitch.setVisibility(View.GONE);
            }

            autoSwitch.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the on-screen value changes; the stored entry is left as it is.
                    mCurrentAuto = isChecked;
                }

            });
            /*
             * Listener for the web link button
             */
            mWagoWeb_Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String urlStr = ((Button) v).getText().toString();

                    if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
                        urlStr = "http://" + urlStr;
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    startActivity(openUrlIntent);
                }
            });
        }
        // Set by the list activity when the first entry is marked auto-start, and cleared here so
        // the launch happens only once.
        if (WebVisuListActivity.isNewStart){
            WebVisuListActivity.isNewStart = false;
            final WebVisuBaseActivity activity = (WebVisuBaseActivity) getActivity();
            if (activity != null) {
                // Posted to the window, since a replaced pane's view may never be attached
                final View someView = activity.getWindow().getDecorView();
                // Post delay for properly setup of screen and background colour
                someView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the entry at position 0, 20 ms after posting, whichever entry this
                        // fragment shows.
                        activity.startBrowser(0);
                    }
                }, 20);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty string means neither setFields nor restored state supplied values.
        if (!mCurrentHtml.equals("")) {
            id_TextView.setText(mCurrentId);
            html_TextView.setText(mCurrentHtml);
            title_TextView.setText(mCurrentId);
            autoSwitch.setChecked(mCurrentAuto);
        }

        // Reloading by position makes the stored entry override the values just applied above.
        if (mPosition >= 0)
            mItem = WebVisuContent.getItemViaPosition(mPosition);

        if (mItem != null) {
            // Remember
            mOrigId = mCurrentId;
            mOrigHtml = mCurrentHtml;
            mOrigAuto = mCurrentAuto;

            html_TextView.setText(mCurrentHtml = mItem.mContent);
            id_TextView.setText(mCurrentId = mItem.mId);
            title_TextView.setText(mItem.mId);
            mPosition = mItem.mPosition;
            mCurrentAuto = mItem.mAuto;
            // Colours show the auto-start state: AutoStart background when on, DisabledTxt
            // background when off.
            if (autoSwitch.getVisibility() == View.VISIBLE) {
                autoSwitch.setChecked(mCurrentAuto);
                if (mCurrentAuto) {
                    autoSwitch.setBackgroundColor(getResources().getColor(R.color.AutoStart));
                    autoSwitch.setTextColor(getResources().getColor(R.color.DisabledTxt));
                } else {
                    autoSwitch.setBackgroundColor(getResources().getColor(R.color.DisabledTxt));
                    autoSwitch.setTextColor(getResources().getColor(R.color.auto_start_txt_color_dis));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both value sets so onActivityCreated can restore them after recreation.
        outState.putString(WebVisuDetailActivity.ID_INTENT_ID, mCurrentId);
        outState.putString(WebVisuDetailActivity.HTML_INTENT_ID, mCurrentHtml);
        outState.putBoolean(WebVisuDetailActivity.AUTO_INTENT_ID, mCurrentAuto);
        outState.putString(WebVisuDetailActivity.ID_ORIG_INTENT_ID, mOrigId);
        outState.putString(WebVisuDetailActivity.HTML_ORIG_INTENT_ID, mOrigHtml);
        outState.putBoolean(WebVisuDetailActivity.AUTO_ORIG_INTENT_ID, mOrigAuto);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView and before onResume, so onResume sees the restored values.
        if (savedInstanceState != null) {
            mOrigId = savedInstanceState.getString(WebVisuDetailActivity.ID_ORIG_INTENT_ID);
            mOrigHtml = savedInstanceState.getString(WebVisuDetailActivity.HTML_ORIG_INTENT_ID);
            mOrigAuto = savedInstanceState.getBoolean(WebVisuDetailActivity.AUTO_ORIG_INTENT_ID);
            mCurrentId = savedInstanceState.getString(WebVisuDetailActivity.ID_INTENT_ID);
            mCurrentHtml = savedInstanceState.getString(WebVisuDetailActivity.HTML_INTENT_ID);
            mCurrentAuto = savedInstanceState.getBoolean(WebVisuDetailActivity.AUTO_INTENT_ID);
        }
    }
}
