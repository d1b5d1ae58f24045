package fr.evlevel.android.compagnon.ui;

/**
 * A list shown as a page of a ViewPagerFragment.
 */
public abstract class AbstractItemListPageFragment<T> extends AbstractItemListFragment<T> {
    public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
        // The pager registers its pages itself when they attach.
    }
}
