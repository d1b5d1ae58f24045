package fr.evlevel.android.compagnon.ui;

import fr.evlevel.android.compagnon.settings.AbstractSettingFragment;

/**
 * A settings screen shown as a page of a ViewPagerFragment.
 */
public abstract class AbstractPreferencePageFragment<T> extends AbstractSettingFragment<T> {
    public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
        // The pager registers its pages itself when they attach.
    }

    /**
     * Keep edited settings that are not saved yet.
     */
    public abstract void temporarySaveSettings(Object newSettings);
}
