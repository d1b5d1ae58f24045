package fr.evlevel.android.compagnon.ui;

/**
 * A sectioned list shown as a page of a ViewPagerFragment. It registers itself with its pager at
 * its "fragmentPosition" argument when it starts.
 */
public abstract class AbstractItemSectionListPageFragment<T> extends AbstractItemSectionListFragment<T> {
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
