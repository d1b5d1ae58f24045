/*
 * Runs the TV loading chain for its subclasses. startChannelListConnection asks for the TV status,
 * startChannelsRequest for the channel map, startBouquetsRequest for the bouquet list, and
 * startBouquetChannelsRequest for the chosen bouquet's channels. Each step starts from the success
 * of the one before. The status and the channels are kept in this activity's fields and the
 * channel map in the shared EntityCache, so later calls skip the network. Any failure shows the
 * error and ends the chain, and onBouquetFetched is then not called.
 */
package fr.evlevel.android.compagnon.tv;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.TVBouquet;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVStatus;

/**
 * Base of the TV screens. It loads the TV status and the channels of the bouquet once, keeps
 * them, and hands a copy of the channel list to onBouquetFetched on each
 * startChannelListConnection.
 */
public abstract class BaseTvActivity extends AbstractBaseActivity {
    /**
     * The bouquet whose channels are shown when none was chosen.
     */
    public static final String DEFAULT_BOUQUET_NAME = "Evlevel TV";

    /**
     * Set by the first successful status request. Together with mChannels, it lets
     * startChannelListConnection skip the network.
     */
    public TVStatus mTvStatus;
    public ArrayList<TVBouquetChannel> mChannels;
    /**
     * Created along with the activity, so its posts run on the activity's main thread.
     */
    public Handler mTvHandler = new Handler();

    @Override
    public boolean forceDefaultTheme() {
        return true;
    }

    /**
     * Always answers later, never within the call: callers replace their fragment just before and
     * the answer must find it attached.
     */
    public void startChannelListConnection() {
        // All three must be loaded for the fast path; otherwise the whole chain runs again, status
        // included.
        if (mTvStatus != null && mChannels != null && EntityCache.tvChannels != null) {
            mTvHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A post may run after the screen was closed; nothing is delivered then.
                    if (!isFinishing()) {
                        onBouquetFetched(new ArrayList<>(mChannels));
                    }
                }
            });
            return;
        }
        EvlevelOsService.Factory.getInstance().getTvStatus().enqueue(this, new FbxCallback<TVStatus>() {
            @Override
            public void onSuccess(TVStatus result) {
                mTvStatus = result;
                startChannelsRequest();
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    public final void startChannelsRequest() {
        // The channel map is shared by every screen through EntityCache, so once it is loaded it
        // is not asked for again.
        if (EntityCache.tvChannels != null) {
            startBouquetsRequest();
            return;
        }
        EvlevelOsService.Factory.getInstance().getTvChannels().enqueue(this, new FbxCallback<Map<String, TVChannel>>() {
            @Override
            public void onSuccess(Map<String, TVChannel> result) {
                // The answer is copied into a HashMap before it is stored in the cache.
                EntityCache.tvChannels = new HashMap<>(result);
                startBouquetsRequest();
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    public final void startBouquetsRequest() {
        EvlevelOsService.Factory.getInstance().getTvBouquets().enqueue(this, new FbxCallback<List<TVBouquet>>() {
            @Override
            public void onSuccess(List<TVBouquet> bouquets) {
                // The chosen bouquet if it still exists, else the default one, else the first.
                long selectedId = Configuration.getInstance(getApplicationContext()).getSelectedBouquetId();
                TVBouquet bouquet = null;

                // An id match wins at once, while a name match is kept only until then. With
                // bouquets of ids 1, 2 ("Evlevel TV") and 3 and a chosen id of 3, bouquet is 2
                // after the second one and 3 at the break; with a chosen id of 9 it stays 2.
                for (TVBouquet b : bouquets) {
                    if (b.id == selectedId) {
                        bouquet = b;
                        break;
                    }
                    // Only the first bouquet carrying the default name is kept.
                    if (bouquet == null && DEFAULT_BOUQUET_NAME.equals(b.name)) {
                        bouquet = b;
                    }
                }
                if (bouquet == null && !bouquets.isEmpty()) {
                    bouquet = bouquets.get(0);
                }
                if (bouquet == null) {
                    // With no bouquet at all, an empty list is delivered and kept, so later calls
                    // take the fast path too.
                    mChannels = new ArrayList<>();
                    onBouquetFetched(new ArrayList<>(mChannels));
                    return;
                }
                startBouquetChannelsRequest(bouquet.id);
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    public final void startBouquetChannelsRequest(long bouquetId) {
        EvlevelOsService.Factory.getInstance().getTvBouquetChannels(bouquetId).enqueue(this, new FbxCallback<List<TVBouquetChannel>>() {
            @Override
            public void onSuccess(List<TVBouquetChannel> channels) {
                // Each delivery is a fresh copy, so a subclass that sorts its list never reorders
                // mChannels.
                mChannels = new ArrayList<>(channels);
                onBouquetFetched(new ArrayList<>(mChannels));
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    /**
     * Receives a copy of the bouquet's channels; the caller may sort it.
     */
    public void onBouquetFetched(ArrayList<TVBouquetChannel> channels) {
    }
}
