package com.pritator.webvisu.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

/**
 * The station list: a ListFragment whose list is a TouchInterceptor, so rows can be dragged to
 * another place or, in delete mode, out of the list.
 */
public class WebVisuListFragment extends ListFragment implements TouchInterceptor.DropListener,
        TouchInterceptor.RemoveListener {

    /**
     * Shared adapter over WebVisuContent.ITEMS; the other screens redraw the list through it.
     */
    public static WebVisuArrayAdapter adapter;

    private Callbacks mCallbacks;

    /**
     * Implemented by the activity that hosts the list.
     */
    public interface Callbacks {
        /**
         * A row was tapped (aDrop false) or dropped at a new place (aDrop true).
         */
        void onItemSelected(Integer position, boolean aDrop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new WebVisuArrayAdapter(getActivity(), WebVisuContent.ITEMS);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchInterceptor list = new TouchInterceptor(getActivity(), null);
        list.setId(android.R.id.list);
        list.setDropListener(this);
        list.setRemoveListener(this);
        return list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        WebVisuContent.setFocusViaPosition(position);
        adapter.notifyDataSetChanged();
        if (mCallbacks != null)
            mCallbacks.onItemSelected(position, false);
    }

    @Override
    public void drop(int from, int to) {
        WebVisuContent.move(from, to);
        new XmlWebVisuWriter(WebVisuContent.xmlFileName, getActivity()).writeMap();
        adapter.notifyDataSetChanged();
        if (mCallbacks != null)
            mCallbacks.onItemSelected(to, true);
    }

    @Override
    public void remove(int which) {
        // The list activity asks before it deletes, as for a tap in delete mode.
        if (mCallbacks != null)
            mCallbacks.onItemSelected(which, false);
    }

    /**
     * In two-pane mode the tapped row stays activated.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
