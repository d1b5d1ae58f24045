package fr.evlevel.android.fbxosapi;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

import fr.evlevel.android.fbxosapi.entity.OpenSessionResponse;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import okio.ByteString;

/**
 * One box: its identity, how to reach it, and the app's credentials on it. The session that the
 * client opens with these credentials is kept per box uid, so every configuration object of one
 * box shares it.
 */
public class FbxConfiguration {
    private static final HashMap<String, OpenSessionResponse.Result> sSessions = new HashMap<>();

    private String mUid;
    private String mName;
    private String mIp;
    private int mHttpPort;
    private String mApiBaseUrl;
    private String mApiDomain;
    private int mSecurePort;
    private boolean mSecure;
    private String mAppToken;
    private String mBoxModel;

    FbxConfiguration(String uid, String name, String ip, int httpPort, String apiBaseUrl, String boxModel) {
        mUid = uid;
        mName = name;
        mIp = ip;
        mHttpPort = httpPort;
        mApiBaseUrl = apiBaseUrl;
        mBoxModel = boxModel;
    }

    /**
     * Reads a box saved by saveToPreferences; an empty file gives an empty configuration.
     */
    public FbxConfiguration(SharedPreferences preferences) {
        mUid = preferences.getString("uid", null);
        mName = preferences.getString("name", "");
        mIp = preferences.getString("ip", null);
        mHttpPort = preferences.getInt("httpPort", 0);
        mApiBaseUrl = preferences.getString("apiBaseUrl", "/api/");
        mApiDomain = preferences.getString("apiDomain", null);
        mSecurePort = preferences.getInt("securePort", 0);
        mSecure = preferences.getBoolean("secure", false);
        mAppToken = preferences.getString("appToken", null);
        mBoxModel = preferences.getString("boxModel", null);
    }

    public void saveToPreferences(SharedPreferences preferences) {
        preferences.edit()
                .putString("uid", mUid)
                .putString("name", mName)
                .putString("ip", mIp)
                .putInt("httpPort", mHttpPort)
                .putString("apiBaseUrl", mApiBaseUrl)
                .putString("apiDomain", mApiDomain)
                .putInt("securePort", mSecurePort)
                .putBoolean("secure", mSecure)
                .putString("appToken", mAppToken)
                .putString("boxModel", mBoxModel)
                .commit();
    }

    public String getEvlevelUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIp() {
        return mIp;
    }

    public String getApiDomain() {
        return mApiDomain;
    }

    public int getSecurePort() {
        return mSecurePort;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void setSecure(boolean secure) {
        mSecure = secure;
    }

    public void setSecureConnectionInfo(String apiDomain, int securePort) {
        mApiDomain = apiDomain;
        mSecurePort = securePort;
        mSecure = true;
    }

    public boolean isConnectionInfoValid() {
        return !TextUtils.isEmpty(mApiDomain) && mSecurePort > 0;
    }

    /**
     * Over HTTPS through the box's domain when it is set, else over the local network.
     */
    public String getApiUrl() {
        if (mSecure && isConnectionInfoValid()) {
            return "https://" + mApiDomain + ":" + mSecurePort + mApiBaseUrl;
        }
        return "http://" + mIp + (mHttpPort > 0 ? ":" + mHttpPort : "") + mApiBaseUrl;
    }

    /**
     * This is the box that discovery found on the network the device is on.
     */
    public boolean isLocal() {
        return mUid != null && mUid.equals(EvlevelDiscoveryManager.getLocalEvlevelUid());
    }

    public boolean isAuthorized() {
        return mAppToken != null;
    }

    String getAppToken() {
        return mAppToken;
    }

    void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    public SystemConfiguration.ModelInfo.BoxName getBoxModel() {
        for (SystemConfiguration.ModelInfo.BoxName boxName : SystemConfiguration.ModelInfo.BoxName.values()) {
            if (boxName.name().equals(mBoxModel)) {
                return boxName;
            }
        }
        return null;
    }

    public OpenSessionResponse.Result getSession() {
        synchronized (sSessions) {
            return sSessions.get(mUid);
        }
    }

    void setSession(OpenSessionResponse.Result session) {
        synchronized (sSessions) {
            if (session == null) {
                sSessions.remove(mUid);
            } else {
                sSessions.put(mUid, session);
            }
        }
    }

    /**
     * A session is open with the box.
     */
    public boolean isConnected() {
        return getSession() != null;
    }

    /**
     * As the last session told; true when the box already has an admin password or nothing is
     * known yet.
     */
    public boolean isPasswordSet() {
        OpenSessionResponse.Result session = getSession();
        return session == null || session.passwordSet;
    }

    public boolean getPermission(String name) {
        OpenSessionResponse.Result session = getSession();
        return session != null && session.permissions != null && Boolean.TRUE.equals(session.permissions.get(name));
    }

    /**
     * The next request opens a new session, with the rights that the box grants then.
     */
    public void invalidateSession() {
        setSession(null);
    }

    /**
     * The admin password as it travels: the SHA-256, in hex, of salt1, the password and salt2.
     */
    public String saltPassword(String salt1, String salt2, String password) {
        return ByteString.encodeUtf8(salt1 + (password != null ? password : "") + salt2).sha256().hex();
    }
}
