/*
 * Lists every year from minYear to maxYear, inclusive, in a vertical RecyclerView and hands the
 * list and the callback to YearAdapter. newInstance puts the bounds in the arguments and onCreate
 * reads them back. onViewCreated builds the adapter and then scrolls to the adapter's selected
 * position.
 */
package com.mitavo.sundatepicker.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavo.sundatepicker.R;
import com.mitavo.sundatepicker.adapters.YearAdapter;
import com.mitavo.sundatepicker.interfaces.DateInterface;

public class YearFragment extends Fragment {

    private DateInterface callback;

    private int minYear;
    private int maxYear;

    public static YearFragment newInstance(DateInterface callback, int minYear, int maxYear) {
        YearFragment fragment = new YearFragment();
        // The callback is held only in a field, not in the bundle, so only instances built here
        // start with one.
        fragment.callback = callback;
        // Arguments outlive the fragment's recreation after a rotation or process death.
        Bundle args = new Bundle();
        args.putInt("minYear", minYear);
        args.putInt("maxYear", maxYear);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minYear = getArguments().getInt("minYear");
        maxYear = getArguments().getInt("maxYear");
        // A recreated fragment has no callback of its own; the picker that holds it is the one.
        if (callback == null)
            callback = (DateInterface) getParentFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the container's context, so the container must be non-null. Inflating with a null
        // root leaves the layout's root parameters unapplied at this point.
        return LayoutInflater.from(container.getContext()).inflate(R.layout.layout_recycler_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        YearAdapter adapter = new YearAdapter(callback, createYearRange());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Brings the adapter's selected year into view as soon as the list opens.
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
    }

    private int[] createYearRange() {
        // For minYear 1390 and maxYear 1400 the array holds the 11 years 1390 to 1400. If maxYear
        // is one below minYear the array is empty, and any lower maxYear makes the size negative,
        // so the array can't be created.
        int[] range = new int[(maxYear - minYear) + 1];
        for (int i = 0, j = minYear; j <= maxYear; i++, j++) {
            range[i] = j;
        }
        return range;
    }

}
