package fr.evlevel.android.compagnon.ui;

import androidx.fragment.app.Fragment;

/**
 * A page of a ViewPagerFragment. It registers itself with its pager at its "fragmentPosition"
 * argument when it starts.
 */
public abstract class AbstractPageFragment extends Fragment {
    private ViewPagerFragment mViewPagerFragment;

    @Override
    public void onStart() {
        super.onStart();
        ViewPagerFragment.registerPage(this, mViewPagerFragment);
    }

    public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
        mViewPagerFragment = viewPagerFragment;
    }
}
