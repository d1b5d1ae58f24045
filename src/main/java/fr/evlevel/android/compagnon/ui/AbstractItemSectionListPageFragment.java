package fr.evlevel.android.compagnon.ui;

/**
 * A sectioned list shown as a page of a ViewPagerFragment.
 */
public abstract class AbstractItemSectionListPageFragment<T> extends AbstractItemSectionListFragment<T> {
    public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
        // The pager registers its pages itself when they attach.
    }
}
