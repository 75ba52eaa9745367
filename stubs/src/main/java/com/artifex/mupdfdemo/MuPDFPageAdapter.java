// Stand-in for the MuPDF viewer's MuPDFPageAdapter (not served): a MuPDFView for each page of the document.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context mContext;
    private final MuPDFCore mCore;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        mContext = context;
        mCore = core;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A page view that was showing another page is reused for this one.
        MuPDFView pageView = convertView != null ? (MuPDFView) convertView : new MuPDFView(mContext, mCore);
        pageView.setPage(position, mCore.getPageSize(position));
        return pageView;
    }
}
