/*
 * Static helpers shared across the app: readable sizes and rates from localized strings, IPv4
 * checks and conversions, image loading through the EvlevelOsFileService singleton, file downloads
 * into a DocumentFile, dialog padding, Wi-Fi QR codes and the startMyCanal launch flow. The three
 * download methods follow one path. Each resolves the destination document and enqueues a request
 * on EvlevelOsService, then hands a successful body to processDownload, which copies it off the
 * main thread and reports through the caller's FbxCallback. startMyCanal keeps a token cached in
 * Configuration, fetches it only when absent, and opens the view intent through its two-argument
 * overload.
 */
package fr.evlevel.android.compagnon.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.squareup.picasso.Target;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.ErrorCode;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsFileService;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.MetaImageParams;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.glxn.qrgen.android.QRCode;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class Utils {

    public static final Pattern mIpv4Pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    /**
     * Uses decimal units (1000, not 1024): 1500000 bytes reaches the mega branch and formats 1.5,
     * and 999 bytes falls through to the plural unit string.
     */
    public static String getFormatedFileSize(long fileSize, Context context) {
        if (fileSize >= 1000000000) {
            return context.getString(R.string.filesystem_size_giga, (float) fileSize / 1000000000.0);
        } else if (fileSize >= 1000000) {
            return context.getString(R.string.filesystem_size_mega, (float) fileSize / 1000000.0);
        } else if (fileSize >= 1000) {
            return context.getString(R.string.filesystem_size_kilo, (float) fileSize / 1000.0);
        } else {
            // The int cast only picks the plural form, which is safe here because this branch only
            // sees values below 1000; the full long is still passed as the format argument.
            return context.getResources().getQuantityString(R.plurals.filesystem_size_unit, (int) fileSize, fileSize);
        }
    }

    /**
     * Any rate below one million, even 500, uses the kilo string, so 500 formats as 0.5 rather
     * than in a smaller unit.
     */
    public static String getFormatedRate(long rate, Context context) {
        if (rate >= 1000000000) {
            return context.getString(R.string.filesystem_speed_giga, (float) rate / 1000000000.0);
        } else if (rate >= 1000000) {
            return context.getString(R.string.filesystem_speed_mega, (float) rate / 1000000.0);
        } else {
            return context.getString(R.string.filesystem_speed_kilo, (float) rate / 1000.0);
        }
    }

    /**
     * Same thresholds and kilo fallback as getFormatedRate, but with the bit-rate strings.
     */
    public static String getFormatedBitRate(long rate, Context context) {
        if (rate >= 1000000000) {
            return context.getString(R.string.filesystem_bit_rate_giga, (float) rate / 1000000000.0);
        } else if (rate >= 1000000) {
            return context.getString(R.string.filesystem_bit_rate_mega, (float) rate / 1000000.0);
        } else {
            return context.getString(R.string.filesystem_bit_rate_kilo, (float) rate / 1000.0);
        }
    }

    public static boolean isIntentResponding(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity can reach, so a true result means an implicit start should not fail for
        // lack of a handler.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, or "" if none is found or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            // Upper-casing affects only the hex letters of IPv6 addresses; the
                            // IPv4 form has none.
                            String sAddr = addr.getHostAddress().toUpperCase();
                            // Any address that fails the IPv4 check is treated as IPv6 when
                            // useIPv4 is false.
                            boolean isIPv4 = Utils.validIPv4(sAddr);
                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                    return delim<0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }
            }
        } catch (Exception ignored) { } // exceptions are ignored
        // Reached both when no address matched and after any exception, so callers cannot tell the
        // two apart.
        return "";
    }

    public static boolean validIPv4(final String ip) {
        // A null, empty or out-of-range trimmed length (below 6 or above 15 characters) is
        // rejected before the pattern is tried.
        if (ip == null || ip.isEmpty() || ip.trim().length() < 6 | ip.trim().length() > 15)
            return false;
        try {
            // The pattern is matched against the trimmed text, so surrounding whitespace is
            // tolerated.
            return mIpv4Pattern.matcher(ip.trim()).matches();
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    /**
     * Expects exactly four dot-separated decimal parts; fewer parts throw
     * ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
     */
    public static long ipToLong(String ipAddress) {
        long result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddressInArray[3 - i]);
            result |= ip << (i * 8);
        }
        return result;
    }

    public static String longToIp(final long ipAddress) {
        return ( ipAddress >> 24 & 0xFF) + "." +
               ((ipAddress >> 16 & 0xFF)) + "." +
               ((ipAddress >> 8 & 0xFF)) + "." +
               ( ipAddress & 0xFF);
    }

    /**
     * Every ImageView or Target overload without sizes passes 0 as width and height down to the
     * service call.
     */
    public static void loadImage(Context context, String url, ImageView into) {
        loadImage(context, url, into, Configuration.getInstance(context));
    }

    public static void loadImage(Context context, String url, Target into) {
        loadImage(context, url, into, 0, 0, Configuration.getInstance(context));
    }

    public static void loadImage(Context context, String url, ImageView into, Configuration configuration) {
        loadImage(context, url, into, 0, configuration);
    }

    /**
     * A single size is used for both width and height.
     */
    public static void loadImage(Context context, String url, ImageView into, int size, Configuration configuration) {
        loadImage(context, url, into, size, size, configuration);
    }
        
    /**
     * The file service instance comes from the factory for the Evlevel held by the given
     * Configuration, so a caller can target a different Configuration than the default one.
     */
    public static void loadImage(Context context, String url, ImageView into, int width, int height, Configuration configuration) {
        EvlevelOsFileService.Factory.getInstance(context, configuration.getEvlevel()).loadImage(url, into, width, height);
    }

    public static void loadImage(Context context, String url, Target into, int width, int height, Configuration configuration) {
        EvlevelOsFileService.Factory.getInstance(context, configuration.getEvlevel()).loadImage(url, into, width, height);
    }

    /**
     * Loads an image from inside an EvlevelFile via innerpath, with one size value rather than
     * width and height.
     */
    public static void loadImage(Context context, EvlevelFile file, ImageView into, String innerpath, int size, Configuration configuration) {
        EvlevelOsFileService.Factory.getInstance(context, configuration.getEvlevel()).loadImage(file, into, innerpath, size);
    }


    /**
     * The target is an untyped Object and is passed through unchanged to loadMetaImage; the
     * Configuration is always the default instance.
     */
    public static void loadImage(Context context, String url, MetaImageParams metaImageParams, Object target, int width, int height) {
        EvlevelOsFileService.Factory.getInstance(context, Configuration.getInstance(context).getEvlevel()).loadMetaImage(url, metaImageParams, target, width, height);
    }

    public static void loadImage(Context context, String path, MetaImageParams metaImageParams, Object target) {
        loadImage(context, path, metaImageParams, target, 0, 0);
    }

    /**
     * Called once per chunk written, with the running byte count and the length reported by the
     * response body.
     */
    public interface DownloadProgressListener {
        void onProgress(long downloaded, long total);
    }

    /**
     * The returned Call comes from enqueue, so the caller can keep it to cancel the transfer.
     */
    public static Call downloadEvlevelFile(final Context context, EvlevelFile file, DocumentFile destinationFile, final FbxCallback<Uri> fbxCallback, final DownloadProgressListener downloadListener) {
        final DocumentFile finalDestinationFile;
        // A directory destination gets a new child named after the remote file and typed with its
        // mimetype; any other document is written over directly.
        if (destinationFile.isDirectory()) {
            finalDestinationFile = destinationFile.createFile(file.mimetype, file.name);
        } else {
            finalDestinationFile = destinationFile;
        }
        // Only the success path writes anything; a request failure is forwarded to fbxCallback
        // untouched and the destination stays as created.
        return EvlevelOsService.Factory.getInstance().downloadFile(file.path).enqueue(new FbxCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                processDownload(context, responseBody, finalDestinationFile, fbxCallback, downloadListener);
            }

            @Override
            public void onFailure(ApiException exception) {
                fbxCallback.onFailure(exception);
            }
        });
    }

    /**
     * Same flow as downloadEvlevelFile, but the request goes through downloadCameraFile.
     */
    public static Call downloadCameraFile(final Context context, EvlevelFile file, DocumentFile destinationFile, final FbxCallback<Uri> fbxCallback, final DownloadProgressListener downloadListener) {
        final DocumentFile finalDestinationFile;
        if (destinationFile.isDirectory()) {
            finalDestinationFile = destinationFile.createFile(file.mimetype, file.name);
        } else {
            finalDestinationFile = destinationFile;
        }
        return EvlevelOsService.Factory.getInstance().downloadCameraFile(file.path).enqueue(new FbxCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                processDownload(context, responseBody, finalDestinationFile, fbxCallback, downloadListener);
            }

            @Override
            public void onFailure(ApiException exception) {
                fbxCallback.onFailure(exception);
            }
        });
    }

    /**
     * The remote call needs only the login and vpnParam; the file name is built from the same two
     * values.
     */
    public static Call downloadUserVpnConfiguration(final Context context, final String login, final String vpnParam, DocumentFile destinationFile, final FbxCallback<Uri> fbxCallback, final DownloadProgressListener downloadListener) {
        final DocumentFile finalDestinationFile;
        if (destinationFile.isDirectory()) {
            // For login "user1" and vpnParam "udp" the new file is "config_user1_udp.ovpn", typed
            // as text/plain.
            finalDestinationFile = destinationFile.createFile("text/plain", "config_"+login+"_"+ vpnParam +".ovpn");
        } else {
            finalDestinationFile = destinationFile;
        }
        return EvlevelOsService.Factory.getInstance().downloadVpnUserConfiguration(login, vpnParam).enqueue(new FbxCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                processDownload(context, result, finalDestinationFile, fbxCallback, downloadListener);
            }

            @Override
            public void onFailure(ApiException exception) {
                fbxCallback.onFailure(exception);
            }
        });
    }

    /**
     * Both callbacks run on the AsyncTask worker thread, not the main thread, so UI work inside
     * them must be posted back by the caller.
     */
    public static void processDownload(final Context context, final ResponseBody responseBody, final DocumentFile destinationFile, final FbxCallback<Uri> fbxCallback, final DownloadProgressListener downloadListener) {
        AsyncTask<Void, Void, Void> processDownloadAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // OkHttp reports -1 when the length is unknown, and that value is passed to the
                // listener as the total unchanged.
                long length = responseBody.contentLength();
                // The streams are closed as well when reading or writing fails.
                try (OutputStream os = context.getContentResolver().openOutputStream(destinationFile.getUri());
                     InputStream is = responseBody.byteStream()) {
                    byte[] buffer = new byte[2048];
                    long done = 0;
                    int read;
                    // read returns -1 at end of stream, which ends the loop; with a 2048-byte
                    // buffer a 5000-byte body takes three writes of 2048, 2048 and 904 bytes.
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                        // done is only counted when a listener exists, because nothing else reads
                        // it.
                        if (downloadListener != null) {
                            done += read;
                            downloadListener.onProgress(done, length);
                        }
                    }
                    is.close();
                    os.close();
                    // Success is reported only after the whole body has been copied and both
                    // streams closed.
                    fbxCallback.onSuccess(destinationFile.getUri());
                } catch (IOException e) {
                    // IOException is reshaped into an ApiException whose first argument is the
                    // exception's simple class name and whose second is its localized message.
                    fbxCallback.onFailure(new ApiException(e.getClass().getSimpleName(), e.getLocalizedMessage()));
                }
                return null;
            }
        };
        // execute runs the task on AsyncTask's default executor, so downloads started this way are
        // processed one after another.
        processDownloadAsyncTask.execute((Void) null);
    }

    /**
     * Wraps the view in a FrameLayout padded equally on all four sides by the dialog dimension,
     * for use as a dialog's custom content.
     */
    public static View makeDialogCustomView(View view) {
        int padding = (int) view.getResources().getDimension(R.dimen.dialog_custom_view_padding);
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setPadding(padding, padding, padding, padding);
        // addView throws IllegalStateException if the view already has a parent, so pass a view
        // that is not yet attached.
        frame.addView(view);
        return frame;
    }

    public static QRCode getWifiQrCode(String ssid, String password, int size) {
        // Backslashes are escaped first so the backslashes added for ';' and ':' are not doubled
        // again; "a;b" becomes "a\;b".
        String escapedSsid = ssid.replace("\\", "\\\\").replace(";", "\\;").replace(":", "\\:");
        if (!TextUtils.isEmpty(password)) {
            String escapedPassword = password.replace("\\", "\\\\").replace(";", "\\;").replace(":", "\\:");
            // The payload takes the form WIFI:S:<ssid>;T:WPA;P:<password>;; and the code is
            // square, size by size.
            return QRCode.from("WIFI:S:" + escapedSsid + ";T:WPA;P:" + escapedPassword + ";;").withSize(size, size);
        } else {
            // An empty or null password omits the P field but still declares WPA.
            return QRCode.from("WIFI:S:" + escapedSsid + ";T:WPA;;").withSize(size, size);
        }
    }

    /**
     * A token cached in Configuration is reused as is, and the network is only asked when none is
     * stored.
     */
    public static void startMyCanal(final Context context) {
        String token = Configuration.getInstance(context.getApplicationContext()).getMyCanalToken();
        if (token == null) {
            EvlevelOsService.Factory.getInstance().getMyCanalToken().enqueue(new FbxCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The fetched token is stored before launching, so later calls take the cached
                    // branch.
                    Configuration.getInstance(context.getApplicationContext()).setMyCanalToken(result);
                    startMyCanal(context, result);
                }

                @Override
                public void onFailure(ApiException exception) {
                    // For ERR_031 the user's saved choice decides between opening the page without
                    // a token and asking first; this branch then also reaches the error display
                    // below.
                    if (exception.errorCode == ErrorCode.ERR_031) {
                        if (Configuration.getInstance(context.getApplicationContext()).skipAskStartMyCanal()) {
                            startMyCanal(context, null);
                        } else {
                            askStartCanal(context);
                        }
                    } else if (exception.errorCode == ErrorCode.invalid_request) {
                        // invalid_request leads to the reboot prompt instead of an error; OK only
                        // shows a confirmation toast and Cancel does nothing.
                        Configuration.getInstance(context.getApplicationContext()).needReboot(context, new Configuration.AskRebootListener() {
                            @Override
                            public void onOk() {
                                Toast.makeText(context, R.string.pref_reboot_confirmation_toast, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        // Returning here skips the error display for the reboot case.
                        return;
                    } else {
                        // Any other code is rewrapped as ERR_031, and its message is prefixed with
                        // the original code.
                        exception = new ApiException(ErrorCode.ERR_031, exception.errorCode + " " + context.getString(R.string.error_mycanal_no_subscription));
                    }

                    // Errors are only shown when the context is an AbstractBaseActivity; otherwise
                    // they are dropped silently.
                    if (context instanceof AbstractBaseActivity) {
                        ((AbstractBaseActivity)context).displayError(exception);
                    }
                }
            });
        } else {
            startMyCanal(context, token);
        }
    }

    /**
     * OK opens the page once without a token, Cancel does nothing, and the neutral button also
     * stores the skip flag that startMyCanal checks for ERR_031.
     */
    public static void askStartCanal(final Context context) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.error_mycanal_no_subscription_title)
            .setMessage(R.string.error_mycanal_no_subscription_message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> startMyCanal(context, null))
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.error_mycanal_no_subscription_button_always, (dialog, which) -> {
                // Saving the flag before launching means the next ERR_031 goes straight to the
                // page without this dialog.
                Configuration.getInstance(context.getApplicationContext()).setSkipAskStartMyCanal(true);
                startMyCanal(context, null);
            })
            .show();
    }

    /**
     * Opens the live page in any app that handles ACTION_VIEW, passing the token as the code query
     * parameter when one is given.
     */
    public static void startMyCanal(Context context, String token) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (token != null) {
            intent.setData(Uri.parse("https://www.mycanal.fr/live?sp=FREE&code="+token));
        } else {
            intent.setData(Uri.parse("https://www.mycanal.fr/live"));
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
