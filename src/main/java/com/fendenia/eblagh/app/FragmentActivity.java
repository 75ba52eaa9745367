/*
 * Hosts fragments in a single full-screen FrameLayout with id R.id.fragment_content and tracks the
 * fragment shown there in currentPage. currentPage is set whenever a fragment attaches, read again
 * from the container whenever the back stack changes, and cleared on destroy along with the back
 * stack listener. The helper methods pop or clear the back stack and remove the fragment left in
 * the container.
 */
package com.fendenia.eblagh.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fendenia.eblagh.R;

public class FragmentActivity extends BaseToolbarActivity {
    protected FragmentManager fragmentManager;
    protected Fragment currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);

        FrameLayout layout = new FrameLayout(this);
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The container is given this id so fragment transactions and findFragmentById can target
        // it through R.id.fragment_content.
        layout.setId(R.id.fragment_content);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(fragmentManager!= null){
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }

        this.currentPage = null;
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                currentPage = fm.findFragmentById(R.id.fragment_content);
            }
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        // Any attaching fragment becomes currentPage, including one not placed in the content
        // container.
        this.currentPage = fragment;
    }

    public void clearBackStack()
    {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes entries, and the loop
        // repeats until the count reaches zero.
        while (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void removeAllFragment(){
        clearBackStack();
        // A fragment added without a back stack entry stays in the container after the back stack
        // is cleared, so it is removed in a separate transaction; that commit runs asynchronously.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_content);
        if(fragment != null){
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    public void popBackStack(String fragTag, boolean inclusive, boolean immediately){

        Fragment fragment = fragmentManager.findFragmentByTag(fragTag);
        // With the inclusive flag the named entry is popped too; without it, only the entries
        // above it are popped.
        int flags = inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0;
        // Nothing is popped when no fragment has the given tag. Back stack entries are named with
        // the tag of the fragment they add.
        if(fragment != null){
            if(immediately)
                fragmentManager.popBackStackImmediate( fragTag , flags);
            else
                fragmentManager.popBackStack( fragTag , flags);
        }
    }

}
