/*
 * Shows the 'create new' launcher items in a list view and launches the tapped item with the host
 * activity. The adapter may arrive before or after the view exists: setAdapter wires the list at
 * once if the view is there, and otherwise onCreateView does it when the view is built.
 */
package com.solmetro.launcher;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.view.ListView;

/**
 * Displays layout for 'Create New' block of launcher pad,
 * the create button list is passed via an adapter
 */
public class CreateNewFragment extends Fragment implements AdapterView.OnItemClickListener {

    private BaseAdapter adapter;
    private ListView listView;

    /**
     * Once the view exists, the adapter and the click listener are set together; the heading text
     * is left as it is here.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setOnItemClickListener(this);
            listView.setAdapter(this.adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launchpad_createnew_fragment, container, false);
        listView = view.findViewById(R.id.create_new_list);
        // Without an adapter yet, the click listener is set along with it by setAdapter.
        if (listView != null && adapter != null) {
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            // The heading is made visible only when a non-empty adapter is present at view
            // creation.
            if (adapter != null && !adapter.isEmpty()) {
                GDTextView createnewText = view.findViewById(R.id.create_new_text);
                if (createnewText != null) {
                    createnewText.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        // Items are cast to LauncherItem, and a null item at the tapped position is ignored.
        LauncherItem item = (LauncherItem) adapter.getItem(position);
        if (item == null) {
            return;
        }
        item.launch(getActivity());
    }
}
