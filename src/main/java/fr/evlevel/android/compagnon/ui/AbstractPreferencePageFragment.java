package fr.evlevel.android.compagnon.ui;

import fr.evlevel.android.compagnon.settings.AbstractSettingFragment;

/**
 * A settings screen shown as a page of a ViewPagerFragment. It registers itself with its pager at
 * its "fragmentPosition" argument when it starts.
 */
public abstract class AbstractPreferencePageFragment<T> extends AbstractSettingFragment<T> {
    private ViewPagerFragment mViewPagerFragment;

    @Override
    public void onStart() {
        super.onStart();
        ViewPagerFragment.registerPage(this, mViewPagerFragment);
    }

    public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
        mViewPagerFragment = viewPagerFragment;
    }

    /**
     * Keep edited settings that are not saved yet.
     */
    public abstract void temporarySaveSettings(Object newSettings);
}
