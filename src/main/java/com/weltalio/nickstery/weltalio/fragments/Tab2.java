/*
 * Lists database tracks in a bare ListView; Tab3 reuses it with other type values. refresh
 * rebuilds the adapter from getAudio(dbType), both on view creation and when
 * MainActivity.refreshTabs runs.
 */
package com.weltalio.nickstery.weltalio.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weltalio.nickstery.weltalio.AudioListAdapter;
import com.weltalio.nickstery.weltalio.MainActivity;
import com.weltalio.nickstery.weltalio.R;

/**
 * Favorites: the database's FAVORITE rows, played through adapter type 2.
 */
public class Tab2 extends Fragment {
    //getAudio type and adapter type
    int dbType = 1;
    /**
     * Value 2 marks favourites rows for the adapter.
     */
    int adapterType = 2;
    ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        refresh();
        return list;
    }

    /**
     * list is null until onCreateView has run, so refresh must not be called before then.
     */
    public void refresh() {
        MainActivity activity = (MainActivity) getActivity();
        list.setAdapter(new AudioListAdapter(activity, R.layout.audio_row, activity.dbHelper.getAudio(dbType), list, activity, adapterType));
    }
}
