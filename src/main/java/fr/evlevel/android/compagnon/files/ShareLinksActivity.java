/*
 * Lists the box's share links in a ShareLinkListFragment and deletes one when its popup asks to.
 * The list is fetched on every onStart and again after each successful delete. The fragment is
 * looked up in the container each time rather than kept in a field. While a delete runs, a
 * progress indicator is shown, and it is dismissed on both success and failure.
 */
package fr.evlevel.android.compagnon.files;

import android.os.Bundle;
import android.view.MenuItem;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.ShareLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The box's share links; a link's popup deletes it.
 */
public class ShareLinksActivity extends AbstractBaseActivity implements ShareLinkListFragment.ShareLinkListListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // Only on first creation, because on recreation the manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new ShareLinkListFragment())
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getShareLinks();
    }

    public final void getShareLinks() {
        EvlevelOsService.Factory.getInstance().getShareLinks().enqueue(this, new FbxCallback<List<ShareLink>>() {
            @Override
            public void onSuccess(List<ShareLink> shareLinks) {
                ShareLinkListFragment fragment = (ShareLinkListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // findFragmentById returns null when no fragment is in the container, and the
                // result is then dropped.
                if (fragment != null) {
                    fragment.setItems(new ArrayList<>(shareLinks));
                }
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    @Override
    public boolean onShareLinkActionSelected(ShareLink link, MenuItem action) {
        if (action.getItemId() == R.id.share_link_delete) {
            showProgress();
            // The link to delete is named by its token alone.
            EvlevelOsService.Factory.getInstance().deleteShareLink(link.token).enqueue(this, new FbxCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    dismissProgress();
                    // The list is fetched again from the box rather than edited locally.
                    getShareLinks();
                }

                @Override
                public void onFailure(ApiException e) {
                    dismissProgress();
                    displayError(e);
                }
            });
            return true;
        }
        // Other actions are left unhandled.
        return false;
    }
}
