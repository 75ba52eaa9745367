package com.fendenia.eblagh.app.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fendenia.eblagh.app.Configuration;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * The first-start intro: the agreement, then the second slide. Done accepts the agreement and marks
 * the intro visited.
 */
public class IntroActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(AgreementFragment.newInstance());
        addSlide(IntroSecondFragment.newInstance());
        showSkipButton(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Configuration.getInstance().setAgreementAccepted();
        Configuration.getInstance().setIntroVisited(true);
        finish();
    }
}
