package fr.evlevel.android.compagnon.ui;

import androidx.fragment.app.Fragment;

/**
 * A page of a ViewPagerFragment.
 */
public abstract class AbstractPageFragment extends Fragment {
    public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
        // The pager registers its pages itself when they attach.
    }
}
