package fr.evlevel.android.compagnon.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import fr.evlevel.android.compagnon.R;

/**
 * A ViewPager of child fragments, with optional tabs. The layout holds the pager as
 * {@code R.id.pager}, and the tabs (a TabLayout) as {@code R.id.tabs}.
 *
 * The pages are kept by position. Every child fragment is registered when it attaches, restored
 * pages included, at its "fragmentPosition" argument, or else at the position of its pager item.
 */
public abstract class ViewPagerFragment extends Fragment {
    private final SparseArray<Fragment> mFragments = new SparseArray<>();
    private ViewPager mPager;
    private int mCurrentPage;

    private final FragmentManager.FragmentLifecycleCallbacks mChildCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
            int position = getPosition(f);
            if (position >= 0) {
                mFragments.put(position, f);
            }
        }

        @Override
        public void onFragmentDetached(FragmentManager fm, Fragment f) {
            int index = mFragments.indexOfValue(f);
            if (index >= 0) {
                mFragments.removeAt(index);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered before onCreate, where the pages saved with this fragment are restored.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(mChildCallbacks, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(mChildCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager pager = view.findViewById(R.id.pager);
        mPager = pager;
        if (pager == null) {
            return;
        }
        pager.setAdapter(getTabAdapter());
        // onPageSelected is only called for real page changes, never for the first page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ViewPagerFragment.this.onPageSelected(position);
            }
        });

        View tabs = view.findViewById(R.id.tabs);
        if (tabs instanceof TabLayout) {
            ((TabLayout) tabs).setupWithViewPager(pager);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPager != null) {
            mCurrentPage = mPager.getCurrentItem();
            mPager = null;
        }
    }

    /**
     * @return a new adapter for the pager, built on getChildFragmentManager()
     */
    public abstract FragmentPagerAdapter getTabAdapter();

    /**
     * Called when the user (or the code) moves to another page.
     */
    public abstract void onPageSelected(int position);

    public void setFragment(int position, Fragment fragment) {
        mFragments.put(position, fragment);
    }

    /**
     * @return the page at this position, or null when it does not exist (yet)
     */
    public Fragment getFragment(int position) {
        return mFragments.get(position);
    }

    /**
     * @return the pages by position
     */
    public SparseArray<Fragment> getFragments() {
        return mFragments;
    }

    /**
     * @return the page shown, or the last one shown while there is no view
     */
    public int getCurrentPage() {
        return mPager != null ? mPager.getCurrentItem() : mCurrentPage;
    }

    /**
     * Reload the pages and the tabs after the adapter's data changed.
     */
    public void refresh() {
        if (mPager != null && mPager.getAdapter() != null) {
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    private int getPosition(Fragment f) {
        Bundle args = f.getArguments();
        int position = args != null ? args.getInt("fragmentPosition", -1) : -1;
        if (position >= 0) {
            return position;
        }
        // A FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>".
        String tag = f.getTag();
        if (tag == null || !tag.startsWith("android:switcher:")) {
            return -1;
        }
        long itemId;
        try {
            itemId = Long.parseLong(tag.substring(tag.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
        PagerAdapter adapter = mPager != null ? mPager.getAdapter() : null;
        if (adapter instanceof FragmentPagerAdapter) {
            FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) adapter;
            for (int i = 0; i < fragmentPagerAdapter.getCount(); i++) {
                if (fragmentPagerAdapter.getItemId(i) == itemId) {
                    return i;
                }
            }
            return -1;
        }
        // No adapter yet (pages restored in onCreate): item ids are positions by default.
        return (int) itemId;
    }
}
