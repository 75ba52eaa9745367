package com.fendenia.eblagh.app.intro;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.fendenia.eblagh.R;

/**
 * Intro slide that inflates the intro_first layout. Its background color is driven by the intro
 * through ISlideBackgroundColorHolder.
 */
public class IntroSecondFragment extends Fragment implements ISlideBackgroundColorHolder {
    private View rootView;

    public IntroSecondFragment() {
    }

    public static IntroSecondFragment newInstance() {
        final IntroSecondFragment fragment = new IntroSecondFragment();
        final Bundle args = new Bundle();
        // Can set params here
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Can get params here
        rootView = inflater.inflate(R.layout.intro_first, container, false);
        return rootView;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Return the default background color of the slide.
        return ContextCompat.getColor(getContext(), R.color.accent);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Set the background color of the view within your slide to which the transition should be applied.
        if(rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
