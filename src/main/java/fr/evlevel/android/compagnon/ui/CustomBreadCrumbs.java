package fr.evlevel.android.compagnon.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import fr.evlevel.android.compagnon.R;

/**
 * Bread crumbs of an activity's fragment back stack, for an action bar: a root crumb, then one
 * crumb per back stack entry, titled with the entry's bread crumb title. A tap on a crumb pops the
 * back stack back to that entry.
 */
public class CustomBreadCrumbs extends HorizontalScrollView {
    public interface OnBreadCrumbClickListener {
        /**
         * @param entry the entry of the tapped crumb
         * @param index its index in the back stack
         * @return true when handled; false pops the back stack to that entry
         */
        boolean onBreadCrumbClick(FragmentManager.BackStackEntry entry, int index);
    }

    private final LinearLayout mContainer;
    private final int mItemLayout;
    private FragmentActivity mActivity;
    private OnBreadCrumbClickListener mOnBreadCrumbClickListener;
    private CharSequence mParentTitle;
    private View.OnClickListener mParentClickListener;

    /**
     * @param itemLayout layout of one crumb: a TextView {@code R.id.title} and an optional
     *                   separator {@code R.id.separator}, hidden on the first crumb
     */
    public CustomBreadCrumbs(Context context, int itemLayout) {
        super(context);
        mItemLayout = itemLayout;
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setActivity(FragmentActivity activity) {
        mActivity = activity;
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateCrumbs();
            }
        });
        updateCrumbs();
    }

    public void setOnBreadCrumbClickListener(OnBreadCrumbClickListener listener) {
        mOnBreadCrumbClickListener = listener;
    }

    /**
     * Set the root crumb, shown before the back stack entries.
     */
    public void setParentTitle(CharSequence title, CharSequence shortTitle, View.OnClickListener onClickListener) {
        mParentTitle = title;
        mParentClickListener = onClickListener;
        updateCrumbs();
    }

    public HorizontalScrollView getScrollView() {
        return this;
    }

    private void updateCrumbs() {
        mContainer.removeAllViews();
        if (mParentTitle != null) {
            addCrumb(mParentTitle).setOnClickListener(mParentClickListener);
        }
        if (mActivity == null) {
            return;
        }
        final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            final int index = i;
            addCrumb(entry.getBreadCrumbTitle()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBreadCrumbClickListener != null && mOnBreadCrumbClickListener.onBreadCrumbClick(entry, index)) {
                        return;
                    }
                    fragmentManager.popBackStack(entry.getId(), 0);
                }
            });
        }
    }

    private View addCrumb(CharSequence title) {
        View crumb = LayoutInflater.from(getContext()).inflate(mItemLayout, mContainer, false);
        TextView titleView = crumb.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        View separator = crumb.findViewById(R.id.separator);
        if (separator != null) {
            separator.setVisibility(mContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        }
        mContainer.addView(crumb);
        return crumb;
    }
}
