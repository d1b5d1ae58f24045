package fr.evlevel.android.fbxosapi.requestdata;

import android.content.Context;

/**
 * Asks the box to authorize this app on this device; the user answers on the box.
 */
public class AuthorizeData {
    public String appId;
    public String appName;
    public String appVersion;
    public String deviceName;

    public AuthorizeData(Context context, String appName, String appVersion, String deviceName) {
        this.appId = context.getPackageName();
        this.appName = appName;
        this.appVersion = appVersion;
        this.deviceName = deviceName;
    }
}
