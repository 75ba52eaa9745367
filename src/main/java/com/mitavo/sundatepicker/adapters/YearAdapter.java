/*
 * Shows years as centred TextView rows in a RecyclerView and reads and writes the selected year
 * only through a DateInterface. Binding compares each row's year with callback.getYear(). A tap
 * calls callback.setYear and then rebinds every row, so the bold, larger style moves to the newly
 * selected year.
 */
package com.mitavo.sundatepicker.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavo.sundatepicker.interfaces.DateInterface;

/**
 * One row a year; the selected year is bold and larger. A tap makes that year the selected one.
 */
public class YearAdapter extends RecyclerView.Adapter<YearAdapter.YearViewHolder> {

    private DateInterface callback;
    /**
     * Years in display order, exactly as handed in; the adapter only reads them.
     */
    private int[] years;

    public YearAdapter(DateInterface callback, int[] years) {
        this.callback = callback;
        this.years = years;
    }

    /**
     * The position of the selected year in the list, or 0 when it is not there.
     */
    public int getSelectedPosition() {
        // A linear search on each call; a return of 0 means the first row both when it matches and
        // when no year matches.
        for (int i = 0; i < years.length; i++) {
            if (years[i] == callback.getYear())
                return i;
        }
        return 0;
    }

    @Override
    public YearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        // 12 dp of padding, converted to pixels for the screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        return new YearViewHolder(view);
    }

    @Override
    public void onBindViewHolder(YearViewHolder holder, int position) {
        // The selected year is read from the callback on every bind, so rows follow changes made
        // elsewhere once they are rebound.
        boolean selected = years[position] == callback.getYear();
        holder.textView.setText(String.valueOf(years[position]));
        holder.textView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? 24 : 16);
    }

    @Override
    public int getItemCount() {
        return years.length;
    }

    class YearViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        YearViewHolder(TextView view) {
            super(view);
            textView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder can have no current position, for example while the list is being
                    // laid out again; such taps are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        callback.setYear(years[position]);
                        // Every row is rebound because the adapter keeps no record of which row
                        // was selected before.
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
