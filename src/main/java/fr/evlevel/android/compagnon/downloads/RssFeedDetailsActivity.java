/*
 * Shows one feed's items in a RssFeedDetailsFragment and carries out the action picked from an
 * item's popup. The feed is read from the intent once, in onCreate, and its id keys every request.
 * startGetItemsRequest runs on each onStart and again after each successful action, so the list is
 * fetched anew after every change. Each handled action returns true, and any other menu item
 * returns false.
 */
package fr.evlevel.android.compagnon.downloads;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.RssFeed;
import fr.evlevel.android.fbxosapi.entity.RssFeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the feed passed whole under "feedId". An item can be marked as read or
 * downloaded from its popup.
 */
public class RssFeedDetailsActivity extends AbstractBaseActivity implements RssFeedDetailsFragment.RssFeedItemListener {
    /**
     * Read from the "feedId" extra. Its title becomes the screen title and its id goes with each
     * request.
     */
    public RssFeed mFeed;
    public RssFeedDetailsFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        mFeed = getIntent().getParcelableExtra("feedId");
        setTitle(mFeed.title);

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // here rather than added a second time.
        if (savedInstanceState == null) {
            mFragment = new RssFeedDetailsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        } else {
            mFragment = (RssFeedDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        mFragment.setEmptyText(getString(R.string.downloads_feed_items_empty_text));
    }

    @Override
    public void onStart() {
        super.onStart();
        startGetItemsRequest();
    }

    public final void startGetItemsRequest() {
        // On success the fragment's items are replaced with a new ArrayList copy of the returned
        // list. A failure goes to displayError with the extra flag set, unlike the action failures
        // below.
        EvlevelOsService.Factory.getInstance().getDownloadFeedItems(mFeed.id).enqueue(this, new FbxCallback<List<RssFeedItem>>() {
            @Override
            public void onSuccess(List<RssFeedItem> items) {
                mFragment.setItems(new ArrayList<>(items));
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    @Override
    public boolean onRssFeedItemActionSelected(RssFeedItem item, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.mark_as_read) {
            // The flag is set on the local item first because that same item is the body the edit
            // request sends.
            item.isRead = true;
            EvlevelOsService.Factory.getInstance().editDownloadFeedItem(mFeed.id, item.id, item).enqueue(this, new FbxCallback<RssFeedItem>() {
                @Override
                public void onSuccess(RssFeedItem result) {
                    startGetItemsRequest();
                }

                @Override
                public void onFailure(ApiException e) {
                    displayError(e);
                }
            });
            return true;
        } else if (menuItem.getItemId() == R.id.download) {
            EvlevelOsService.Factory.getInstance().downloadFeedItem(mFeed.id, item.id).enqueue(this, new FbxCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Toast.makeText(getApplicationContext(), R.string.downloads_new_task_confirmation_toast, Toast.LENGTH_SHORT).show();
                    startGetItemsRequest();
                }

                @Override
                public void onFailure(ApiException e) {
                    displayError(e);
                }
            });
            return true;
        }
        // Menu items other than these two are left to other handlers.
        return false;
    }
}
