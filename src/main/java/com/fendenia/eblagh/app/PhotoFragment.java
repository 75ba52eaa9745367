/*
 * Shows one image file full-screen. newInstance stores the URI string in the fragment's arguments,
 * and onCreateView later decodes the file at that URI's path into a centred, aspect-preserving
 * ImageView.
 */
package com.fendenia.eblagh.app;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a JPG attachment file, fitted to the screen.
 */
public class PhotoFragment extends Fragment {

    /**
     * Key under which newInstance stores the URI string and onCreateView reads it back.
     */
    private static final String ARG_PHOTO_URI = "photo_uri";

    /**
     * The URI goes into the arguments rather than a field, so the framework keeps it when it
     * re-creates the fragment.
     */
    public static PhotoFragment newInstance(String photoUri) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_URI, photoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only the URI's path is used, so it must name a local file; the whole file is decoded at
        // full size in one call on the UI thread.
        imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(getArguments().getString(ARG_PHOTO_URI)).getPath()));
        return imageView;
    }
}
