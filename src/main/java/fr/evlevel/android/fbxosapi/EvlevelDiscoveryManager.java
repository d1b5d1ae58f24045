/*
 * Asks one configured address for the box's identity and reports the result to a callback on the
 * main thread. startEvlevelDiscovery reads the address setting and sends an api_info request on a
 * new OkHttp client. A usable reply becomes a one-entry list holding a FbxConfiguration for the
 * queried host and port. A transport error, a failed status or a reply without a uid goes to
 * onDiscoveryFailed instead. The uid of the last result is kept in a static field shared by all
 * instances, and stopEvlevelDiscovery cancels the request last started so its results are not
 * delivered.
 */
package fr.evlevel.android.fbxosapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds the box of the network the device is on, by asking the box address that the setting
 * "boxAddress" holds (the box's local name by default) for its identity.
 */
public class EvlevelDiscoveryManager {
    public static final String PREF_BOX_ADDRESS = "boxAddress";
    private static final String DEFAULT_BOX_ADDRESS = "http://evlevel.box/";

    /**
     * Static, so every manager and getLocalEvlevelUid see one value. It is written on OkHttp's
     * callback thread before the result is posted, so it changes even when a stopped discovery's
     * delivery is later dropped.
     */
    private static String sLocalEvlevelUid;

    /**
     * Handler on the main looper: both callback methods run there, never on OkHttp's thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The call last started, kept only so stopEvlevelDiscovery can cancel it.
     */
    private Call mCall;

    public interface EvlevelDiscoveryCallback {
        void onEvlevelDiscovered(List<FbxConfiguration> boxes);

        void onDiscoveryFailed(Exception e);
    }

    /**
     * The box's reply to the discovery request.
     */
    static class DiscoveryInfo {
        String uid;
        String deviceName;
        String boxModel;
        String apiBaseUrl;
    }

    /**
     * The uid of the box found by the last discovery, or null when none was found.
     */
    public static String getLocalEvlevelUid() {
        return sLocalEvlevelUid;
    }

    public void startEvlevelDiscovery(Context context, final EvlevelDiscoveryCallback callback) {
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BOX_ADDRESS, DEFAULT_BOX_ADDRESS);
        // resolve puts api_info after the address's last slash. With a trailing slash it becomes a
        // new last segment; without one it replaces the last segment. A malformed setting makes
        // HttpUrl.get throw here, before any request is made.
        final HttpUrl url = HttpUrl.get(address).resolve("api_info");
        mCall = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        // Local copy for the callbacks, so a later start that replaces mCall does not change which
        // call this request checks for cancellation.
        final Call call = mCall;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, final IOException e) {
                sLocalEvlevelUid = null;
                post(call, new Runnable() {
                    @Override
                    public void run() {
                        callback.onDiscoveryFailed(e);
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                DiscoveryInfo info = null;
                try {
                    // The shared Gson maps snake_case keys to these fields, for example
                    // device_name to deviceName and api_base_url to apiBaseUrl. An empty body
                    // gives null rather than an exception.
                    info = EvlevelOsService.Factory.gson.fromJson(response.body().string(), DiscoveryInfo.class);
                } catch (RuntimeException e) {
                    // Not a box: reported as a failure below.
                }
                // A reply with an error status, or one that parses but has no uid, is handled like
                // a transport failure, and that path also clears the stored uid.
                if (!response.isSuccessful() || info == null || info.uid == null) {
                    onFailure(c, new IOException("No box answers at " + url));
                    return;
                }
                sLocalEvlevelUid = info.uid;
                // Host and port come from the queried url, not from the reply. A missing device
                // name becomes an empty string.
                final FbxConfiguration box = new FbxConfiguration(info.uid, info.deviceName != null ? info.deviceName : "",
                        url.host(), url.port(), info.apiBaseUrl, info.boxModel);
                post(call, new Runnable() {
                    @Override
                    public void run() {
                        callback.onEvlevelDiscovered(Collections.singletonList(box));
                    }
                });
            }
        });
    }

    /**
     * Does nothing when no call is pending. Once it has run, post drops any result the cancelled
     * call still delivers.
     */
    public void stopEvlevelDiscovery() {
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
        }
    }

    /**
     * Results of a stopped discovery are dropped.
     */
    private void post(final Call call, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when the runnable runs, so a stop made after the
                // reply arrived but before delivery still drops it.
                if (!call.isCanceled()) {
                    runnable.run();
                }
            }
        });
    }
}
