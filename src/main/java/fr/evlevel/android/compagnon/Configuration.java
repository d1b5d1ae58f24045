/*
 * Keeps one shared Configuration and stores the app's settings in SharedPreferences. App-wide
 * values go in the default preferences, and per-box values go in a private file named after an
 * Evlevel uid. getInstance builds the object and calls init, which runs loadCurrentEvlevel. That
 * method reads the stored current uid, rebuilds an FbxConfiguration from that uid's file,
 * initialises both API services and logs the board type. addEvlevel, setCurrentEvlevel and
 * deleteEvlevelConfiguration keep the registered-uid set and the current uid consistent. The
 * per-box getters fall back to null, false or a default when no Evlevel is selected, and the class
 * also shows the password and reboot dialogs.
 */
package fr.evlevel.android.compagnon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import fr.evlevel.android.compagnon.automation.LightPreset;
import fr.evlevel.android.compagnon.downloads.RssFeedsFragment;
import fr.evlevel.android.compagnon.files.FileBrowserActivity;
import fr.evlevel.android.compagnon.files.FileListFragment;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.compagnon.tv.EvlevelPlayerManager;
import fr.evlevel.android.compagnon.tv.TVRecordsActivity;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.EvlevelDiscoveryManager;
import fr.evlevel.android.fbxosapi.EvlevelOsFileService;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.InitPasswordData;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Nearly every accessor picks one of two stores: getPreferences() for app-wide keys, or
 * getPreferences(uid) for keys scoped to the current Evlevel. Most per-box methods silently do
 * nothing, or return a fallback, while mCurrentEvlevel is null.
 */
public class Configuration {
    /**
     * Set by the first getInstance call and reset to null by clearInstance; it is public and
     * static, so any code can replace it directly.
     */
    public static Configuration mInstance;
    /**
     * Null while no uid is stored under currentEvlevelUid, or after the current Evlevel has been
     * deleted; per-box methods test this before touching a preferences file.
     */
    public FbxConfiguration mCurrentEvlevel;
    public Context mContext;
    /**
     * Held only in memory and reapplied by setSecure(false) each time the current config is
     * rebuilt or its HTTPS info is saved; it is never written to preferences.
     */
    public boolean mForceUnsecure;
    /**
     * True only on objects built by obtainEvlevelConfig; it makes the no-argument getPreferences
     * throw.
     */
    public boolean mSpecific = false;
    /**
     * Cleared on every loadCurrentEvlevel, so it always belongs to the current Evlevel or is null.
     */
    public SystemConfiguration mSystemConfiguration = null;
    /**
     * Kept only in memory by this class, so an instance created after clearInstance starts with an
     * empty list.
     */
    public ArrayList<LightPreset> mLightPresets = new ArrayList<>();

    public Configuration(Context context) {
        mContext = context;
    }

    /**
     * The first call builds the singleton and loads the current Evlevel; later calls only swap
     * mContext, so dialogs, toasts and string lookups afterwards use the most recent caller's
     * context. A caller without one, such as a detached fragment, keeps the previous context.
     */
    public static Configuration getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Configuration(context);
            mInstance.init();
        } else if (context != null) {
            mInstance.mContext = context;
        }
        return mInstance;
    }

    /**
     * The next getInstance call builds a fresh instance and reloads the current Evlevel from
     * preferences.
     */
    public static void clearInstance() {
        mInstance = null;
    }

    public FbxConfiguration getEvlevel() {
        return mCurrentEvlevel;
    }

    /**
     * Builds a separate Configuration bound to one Evlevel. It is not the singleton, its init is
     * never called, and since mSpecific is set, any method that reads app-wide preferences, such
     * as the TV quality and source getters, throws UnsupportedOperationException on it.
     */
    public Configuration obtainEvlevelConfig(String uid) {
        if (uid == null) return null;

        Configuration obtained = new Configuration(mContext);
        // The uid's file is read as stored, so the force-unsecure override of the singleton is not
        // applied to this copy, and its services are not initialised.
        obtained.mCurrentEvlevel = new FbxConfiguration(getPreferences(uid));
        obtained.mSpecific = true;
        return obtained;
    }

    // Instance methods
    public final void init() {
        // Calling this twice reloads from preferences and resets the cached system configuration
        // and the selected player each time.
        loadCurrentEvlevel();
    }

    /**
     * App-wide preferences; a specific configuration has no access to them so its reads and writes
     * stay inside the one Evlevel file.
     */
    public SharedPreferences getPreferences() {
        if (mSpecific) {
            throw new UnsupportedOperationException("This configuration is specific to one Evlevel");
        }
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Per-Evlevel settings live in a private preferences file named after the Evlevel uid.
     */
    public SharedPreferences getPreferences(String evlevelUid) {
        return mContext.getSharedPreferences(evlevelUid, Context.MODE_PRIVATE);
    }


    /**
     * Lazily retries loading when no Evlevel is held, so a uid committed by another path is picked
     * up. A local box counts as usable even without valid remote connection info.
     */
    public boolean checkCurrentEvlevel() {
        if (mCurrentEvlevel == null) loadCurrentEvlevel();
        return mCurrentEvlevel != null && (mCurrentEvlevel.isConnectionInfoValid() || mCurrentEvlevel.isLocal());
    }

    /**
     * A null argument re-saves the current Evlevel. The set from getStringSet must not be modified
     * in place, hence the copy. The current Evlevel is then rebuilt from the saved preferences
     * rather than kept as the passed object.
     */
    public void addEvlevel(FbxConfiguration evlevel) {
        if (evlevel == null) evlevel = mCurrentEvlevel;

        // Written first so that the reload triggered by setCurrentEvlevel finds the data in the
        // uid's file.
        evlevel.saveToPreferences(getPreferences(evlevel.getEvlevelUid()));

        Set<String> registered = getRegisteredFreeboxes();
        registered = new HashSet<>(registered);
        // Adding an uid that is already registered leaves the set unchanged, so re-adding a known
        // box only refreshes its saved data.
        registered.add(evlevel.getEvlevelUid());
        getPreferences()
                .edit()
                .putStringSet("registeredFreeboxes", registered)
                .commit();

        // Makes the added box current; this reloads it from disk and reinitialises the services
        // with it.
        setCurrentEvlevel(evlevel.getEvlevelUid());
    }

    /**
     * Resets the cached system configuration and selected player first, so nothing from the
     * previous Evlevel outlives a switch. Services are initialised even when no Evlevel is
     * selected, with a null configuration.
     */
    public void loadCurrentEvlevel() {
        mSystemConfiguration = null;
        // Clears the player choice before the new box's services exist, so no player from another
        // box stays selected.
        EvlevelPlayerManager.INSTANCE.setSelectedPlayer(null);
        String currentUid = getPreferences().getString("currentEvlevelUid", null);
        if (currentUid == null) {
            mCurrentEvlevel = null;
            initServices();
        } else {
            mCurrentEvlevel = new FbxConfiguration(getPreferences(currentUid));
            // Reapplied after every rebuild because the preferences file still holds the box's own
            // secure flag.
            if (mForceUnsecure) {
                mCurrentEvlevel.setSecure(false);
            }
            // Services must be ready before getBoardName, whose fallback reads from the freshly
            // built configuration.
            initServices();
            SystemConfiguration.ModelInfo.BoxName boardName = getBoardName();
            if (boardName != null) {
                // Only the listed board names are reported; any other BoxName value logs no
                // connection event.
                switch (boardName) {
                    case mini_1:
                    case mini_2:
                        Analytics.INSTANCE.logBoxConnection(Analytics.BoxNameValue.Mini);
                        break;
                    case onebox_1:
                    case onebox_2:
                        Analytics.INSTANCE.logBoxConnection(Analytics.BoxNameValue.One);
                        break;
                    case revolution_1:
                    case revolution_2:
                        Analytics.INSTANCE.logBoxConnection(Analytics.BoxNameValue.Revolution);
                        break;
                    case v7:
                        Analytics.INSTANCE.logBoxConnection(Analytics.BoxNameValue.Delta);
                        break;
                    case v8:
                        Analytics.INSTANCE.logBoxConnection(Analytics.BoxNameValue.Pop);
                        break;
                }
            }
        }
    }

    /**
     * Both services get the same configuration object and the app name. When no Evlevel is current
     * they receive null, which is how they are reset after a deselect.
     */
    public void initServices() {
        // Set services urls
        EvlevelOsService.Factory.initService(mContext, mCurrentEvlevel, mContext.getString(R.string.app_name), true);
        EvlevelOsFileService.Factory.initService(mContext, mCurrentEvlevel, mContext.getString(R.string.app_name), true);
    }

    /**
     * commit writes before returning, so the value loadCurrentEvlevel reads back is already on
     * disk.
     */
    public void setCurrentEvlevel(String uid) {
        getPreferences()
                .edit()
                .putString("currentEvlevelUid", uid)
                .commit();
        // Reloading rebuilds the config and services for the new uid; the clipboard is cleared
        // afterwards so file paths copied on the old box are not pasted into the new one.
        loadCurrentEvlevel();
        // Clear clipboard on evlevel change
        FileBrowserActivity.Clipboard.getInstance().clear();
    }

    public void setEvlevelHttpsConfig(String domain, int port) {
        if (mCurrentEvlevel != null) {
            mCurrentEvlevel.setSecureConnectionInfo(domain, port);
            FbxLog.d("HTTPS", "Api domain : " + domain);
            // The save happens before the force-unsecure flag is applied, so the file keeps the
            // secure settings and only the in-memory object is downgraded.
            mCurrentEvlevel.saveToPreferences(getPreferences(getEvlevelUid()));
            if (mForceUnsecure) {
                mCurrentEvlevel.setSecure(false);
            }
        }
    }

    /**
     * Only the in-memory flag and the current object change; turning security back on does not set
     * secure to true again, that only happens on the next loadCurrentEvlevel, which rebuilds the
     * config from preferences. Services are not reinitialised here.
     */
    public void setSecurityEnabled(boolean enable) {
        mForceUnsecure = !enable;
        if (mCurrentEvlevel != null && mForceUnsecure) {
            mCurrentEvlevel.setSecure(false);
        }
    }

    /**
     * Compares against the uid reported by discovery; null is never local, even if discovery also
     * has no uid.
     */
    public static boolean isLocalEvlevel(String uid) {
        return uid != null && uid.equals(EvlevelDiscoveryManager.getLocalEvlevelUid());
    }

    /**
     * Only checks that discovery found a box on the network, not that the current Evlevel is that
     * box.
     */
    public static boolean isConnectedOnLocalEvlevel() {
        return EvlevelDiscoveryManager.getLocalEvlevelUid() != null;
    }

    /**
     * Returns the current Evlevel only when it is the local one and connected; otherwise a config
     * read from the local uid's file, which is empty if that box was never registered. Null when
     * no local Evlevel is found.
     */
    public FbxConfiguration getLocalEvlevel() {
        if (isConnectedOnLocalEvlevel()) {
            if (isAuthenticatedOnLocalEvlevel()) {
                return mCurrentEvlevel;
            }
            return new FbxConfiguration(getPreferences(EvlevelDiscoveryManager.getLocalEvlevelUid()));
        }
        return null;
    }

    /**
     * The set returned by SharedPreferences must not be changed in place; callers that edit it
     * copy it first, as addEvlevel and deleteEvlevelConfiguration do.
     */
    public Set<String> getRegisteredFreeboxes() {
        return getPreferences().getStringSet("registeredFreeboxes", new HashSet<String>(0));
    }

    /**
     * Each uid's file is read into a new FbxConfiguration, and the list is then ordered by name
     * with String.compareTo. That ordering is case-sensitive, so a box named "Salon" sorts before
     * one named "bureau".
     */
    public List<FbxConfiguration> getRegisteredFreeboxesList() {
        Set<String> ids = getRegisteredFreeboxes();

        List<FbxConfiguration> list = new ArrayList<>(ids.size());
        for (String id : ids) {
            list.add(new FbxConfiguration(getPreferences(id)));
        }

        Collections.sort(list, new Comparator<FbxConfiguration>() {
            @Override
            public int compare(FbxConfiguration lhs, FbxConfiguration rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return list;
    }

    public String getEvlevelName() {
        if (mCurrentEvlevel != null) {
            return mCurrentEvlevel.getName();
        }
        return null;
    }

    /**
     * Renames in memory and saves the whole configuration back to the current uid's file; with no
     * current Evlevel the call is ignored.
     */
    public void setEvlevelName(String name) {
        if (mCurrentEvlevel != null) {
            mCurrentEvlevel.setName(name);
            mCurrentEvlevel.saveToPreferences(getPreferences(getEvlevelUid()));
        }
    }

    public boolean isLocal() {
        return mCurrentEvlevel != null && mCurrentEvlevel.isLocal();
    }

    public String getEvlevelUid() {
        if (mCurrentEvlevel != null) {
            return mCurrentEvlevel.getEvlevelUid();
        }
        return null;
    }

    public String getEvlevelIp() {
        if (mCurrentEvlevel != null) {
            return mCurrentEvlevel.getIp();
        }
        return null;
    }

    /**
     * The sync setters below all write to the current uid's file with commit, so each box keeps
     * its own sync settings. Each one is ignored when no Evlevel is selected.
     */
    public void setPhotoAutoSync(boolean enable) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putBoolean(mContext.getString(R.string.pref_key_photo_sync_auto), enable)
                    .commit();
        }
    }

    public void setVideoSyncEnabled(boolean enable) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putBoolean(mContext.getString(R.string.pref_key_photo_sync_video), enable)
                    .commit();
        }
    }

    public void setPhotoSyncWifiOnly(boolean wifiOnly) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putBoolean(mContext.getString(R.string.pref_key_photo_sync_wifi_only), wifiOnly)
                    .commit();
        }
    }

    public void setPhotoSyncPath(String path) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(mContext.getString(R.string.pref_key_photo_sync_path), path)
                    .commit();
        }
    }

    /**
     * date must be non-null; it is stored as epoch milliseconds and read back by
     * getLastPhotoSyncDate.
     */
    public void setLastPhotoSyncDate(Date date) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putLong(mContext.getString(R.string.pref_key_photo_sync_now), date.getTime())
                    .commit();
        }
    }

    public boolean isPhotoAutoSync() {
        return mCurrentEvlevel != null && getPreferences(mCurrentEvlevel.getEvlevelUid())
                .getBoolean(mContext.getString(R.string.pref_key_photo_sync_auto), false);
    }

    public boolean isVideoSyncEnabled() {
        if (mCurrentEvlevel != null) {
            return getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .getBoolean(mContext.getString(R.string.pref_key_photo_sync_video), false);
        }
        return false;
    }

    public boolean isPhotoSyncWifiOnly() {
        return mCurrentEvlevel != null && getPreferences(mCurrentEvlevel.getEvlevelUid())
                .getBoolean(mContext.getString(R.string.pref_key_photo_sync_wifi_only), false);
    }

    /**
     * When nothing is stored, the default folder ends with Build.MODEL, so phones of different
     * models sync into separate folders by default.
     */
    public String getPhotoSyncPath() {
        if (mCurrentEvlevel != null) {
            String model = Build.MODEL;
            String defaultPath = "/Disque dur/Photos/" + model;
            String photoSyncPath = mContext.getString(R.string.pref_key_photo_sync_path);
            return getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(photoSyncPath, defaultPath);
        }
        return null;
    }

    /**
     * Returns the epoch when no sync was ever recorded, and null when no Evlevel is selected.
     */
    public Date getLastPhotoSyncDate() {
        if (mCurrentEvlevel != null) {
            long date = getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .getLong(mContext.getString(R.string.pref_key_photo_sync_now), 0L);
            return new Date(date);
        }
        return null;
    }

    /**
     * The copy is needed because the stored set must not be changed in place. Enabling an id that
     * is already present, or disabling one that is absent, writes the set back unchanged.
     */
    public void setPhotoBucketSync(String bucketId, boolean enable) {
        if (mCurrentEvlevel != null) {
            SharedPreferences prefs = getPreferences(mCurrentEvlevel.getEvlevelUid());
            Set<String> buckets = prefs.getStringSet("photoSyncBuckets", new HashSet<String>(0));
            buckets = new HashSet<>(buckets);
            if (enable) {
                buckets.add(bucketId);
            } else {
                buckets.remove(bucketId);
            }
            prefs.edit()
                    .putStringSet("photoSyncBuckets", buckets)
                    .commit();
        }
    }

    /**
     * Null when no Evlevel is selected, an empty set when none were chosen.
     */
    public Set<String> getSyncedPhotoBuckets() {
        if (mCurrentEvlevel != null) {
            return getPreferences(mCurrentEvlevel.getEvlevelUid()).getStringSet("photoSyncBuckets", new HashSet<String>(0));
        }
        return null;
    }

    /**
     * Returns a fixed default folder until a path is saved for this box, and null when no Evlevel
     * is selected.
     */
    public String getUploadDestinationPath() {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_upload_destination);
            return getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(key, "/Disque dur/Téléchargements/");
        }
        return null;
    }

    public void setUploadDestinationPath(String path) {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_upload_destination);
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(key, path)
                    .commit();
        }
    }

    /**
     * -1 means no bouquet was chosen or no Evlevel is selected.
     */
    public long getSelectedBouquetId() {
        if (mCurrentEvlevel != null) {
            return getPreferences(mCurrentEvlevel.getEvlevelUid()).getLong("selectedBouquetId", -1);
        }
        return -1;
    }

    /**
     * Stores the constant's name(), which getDefaultTVQuality turns back into the enum with
     * valueOf.
     */
    public void setDefaultTVQuality(TVBouquetChannel.Stream.Quality quality) {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_tv_default_quality);

            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(key, quality.name())
                    .commit();
        }
    }

    /**
     * Lookup order: the Evlevel file, then the app-wide value, then auto. valueOf throws
     * IllegalArgumentException if the stored name no longer matches a constant.
     */
    public TVBouquetChannel.Stream.Quality getDefaultTVQuality() {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_tv_default_quality);
            String defaultOverall = getPreferences().getString(key, TVBouquetChannel.Stream.Quality.auto.name());
            String name = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(key, defaultOverall);
            return TVBouquetChannel.Stream.Quality.valueOf(name);
        }
        return TVBouquetChannel.Stream.Quality.auto;
    }

    public void setDefaultTVSource(TVBouquetChannel.Stream.Type type) {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_tv_default_source);

            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(key, type.name())
                    .commit();
        }
    }

    /**
     * Same fallback chain as getDefaultTVQuality: the Evlevel file, then the app-wide value, then
     * auto.
     */
    public TVBouquetChannel.Stream.Type getDefaultTVSource() {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_tv_default_source);
            String defaultOverall = getPreferences().getString(key, TVBouquetChannel.Stream.Type.auto.name());
            String name = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(key, defaultOverall);
            return TVBouquetChannel.Stream.Type.valueOf(name);
        }
        return TVBouquetChannel.Stream.Type.auto;
    }

    /**
     * App-wide setting that defaults to true when never written.
     */
    public boolean isHLSEnabled() {
        return getPreferences().getBoolean(mContext.getString(R.string.pref_key_tv_hls), true);
    }

    /**
     * isLocal already guarantees mCurrentEvlevel is not null before isConnected is called.
     */
    public boolean isAuthenticatedOnLocalEvlevel() {
        return isLocal() && mCurrentEvlevel.isConnected();
    }

    /**
     * Clears the per-Evlevel file, unregisters the uid and, when it is the current one, forgets it
     * too; services are not reinitialised here, only the uid's service configuration is dropped.
     */
    public void deleteEvlevelConfiguration(String evlevelUid) {
        // Empties the uid's file instead of deleting it, so a later FbxConfiguration built from
        // the same uid reads an empty store.
        getPreferences(evlevelUid).edit().clear().commit();

        Set<String> registeredFreeboxes = getRegisteredFreeboxes();
        registeredFreeboxes = new HashSet<>(registeredFreeboxes);
        registeredFreeboxes.remove(evlevelUid);
        getPreferences()
                .edit()
                .putStringSet("registeredFreeboxes", registeredFreeboxes)
                .commit();

        // The current uid is forgotten only when it matches, so deleting another box keeps the
        // current selection intact.
        if (mCurrentEvlevel != null && evlevelUid.equals(mCurrentEvlevel.getEvlevelUid())) {
            getPreferences()
                    .edit()
                    .remove("currentEvlevelUid")
                    .commit();
            mCurrentEvlevel = null;
            mSystemConfiguration = null;
        }
        // Drops the service's stored configuration for this uid whether or not it was current.
        EvlevelOsService.Factory.removeConfiguration(evlevelUid);
    }

    /**
     * API levels up to Lollipop always get one fixed light style and ignore the saved theme.
     * Otherwise "dark" selects the dark variant attribute and any other value, including none,
     * selects the light one.
     */
    public int getThemeVariant(Resources.Theme theme) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return R.style.V3ThemeLight_Red;
        }
        String appTheme = getPreferences().getString("appTheme", null);
        TypedValue outValue = new TypedValue();
        if ("dark".equals(appTheme)) {
            theme.resolveAttribute(R.attr.fbxDarkThemeVariant, outValue, true);
        } else {
            theme.resolveAttribute(R.attr.fbxLightThemeVariant, outValue, true);
        }
        return outValue.resourceId;
    }

    /**
     * A null name asks whether any of the eight listed permissions is granted. For example, with
     * only "tv" granted, the chain stops true at the last check; with none granted it returns
     * false. Without a current Evlevel every answer is false.
     */
    public boolean getPermission(String name) {
        if (mCurrentEvlevel != null) {
            if (name == null) {
                // Resolve group
                return getPermission("calls")
                        || getPermission("contacts")
                        || getPermission("downloader")
                        || getPermission("explorer")
                        || getPermission("parental")
                        || getPermission("pvr")
                        || getPermission("settings")
                        || getPermission("tv");
            } else {
                return mCurrentEvlevel.getPermission(name);
            }
        }
        return false;
    }

    public boolean isSecretThemeUnlocked() {
        return getPreferences().getBoolean("secretThemeUnlocked", false);
    }

    public void unlockSecretTheme(boolean unlocked) {
        getPreferences().edit().putBoolean("secretThemeUnlocked", unlocked).commit();
    }

    /**
     * Builds a password dialog whose message names the permission, using a localized label for
     * known keys, the raw key for unknown ones, and "?" for null. When setPassword is true,
     * context must be an Activity, because the OK handler casts it for setAdminPassword.
     */
    public void needApiAdditionalRights(final Context context, final String permission, final AskPasswordListener askPasswordListener, final boolean setPassword) {
        // A new field is created on every call, so reopening the dialog after the help screen
        // starts with empty input.
        final AppCompatEditText input = new AppCompatEditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        String resolvedPermission;
        if (permission == null) resolvedPermission = "?";
        else {
            switch (permission) {
                case "camera":
                    resolvedPermission = context.getString(R.string.permissions_camera);
                    break;
                case "calls":
                    resolvedPermission = context.getString(R.string.permissions_call_log);
                    break;
                case "contacts":
                    resolvedPermission = context.getString(R.string.permissions_contacts);
                    break;
                case "downloader":
                    resolvedPermission = context.getString(R.string.permissions_downloader);
                    break;
                case "explorer":
                    resolvedPermission = context.getString(R.string.permissions_explorer);
                    break;
                case "home":
                    resolvedPermission = context.getString(R.string.permissions_home);
                    break;
                case "tv":
                    resolvedPermission = context.getString(R.string.permissions_tv);
                    break;
                case "pvr":
                    resolvedPermission = context.getString(R.string.permissions_pvr);
                    break;
                case "parental":
                    resolvedPermission = context.getString(R.string.permissions_parental);
                    break;
                case "player":
                    resolvedPermission = context.getString(R.string.permissions_player);
                    break;
                case "settings":
                    resolvedPermission = context.getString(R.string.permissions_settings);
                    break;
                default:
                    resolvedPermission = permission;
                    break;
            }
        }
        new AlertDialog.Builder(context)
                .setMessage(Html.fromHtml(
                        context.getString(
                                setPassword ? R.string.error_require_permissions_popup_message_set_password : R.string.error_require_permissions_popup_message, resolvedPermission)
                ))
                .setTitle(R.string.error_require_permissions_popup_title)

                .setView(Utils.makeDialogCustomView(input))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Read when OK is pressed, not when the dialog is built, so it holds what the
                    // user typed.
                    final String password = input.getText().toString();
                    if (setPassword) {
                        setAdminPassword((Activity) context, password, askPasswordListener);
                    } else {
                        askPasswordListener.onPasswordEntered(password);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> askPasswordListener.onCancel())
                .setNeutralButton(R.string.admin_password_help_button, (dialog, which) ->
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.admin_password_help_title)
                                .setMessage(context.getText(R.string.admin_password_help_message))
                                .setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener(dialogInterface ->
                                        needApiAdditionalRights(context, permission, askPasswordListener, setPassword))
                                .show())
                .setOnCancelListener(dialog -> askPasswordListener.onCancel())
                .show();
    }

    /**
     * Sends the password to the box's init-password call through the shared service. On success
     * the listener gets the same password; on failure the listener is not called at all.
     */
    public final void setAdminPassword(final Activity context, final String password, final AskPasswordListener askPasswordListener) {
        EvlevelOsService.Factory.getInstance()
                .initPassword(new InitPasswordData(password))
                .enqueue(context, new FbxCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Uses the singleton's current Evlevel, not a specific configuration, to
                        // drop its session before the listener continues with the new password.
                        Configuration.getInstance(context).getEvlevel().invalidateSession();
                        askPasswordListener.onPasswordEntered(password);
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        // The error is shown only when the activity is an AbstractBaseActivity;
                        // otherwise the failure is silent.
                        if (context instanceof AbstractBaseActivity)
                            ((AbstractBaseActivity) context).displayError(exception);
                    }
                });
    }

    /**
     * The dialog uses the caller's context, but the confirmation toast uses mContext, the most
     * recent context given to getInstance.
     */
    public void needReboot(final Context context, final AskRebootListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.error_outdated_version_popup_message)
                .setTitle(R.string.error_default_popup_title)
                .setPositiveButton(R.string.error_outdated_version_error_button_reboot,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener runs before the toast is shown, so the toast
                                // appears even if the listener starts the reboot at once.
                                listener.onOk();
                                Toast.makeText(mContext, R.string.error_outdated_version_reboot_confirmation_toast, Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public boolean isSoftwareDecoderEnabled() {
        return getPreferences().getBoolean(mContext.getString(R.string.pref_key_tv_software_decoder), false);
    }

    /**
     * Sort choices are stored as ordinals, so reordering or removing constants in an enum changes
     * what a saved value maps to. A stored index past the end of values() throws.
     */
    public FileListFragment.Sort getFileSort() {
        int value = getPreferences().getInt("fileSort", 0);
        return FileListFragment.Sort.values()[value];
    }

    public void setFileSort(FileListFragment.Sort fileSort) {
        getPreferences().edit().putInt("fileSort", fileSort.ordinal()).commit();
    }

    public TVRecordsActivity.TvRecordsTabFragment.Sort getRecordSort() {
        int value = getPreferences().getInt("recordSort", 0);
        return TVRecordsActivity.TvRecordsTabFragment.Sort.values()[value];
    }

    public void setRecordSort(TVRecordsActivity.TvRecordsTabFragment.Sort recordSort) {
        getPreferences().edit().putInt("recordSort", recordSort.ordinal()).commit();
    }

    public RssFeedsFragment.Sort getRssSort() {
        int value = getPreferences().getInt("rssSort", 0);
        return RssFeedsFragment.Sort.values()[value];
    }

    public void setRssSort(RssFeedsFragment.Sort sort) {
        getPreferences().edit().putInt("rssSort", sort.ordinal()).commit();
    }

    public interface AskPasswordListener {
        void onPasswordEntered(String password);

        void onCancel();
    }

    public interface AskRebootListener {
        void onOk();

        void onCancel();
    }

    /**
     * Written with apply: the in-memory preferences update at once, so getBoardName in the same
     * process sees the value right away.
     */
    public void setBoardName(SystemConfiguration.ModelInfo.BoxName boardName) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString("boardName", boardName.name())
                    .apply();
        }
    }

    /**
     * A stored name that no longer matches a BoxName constant is ignored, and the configuration's
     * own box model is used instead. Null is returned only when no Evlevel is selected.
     */
    public SystemConfiguration.ModelInfo.BoxName getBoardName() {
        if (mCurrentEvlevel != null) {
            String boardName = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString("boardName", null);
            if (boardName != null) {
                try {
                    return SystemConfiguration.ModelInfo.BoxName.valueOf(boardName);
                } catch (IllegalArgumentException communityDefinedBoardName) {
                    // Fall back to the box model of the configuration
                }
            }
            return mCurrentEvlevel.getBoxModel();
        }
        return null;
    }

    /**
     * The Uri is stored as its string form under the key that getLocalDownloadPath reads back.
     */
    public void setLocalDownloadPath(Uri downloadPath) {
        getPreferences()
                .edit()
                .putString("localDownloadPAth", downloadPath.toString())
                .apply();
    }

    public String getLocalDownloadPath() {
        return getPreferences().getString("localDownloadPAth", null);
    }

    public void setSimpleMode(boolean enabled) {
        getPreferences().edit().putBoolean("simpleMode", enabled).apply();
    }

    public boolean isSimpleMode() {
        return getPreferences().getBoolean("simpleMode", false);
    }

    public void setSecureInformationDisplayed(boolean displayed) {
        getPreferences().edit().putBoolean("secureInfoDisplayed", displayed).apply();
    }

    public boolean isShortcutsInformationDisplayed() {
        return getPreferences().getBoolean("shortcutsInfoDisplayed", false);
    }

    public void setShortcutsInformationDisplayed(boolean shortcutsInformationDisplayed) {
        getPreferences().edit().putBoolean("shortcutsInfoDisplayed", shortcutsInformationDisplayed).apply();
    }

    public boolean hasSeenWizard() {
        return getPreferences().getBoolean("wizardSeen", false);
    }

    public void setWizardSeen(boolean seen) {
        getPreferences().edit().putBoolean("wizardSeen", seen).apply();
    }

    /**
     * All entries go through one editor and a single apply, so the tile states change together.
     * Tiles missing from the map keep their previous or default state.
     */
    public void setEnabledTiles(HashMap<TileService.Tile, Boolean> tiles) {
        if (mCurrentEvlevel != null) {
            SharedPreferences.Editor editor = getPreferences(mCurrentEvlevel.getEvlevelUid()).edit();
            for (Map.Entry<TileService.Tile, Boolean> entry : tiles.entrySet()) {
                String prefKey = mContext.getString(entry.getKey().getKeyRes());
                editor.putBoolean(prefKey, entry.getValue());
            }
            editor.apply();
        }
    }

    /**
     * When this box has no saved state for a tile, the tile's isDefaultVisible value decides.
     */
    public boolean isTileEnabled(TileService.Tile tile) {
        if (mCurrentEvlevel != null) {
            String prefKey = mContext.getString(tile.getKeyRes());
            return getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .getBoolean(prefKey, tile.isDefaultVisible);
        }
        return false;
    }

    /**
     * Stored as one comma-joined string that getTilesOrder splits and parses back with valueOf.
     */
    public void setTilesOrder(List<TileService.Tile> tiles) {
        if (mCurrentEvlevel != null) {
            String list = TextUtils.join(",", tiles);
            getPreferences(mCurrentEvlevel.getEvlevelUid()).edit().putString("tilesOrder", list).apply();
        }
    }

    /**
     * Returns null when no order was ever saved, so callers can tell "never saved" apart from an
     * empty list. Entries that no longer match a Tile constant are skipped. With onlyEnabled,
     * disabled tiles are dropped while the saved order is kept.
     */
    public List<TileService.Tile> getTilesOrder(boolean onlyEnabled) {
        if (mCurrentEvlevel != null) {
            String encoded = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString("tilesOrder", null);
            if (encoded != null) {
                String[] split = TextUtils.split(encoded, ",");
                ArrayList<TileService.Tile> tiles = new ArrayList<>(split.length);
                for (String tileName : split) {
                    try {
                        TileService.Tile tile = TileService.Tile.valueOf(tileName);
                        if (!onlyEnabled || isTileEnabled(tile)) {
                            tiles.add(tile);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                return tiles;
            }
        }
        return null;
    }

    /**
     * Saved tiles come first in their saved order, then every other constant in declaration order.
     * Example: constants A, B, C, D with saved "C,A" give [C, A, B, D]; with onlyEnabled and B
     * disabled they give [C, A, D].
     */
    public List<TileService.Tile> getAllTilesOrdered(boolean onlyEnabled) {
        if (mCurrentEvlevel != null) {
            List<TileService.Tile> tilesOrder = getTilesOrder(onlyEnabled);
            if (tilesOrder == null) {
                tilesOrder = new ArrayList<>(TileService.Tile.values().length);
            }
            // Fill with tiles missing from the saved order
            if (tilesOrder.size() < TileService.Tile.values().length) {
                for (TileService.Tile tile : TileService.Tile.values()) {
                    if (!tilesOrder.contains(tile)) {
                        if (!onlyEnabled || isTileEnabled(tile)) { // Don't add if not enabled
                            tilesOrder.add(tile);
                        }
                    }
                }
            }
            return tilesOrder;
        } else {
            return null;
        }
    }

    /**
     * App-wide index of the chosen programme guide view; it defaults to 0 when never set.
     */
    public void setSelectedEPGView(int index) {
        getPreferences().edit().putInt("epgView", index).apply();
    }

    public int getSelectedEPGView() {
        return getPreferences().getInt("epgView", 0);
    }

    public void setDefaultPVRQuality(TVRecord.Quality quality) {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_pvr_default_quality);

            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(key, quality.name())
                    .commit();
        }
    }

    /**
     * Unlike the TV getters, there is no app-wide fallback: only the Evlevel file, then auto.
     */
    public TVRecord.Quality getDefaultPVRQuality() {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_pvr_default_quality);
            String name = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(key, TVRecord.Quality.auto.name());
            return TVRecord.Quality.valueOf(name);
        }
        return TVRecord.Quality.auto;
    }

    public void setDefaultPVRSource(TVBouquetChannel.Stream.Type type) {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_pvr_default_source);

            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(key, type.name())
                    .commit();
        }
    }

    public TVBouquetChannel.Stream.Type getDefaultPVRSource() {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_pvr_default_source);
            String name = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(key, TVBouquetChannel.Stream.Type.auto.name());
            return TVBouquetChannel.Stream.Type.valueOf(name);
        }
        return TVBouquetChannel.Stream.Type.auto;
    }

    /**
     * A token counts as valid only while the current month and year match the month and year when
     * it was saved, using the default time zone. Example: saved on 31 January and read on 1
     * February, it returns null, although only a day has passed.
     */
    public String getMyCanalToken() {
        if (mCurrentEvlevel != null) {
            String key = mContext.getString(R.string.pref_key_mycanal_token);
            String token = getPreferences(mCurrentEvlevel.getEvlevelUid()).getString(key, null);
            if (token != null) {
                long expirationDate = getPreferences(mCurrentEvlevel.getEvlevelUid())
                        .getLong(mContext.getString(R.string.pref_key_mycanal_token_date), 0L);
                Calendar expiration = new GregorianCalendar();
                expiration.setTimeInMillis(expirationDate);

                Calendar now = new GregorianCalendar();

                if (now.get(Calendar.MONTH) == expiration.get(Calendar.MONTH) && now.get(Calendar.YEAR) == expiration.get(Calendar.YEAR)) {
                    return token;
                }
            }
            return null;
        }
        return null;
    }


    /**
     * The token and the current time are written together in one edit, so the date check in the
     * getter always refers to this token.
     */
    public void setMyCanalToken(String token) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putString(mContext.getString(R.string.pref_key_mycanal_token), token)
                    .putLong(mContext.getString(R.string.pref_key_mycanal_token_date), System.currentTimeMillis())
                    .apply();
        }
    }

    public ArrayList<LightPreset> getLightPresets() {
        return mLightPresets;
    }

    /**
     * Generated once and kept in app-wide preferences; apply updates the in-memory copy at once,
     * so later calls in the same process return the same value.
     */
    public String getAppUuid() {
        String uuid = getPreferences().getString("appUuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPreferences().edit().putString("appUuid", uuid).apply();
        }
        return uuid;
    }

    public void setAutomationFavoriteUniverse(int universe) {
        getPreferences().edit().putInt("automationFavoriteUniverse", universe).apply();
    }

    /**
     * The caller's fallback is returned until a universe has been saved.
     */
    public int getAutomationFavoriteUniverse(int fallback) {
        return getPreferences().getInt("automationFavoriteUniverse", fallback);
    }

    public void setAutomationNewSmsAlertOption(boolean enabled) {
        getPreferences().edit().putBoolean("automationSmsAlert", enabled).apply();
    }

    /**
     * Defaults to true, so the alert is on until it is explicitly turned off.
     */
    public boolean getAutomationNewSmsAlertOption() {
        return getPreferences().getBoolean("automationSmsAlert", true);
    }

    public void setAutomationNewCameraRecordOption(boolean enabled) {
        getPreferences().edit().putBoolean("automationVideoRecord", enabled).apply();
    }

    public boolean getAutomationNewCameraRecordOption() {
        return getPreferences().getBoolean("automationVideoRecord", true);
    }

    /**
     * Push is tracked per box and is off by default, or when no Evlevel is selected.
     */
    public boolean isPushEnabled() {
        if (mCurrentEvlevel != null) {
            return getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .getBoolean(mContext.getString(R.string.pref_key_notifications_push_enabled), false);
        }
        return false;
    }

    public void setPushEnabled(boolean enabled) {
        if (mCurrentEvlevel != null) {
            getPreferences(mCurrentEvlevel.getEvlevelUid())
                    .edit()
                    .putBoolean(mContext.getString(R.string.pref_key_notifications_push_enabled), enabled).apply();
        }
    }

    public boolean skipAskStartMyCanal() {
        return getPreferences().getBoolean("askMyCanal", false);
    }

    public void setSkipAskStartMyCanal(boolean skip) {
        getPreferences().edit().putBoolean("askMyCanal", skip).apply();
    }

    /**
     * Null after every loadCurrentEvlevel or deletion of the current box, until
     * setSystemConfiguration stores a new value.
     */
    public SystemConfiguration getSystemConfiguration() {
        return mSystemConfiguration;
    }

    /**
     * Caching the system configuration also persists its board name for the current Evlevel, which
     * loadCurrentEvlevel reads for analytics.
     */
    public void setSystemConfiguration(SystemConfiguration systemConfiguration) {
        mSystemConfiguration = systemConfiguration;
        if (mSystemConfiguration != null) {
            setBoardName(mSystemConfiguration.getModelInfo().getName());
        }
    }

    /**
     * The count lives in app-wide preferences, so it is shared by all boxes.
     */
    public void incrementUsage() {
        int usageCount = getUsageCount();
        getPreferences().edit().putInt("usage", usageCount + 1).apply();
    }

    public int getUsageCount() {
        return getPreferences().getInt("usage", 0);
    }

    /**
     * Stores the count passed in, on the same scale as getUsageCount, so callers can compare the
     * two.
     */
    public void setRatingShown(int usageCount) {
        getPreferences().edit().putInt("ratingShown", usageCount).apply();
    }

    public int getRatingShown() {
        return getPreferences().getInt("ratingShown", 0);
    }
}
