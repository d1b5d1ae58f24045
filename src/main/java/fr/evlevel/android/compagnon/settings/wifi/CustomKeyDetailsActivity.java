/*
 * Shows one Wi-Fi custom key passed in the extra "customKey" and lets the user open the devices
 * that use it. onCreate fills in the key, expiry and user list straight from the extra, then calls
 * loadNetwork. loadNetwork asks the box for its Wi-Fi networks, picks one, draws the QR code and
 * stores that network's access point in mApId. showStation depends on mApId to fetch a user's
 * station and open WifiStationDetailsActivity.
 */
package fr.evlevel.android.compagnon.settings.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.WifiConfiguration;
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;
import fr.evlevel.android.fbxosapi.entity.WifiStation;

/**
 * A Wi-Fi custom key (extra "customKey"): its key, validity and uses, a QR code to join the box's
 * Wi-Fi network with it, and the devices using it, each opening its Wi-Fi station details.
 */
public class CustomKeyDetailsActivity extends AbstractBaseActivity {
    /**
     * Read from the intent in onCreate and used again for the QR code's key.
     */
    public WifiCustomKey mCustomKey;
    /**
     * Access point of the network the key joins, known once the networks are loaded.
     */
    public int mApId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_key_details);

        mCustomKey = getIntent().getParcelableExtra("customKey");
        setTitle(mCustomKey.params.description);
        ((TextView) findViewById(R.id.key)).setText(mCustomKey.params.key);
        TextView expiry = findViewById(R.id.expiry);
        // A remaining value of 0 marks a key that never expires. Otherwise it is the number of
        // seconds left, and the expiry is now plus remaining × 1000 ms; for example, 3600 gives
        // one hour from now.
        if (mCustomKey.remaining == 0) {
            expiry.setText(R.string.wifi_custom_keys_permanent);
        } else {
            expiry.setText(getString(R.string.wifi_custom_keys_expire_date,
                    CustomKeyConfigurationFragment.DATE_FORMAT.format(new Date(System.currentTimeMillis() + mCustomKey.remaining * 1000))));
        }
        // A key without users shows a count of zero and an empty list; the same list backs the
        // click handler.
        final List<WifiCustomKey.User> users = mCustomKey.users != null ? mCustomKey.users : new ArrayList<WifiCustomKey.User>();
        ((TextView) findViewById(R.id.usercount)).setText(getString(R.string.wifi_custom_key_users, users.size(), mCustomKey.params.maxUseCount));

        // names is built in the order of users, so a list position indexes straight back into
        // users.
        ArrayList<String> names = new ArrayList<>();
        for (WifiCustomKey.User user : users) {
            names.add(user.hostname);
        }
        ListView list = findViewById(R.id.users);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showStation(users.get(position));
            }
        });

        loadNetwork();
    }

    /**
     * The QR code needs the name of the network: the main one, else the first active one.
     */
    public final void loadNetwork() {
        EvlevelOsService.Factory.getInstance().getWifiBss().enqueue(this, new FbxCallback<List<WifiConfiguration.Bss>>() {
            @Override
            public void onSuccess(List<WifiConfiguration.Bss> result) {
                WifiConfiguration.Bss network = null;
                for (WifiConfiguration.Bss bss : result) {
                    // Keeps the first active network and replaces it only with an active main one
                    // when the kept one is not main. Example: active secondary A, inactive B and
                    // active main C give C, while two active secondaries A and B give A.
                    if (bss.isWifiActive() && (network == null || bss.status.isMainBss && !network.status.isMainBss)) {
                        network = bss;
                    }
                }
                // With no active network, the SSID and QR code stay empty and mApId keeps its
                // previous value.
                if (network != null) {
                    mApId = network.phyId;
                    String ssid = network.getActiveBssParams().ssid;
                    ((TextView) findViewById(R.id.ssid)).setText(ssid);
                    // The QR code bitmap is drawn at the pixel size of a dimension resource, with
                    // the network's SSID and the key's key.
                    int size = getResources().getDimensionPixelSize(R.dimen.custom_key_qrcode_size);
                    ((ImageView) findViewById(R.id.qrcode)).setImageBitmap(
                            Utils.getWifiQrCode(ssid, mCustomKey.params.key, size).bitmap());
                }
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e);
            }
        });
    }

    /**
     * Looks up the user's station by MAC address on access point mApId, the value loadNetwork
     * sets. It then opens the station details with the same apId.
     */
    public final void showStation(WifiCustomKey.User user) {
        showProgress();
        EvlevelOsService.Factory.getInstance().getWifiAccessPointStation(mApId, user.host.getMacAddress())
                .enqueue(this, new FbxCallback<WifiStation>() {
                    @Override
                    public void onSuccess(WifiStation result) {
                        dismissProgress();
                        startActivity(new Intent(CustomKeyDetailsActivity.this, WifiStationDetailsActivity.class)
                                .putExtra("wifiStation", result)
                                .putExtra("apId", mApId));
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        dismissProgress();
                        displayError(e);
                    }
                });
    }
}
