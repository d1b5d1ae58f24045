/*
 * Shows LAN hosts in a pager with two tabs, each a LanHostListFragment built from its position and
 * a string key ("pub" or "wifiguest"). Each tab is linked back to this fragment through
 * setViewPagerFragment. Switching pages invalidates the activity's options menu so that it is
 * rebuilt, and every resume reports the screen to Analytics.
 */
package fr.evlevel.android.compagnon.lan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import fr.evlevel.android.compagnon.Analytics
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.ui.ViewPagerFragment

class LanHostsFragment : ViewPagerFragment() {

    override fun onResume() {
        super.onResume()
        Analytics.setCurrentScreen(activity, Analytics.Screen.Evlevel_LanBrowser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_view_pager, container, false)
    }

    /**
     * Makes the activity rebuild its options menu whenever the visible page changes.
     */
    override fun onPageSelected(position: Int) {
        activity?.invalidateOptionsMenu()
    }

    override fun getTabAdapter(): FragmentPagerAdapter {
        return TabsAdapter(childFragmentManager)
    }

    /**
     * The count of 2 must match the page constants; any other position throws in both the title
     * and the item lookup.
     */
    inner class TabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when(position) {
                PAGE_PUBLIC -> getString(R.string.lan_browser_tab_pub)
                PAGE_WIFI_GUESTS -> getString(R.string.lan_browser_tab_wifiguest)
                else -> throw IllegalArgumentException("Page $position does not exists")
            }
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position, so
         * the link back to this fragment is set once for each created page.
         */
        override fun getItem(position: Int): Fragment {
            return when(position) {
                PAGE_PUBLIC -> LanHostListFragment.newInstance(position, "pub").also {
                    it.setViewPagerFragment(this@LanHostsFragment)
                }
                PAGE_WIFI_GUESTS -> LanHostListFragment.newInstance(position, "wifiguest").also {
                    it.setViewPagerFragment(this@LanHostsFragment)
                }
                else -> throw IllegalArgumentException("Page $position does not exists")
            }
        }
    }

    /**
     * Tab positions used by the adapter; their values set the tab order.
     */
    companion object {
        val PAGE_PUBLIC = 0
        val PAGE_WIFI_GUESTS = 1
    }
}
