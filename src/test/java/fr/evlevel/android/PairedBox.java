package fr.evlevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.MainEvlevelActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.fbxosapi.EvlevelDiscoveryManager;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.entity.Authorization;
import fr.evlevel.android.fbxosapi.requestdata.AuthorizeData;
import fr.evlevel.android.standin.Box;

/**
 * A stand-in box found on the network, paired (granted on the box) and made the current box, as
 * the box list leaves it.
 */
public final class PairedBox {
    public static Box start() throws Exception {
        // FileProvider keeps its roots from the first test; each test has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Box box = new Box().start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(EvlevelDiscoveryManager.PREF_BOX_ADDRESS, box.address()).commit();
        Configuration.clearInstance();
        pair(box);
        return box;
    }

    /**
     * The box that discovery finds at the address of the boxAddress setting.
     */
    public static FbxConfiguration discover() {
        List<FbxConfiguration> found = new ArrayList<>();
        new EvlevelDiscoveryManager().startEvlevelDiscovery(RuntimeEnvironment.getApplication(), new EvlevelDiscoveryManager.EvlevelDiscoveryCallback() {
            @Override
            public void onEvlevelDiscovered(List<FbxConfiguration> boxes) {
                found.addAll(boxes);
            }

            @Override
            public void onDiscoveryFailed(Exception e) {
                throw new AssertionError(e);
            }
        });
        Wait.until(() -> !found.isEmpty());
        return found.get(0);
    }

    /**
     * Pairs the box that discovery finds, granted on the box, and makes it current.
     */
    public static void pair(Box box) {
        Context context = RuntimeEnvironment.getApplication();
        // Made first: it starts the API client with the app's context.
        Configuration configuration = Configuration.getInstance(context);
        FbxConfiguration evlevel = discover();
        Wait.Reply<Authorization> authorization = new Wait.Reply<>();
        EvlevelOsService.Factory.getInstance(evlevel)
                .authorizeTracked(new AuthorizeData(context, "Compagnon", "1.0", "phone"))
                .enqueue(null, authorization);
        Wait.until(box::authorizing);
        box.grant();
        Wait.until(() -> authorization.done);
        configuration.addEvlevel(evlevel);
    }

    /**
     * Taps a tile of the dashboard, the app's first screen, and returns what it starts.
     */
    public static Intent openTile(TileService.Tile tile) {
        Configuration.getInstance(RuntimeEnvironment.getApplication()).setWizardSeen(true);
        MainEvlevelActivity main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
        GridView tiles = main.findViewById(R.id.dashboard_tiles);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (tiles.getAdapter().getItem(i) == tile) {
                tiles.performItemClick(null, i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("No tile " + tile);
    }
}
