package fr.evlevel.android.compagnon;

import androidx.fragment.app.Fragment;

/**
 * An activity that keeps the pages of its pager by position.
 */
public interface ViewPagerActivity {
    void setFragment(int position, Fragment fragment);

    void onFragmentReady(Fragment fragment);
}
