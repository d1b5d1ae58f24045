package fr.evlevel.android.fbxosapi.requestdata;

import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;

/**
 * A custom Wi-Fi key to create, sent as its params. A null key is not sent.
 */
public class WifiCustomKeyData {
    public WifiCustomKey.Params params;

    public WifiCustomKeyData(String description, String key, int maxUseCount, long duration,
                             WifiCustomKey.Params.AccessType accessType) {
        params = new WifiCustomKey.Params();
        params.description = description;
        params.key = key;
        params.maxUseCount = maxUseCount;
        params.duration = duration;
        params.accessType = accessType;
    }
}
