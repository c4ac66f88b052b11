/*
 * Builds the search tab: a query box and four buttons, each of which only starts a Requests call
 * on the activity. The answers come back through setAudioList, which puts a new type-1
 * AudioListAdapter on tab1List. The fragment keeps no list of its own, so each answer replaces the
 * previous adapter whole.
 */
package com.weltalio.nickstery.weltalio.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.weltalio.nickstery.weltalio.AudioListAdapter;
import com.weltalio.nickstery.weltalio.AudioListItem;
import com.weltalio.nickstery.weltalio.MainActivity;
import com.weltalio.nickstery.weltalio.R;

import java.util.ArrayList;

/**
 * Search, my music, recommendations and popular: each answer from Requests lands in the list.
 */
public class Tab1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab1, container, false);
        // Captured once for the listeners. startApp assigns requests right after committing the
        // fragment transaction, and the commit executes later, so requests is set before any
        // button can be clicked.
        final MainActivity activity = (MainActivity) getActivity();
        final EditText query = (EditText) view.findViewById(R.id.searchQuery);

        view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is read at click time; an empty box is sent as an empty string.
                activity.requests.searchAudio(query.getText().toString());
            }
        });
        view.findViewById(R.id.myMusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // My music reuses getUser, the same call startApp makes to fill this list at
                // startup.
                activity.requests.getUser();
            }
        });
        view.findViewById(R.id.recommendations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requests.getRecommendations();
            }
        });
        view.findViewById(R.id.popular).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requests.getPopular();
            }
        });
        return view;
    }

    /**
     * view is a root to search for tab1List, not the list itself; the tests pass the activity's
     * tabs container. Type 1 marks rows from this tab, as 2 and 3 mark Tab2's and Tab3's.
     */
    public void setAudioList(View view, ArrayList<AudioListItem> audioList) {
        ListView list = (ListView) view.findViewById(R.id.tab1List);
        list.setAdapter(new AudioListAdapter(getActivity(), R.layout.audio_row, audioList, view, (MainActivity) getActivity(), 1));
    }
}
