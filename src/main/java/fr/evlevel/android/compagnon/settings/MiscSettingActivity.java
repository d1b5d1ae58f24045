/*
 * Settings screen that hosts a preference fragment for app-wide options: theme, simple mode, the
 * launcher shortcut summary, handling of HTTP links, the local download folder, and
 * passphrase-protected export and import of stored preferences. The activity only installs the
 * fragment, whose configurePreferences wires the preferences to one shared change listener and is
 * rerun whenever the download folder changes. Export and import first pass a storage permission
 * check, parking the passphrase in mTmpKey while a request is pending so
 * onRequestPermissionsResult can replay the same call. Each preferences file is serialized as a
 * map, AES-encrypted with a key derived by sha, and read back through a class whitelist before it
 * replaces the stored values.
 */
package fr.evlevel.android.compagnon.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.UploadService;
import fr.evlevel.android.compagnon.files.FileOperationsService;
import fr.evlevel.android.compagnon.media.MusicPlayerService;
import fr.evlevel.android.compagnon.notification.FirebaseMessagingTokenManager;
import fr.evlevel.android.compagnon.photosync.PhotoSyncService;
import fr.evlevel.android.compagnon.tv.VideoOverlayService;
import fr.evlevel.android.compagnon.utils.FbxLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hosts MiscSettingsFragment in the single-fragment layout; all the preference logic lives in the
 * fragment.
 */
public class MiscSettingActivity extends AbstractBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView; the platform rejects a request made after content
        // exists.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment into fragment_container, and adding another would stack two settings
        // lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_container, new MiscSettingsFragment()).commit();
        }
    }

    @Override
    public boolean checkEvlevel() {
        return true;
    }

    /**
     * Builds the misc settings list from R.xml.misc and handles its side effects: component
     * toggles through PackageManager, folder selection through the document tree picker, and
     * encrypted backup files in a public external folder.
     */
    public static class MiscSettingsFragment extends AbstractSettingFragment {
        /**
         * The three request codes route results: the folder picker arrives in onActivityResult,
         * the two permission prompts in onRequestPermissionsResult; they only need to differ from
         * each other.
         */
        private static final int FILE_CHOOSER_REQUEST_CODE = 1555;
        private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 7;
        private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 8;

        // key kept aside while the storage permission is being requested
        public String mTmpKey;

        @Override
        public void onResume() {
            super.onResume();
            Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.App_Settings);
        }

        @Override
        public void onViewCreated(View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            configurePreferences();
        }

        @Override
        public int getPreferencesResource() {
            return R.xml.misc;
        }

        @Override
        public Object getSettingsEditObject() {
            return null;
        }

        /**
         * Reads Configuration afresh on every call and reassigns summaries and listeners, so
         * onActivityResult and warnInvalidDownloadPath can simply call it again to refresh the
         * screen after the download path changes.
         */
        @Override
        public void configurePreferences() {
            final Configuration configuration = Configuration.getInstance(getActivity().getApplicationContext());

            // One listener serves most preferences and dispatches on the key. Returning true lets
            // the preference store the new value; returning false discards it, which keeps the
            // export and import passphrases and the shortcuts dialog value out of the stored
            // preferences.
            final Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference.getKey().equals(getString(R.string.pref_key_app_theme))) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.misc_settings_theme_confirmation_toast, Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (preference.getKey().equals(getString(R.string.pref_key_misc_handle_http_downloads))) {
                        // The alias is switched at once; returning true also stores the checkbox
                        // value, though the checkbox is later initialized from the component state
                        // and not from that stored value.
                        boolean enable = (Boolean) newValue;
                        setHttpDownloadsEnabled(enable);
                        return true;
                    } else if (preference.getKey().equals(getString(R.string.pref_key_misc_simple_mode))) {
                        // RESULT_OK with needExit set to true tells the calling activity to react
                        // to the mode change; the value is also pushed to Configuration because
                        // the checkbox is initialized from configuration.isSimpleMode.
                        final Intent intent = new Intent();
                        intent.putExtra("needExit", true);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        configuration.setSimpleMode((Boolean) newValue);

                        return true;
                    } else if (preference.getKey().equals(getString(R.string.pref_key_misc_export_preferences))) {
                        // The text typed in the dialog is used as the passphrase; returning false,
                        // together with setText(null) further down, means it is never kept in the
                        // preference.
                        saveSettings((String) newValue);
                        return false;
                    } else if (preference.getKey().equals(getString(R.string.pref_key_misc_import_preferences))) {
                        loadSettings((String) newValue);
                        return false;
                    } else if (preference.getKey().equals(getString(R.string.pref_key_app_shortcuts))) {
                        // clicked but we do nothing now
                        return false;
                    }
                    // Any key without a branch above is rejected, so a preference attached to this
                    // listener without its own case never saves its value.
                    return false;
                }
            };

            CheckBoxPreference simpleMode = (CheckBoxPreference) findPreference(getString(R.string.pref_key_misc_simple_mode));
            // The checkbox is set from Configuration on each run, overriding whatever value the
            // preference itself holds.
            simpleMode.setChecked(configuration.isSimpleMode());
            simpleMode.setOnPreferenceChangeListener(onPreferenceChangeListener);

            DialogPreference shortcutPreference = (DialogPreference) findPreference(getString(R.string.pref_key_app_shortcuts));
            shortcutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary is rebuilt from the live component states before delegating, and
                    // the shared listener then returns false for this key, so the dialog's value
                    // itself is not stored.
                    List<String> enabledShortcuts = getShortcutList();
                    // getQuantityString picks the plural form from the count and formats the
                    // joined names; for example, with the TV launcher disabled the list has two
                    // names and the summary gets quantity 2 with "Evlevel, Maison".
                    preference.setSummary(getResources().getQuantityString(R.plurals.pref_shortcuts_summary, enabledShortcuts.size(), TextUtils.join(", ", enabledShortcuts)));
                    return onPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            });
            List<String> enabledShortcuts = getShortcutList();
            shortcutPreference.setSummary(getResources().getQuantityString(R.plurals.pref_shortcuts_summary, enabledShortcuts.size(), TextUtils.join(", ", enabledShortcuts)));

            // setup the preferences for the encrypted settings save/load
            EditTextPreference exportPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_misc_export_preferences));
            exportPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
            exportPreference.setText(null); // always start empty to host the key
            EditTextPreference importPreference = (EditTextPreference) findPreference(getString(R.string.pref_key_misc_import_preferences));
            importPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
            importPreference.setText(null); // always start empty to host the key

            // and finally the http downloads feature
            CheckBoxPreference httpDownloadsEnable = (CheckBoxPreference) findPreference(getString(R.string.pref_key_misc_handle_http_downloads));
            // The checkbox mirrors the actual component state, so it reflects the alias even if
            // that state was changed outside this screen.
            httpDownloadsEnable.setChecked(getHttpDownloadsEnabled());
            httpDownloadsEnable.setOnPreferenceChangeListener(onPreferenceChangeListener);

            // and the download destination chooser
            String defaultDownloadPath = configuration.getLocalDownloadPath();
            // With no stored path the summary falls back to the public Downloads directory; this
            // fallback is only displayed and not written to Configuration.
            if (null == defaultDownloadPath) {
                defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            }

            Preference downloadDestinationPreference = findPreference(getString(R.string.pref_key_misc_download_path));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // on lollipop and superior versions, use Storage Access Framework to get the chosen download destination folder
                downloadDestinationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public boolean onPreferenceClick(Preference preference) {
                        // The user picks a folder in the system document tree picker; the chosen
                        // URI comes back in onActivityResult under FILE_CHOOSER_REQUEST_CODE.
                        // Returning true marks the click as handled.
                        Intent openDocumentTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        openDocumentTree.addFlags(0);
                        startActivityForResult(openDocumentTree, FILE_CHOOSER_REQUEST_CODE);
                        return true;
                    }
                });

                // extract a readable path that will be easy to display on the preference's summary
                Uri downloadDestinationUri = Uri.parse(defaultDownloadPath);
                if ("content".equals(downloadDestinationUri.getScheme())) {
                    defaultDownloadPath = downloadDestinationUri.getLastPathSegment();
                }
            } else {
                // on previous versions, use a more basic editable preference
                downloadDestinationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal) {
                        // Before Lollipop the typed text is treated as a plain file path.
                        // Returning true keeps the text in the edit box even when it is rejected;
                        // Configuration is only updated when checkLocalPath accepts it.
                        final Uri downloadDestinationUri = Uri.parse((String) newVal);
                        if (checkLocalPath(downloadDestinationUri)) {
                            configuration.setLocalDownloadPath(downloadDestinationUri);
                            // The path is read back so the summary shows the value as
                            // Configuration returns it rather than the raw text that was typed.
                            String newPath = configuration.getLocalDownloadPath();
                            preference.setSummary(getString(R.string.misc_settings_local_dl_path_summary, newPath));
                        } else {
                            warnInvalidDownloadPath();
                        }
                        return true;
                    }
                });
                ((EditTextPreference) downloadDestinationPreference).setText(defaultDownloadPath);
            }
            downloadDestinationPreference.setSummary(getString(R.string.misc_settings_local_dl_path_summary, defaultDownloadPath));

            ListPreference appTheme = (ListPreference) findPreference(getString(R.string.pref_key_app_theme));
            // Entries and entry values are switched as a pair so labels and stored values keep
            // matching positions; which pair is used depends on isSecretThemeUnlocked.
            if (appTheme != null) {
                boolean isSecretThemeUnlocked = configuration.isSecretThemeUnlocked();
                appTheme.setEntries(isSecretThemeUnlocked ? R.array.pref_app_theme_entries_secret : R.array.pref_app_theme_entries);
                appTheme.setEntryValues(isSecretThemeUnlocked ? R.array.preferences_app_theme_values_secret : R.array.preferences_app_theme_values);
                appTheme.setOnPreferenceChangeListener(onPreferenceChangeListener);
            }
        }

        /**
         * Queries three launcher components in a fixed order and returns the display names of
         * those counted as shown, possibly none. COMPONENT_ENABLED_STATE_DEFAULT counts as shown,
         * so a launcher never toggled at runtime is listed alongside explicitly enabled ones.
         */
        public final List<String> getShortcutList() {
            PackageManager packageManager = getContext().getPackageManager();
            List<String> shortcutList = new ArrayList<>();

            int enabledStateEvlevel = packageManager.getComponentEnabledSetting(new ComponentName(getContext().getPackageName(),
                    "fr.evlevel.android.compagnon.MainEvlevelActivityLauncher"));
            if (enabledStateEvlevel == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    enabledStateEvlevel == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                shortcutList.add("Evlevel");
            }

            int enabledStateTV = packageManager.getComponentEnabledSetting(new ComponentName(getContext().getPackageName(),
                    "fr.evlevel.android.compagnon.MainTVActivityLauncher"));
            if (enabledStateTV == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    enabledStateTV == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                shortcutList.add("Télévision");
            }

            int enabledStateAutomation = packageManager.getComponentEnabledSetting(new ComponentName(getContext().getPackageName(),
                    "fr.evlevel.android.compagnon.MainAutomationActivityLauncher"));
            if (enabledStateAutomation == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    enabledStateAutomation == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                shortcutList.add("Maison");
            }

            return shortcutList;
        }

        /*
         * This method handles result of the download destination chooser
         */
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // A cancelled picker (any result other than RESULT_OK) leaves the stored path
            // untouched; request codes other than the picker's go to the superclass.
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri downloadUri = intent.getData();
                    if (checkLocalPath(downloadUri)) {
                        Configuration.getInstance(getActivity().getApplicationContext()).setLocalDownloadPath(downloadUri);
                        // Rerunning configurePreferences refreshes the summary with the last
                        // segment of the newly stored URI.
                        configurePreferences();
                    } else {
                        warnInvalidDownloadPath();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

        /**
         * From Lollipop on, the picked tree URI gets a persistable write grant, so the folder
         * stays writable after the app restarts, and the URI is accepted with no further check.
         * Before Lollipop the URI text is used as a file path and must name an existing writable
         * directory; for example "/sdcard/Download" passes only if that folder exists and can be
         * written.
         */
        public final boolean checkLocalPath(Uri downloadUri) {
            FbxLog.d("DOWNLOADS DESTINATION", "check uri : " + downloadUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // on Lollipop and superior version, we would use the content resolver and use Storage Access Framework API
                getContext().getContentResolver().takePersistableUriPermission(downloadUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return true;
            } else {
                // on previous versions, we check the URI we have, as it should be a simple path in that case
                DocumentFile downloadDestination = DocumentFile.fromFile(new File(downloadUri.toString()));
                FbxLog.d("DOWNLOADS DESTINATION", "destination document : " + downloadDestination.getUri());
                return  downloadDestination.isDirectory() && downloadDestination.canWrite() ;
            }
        }

        /**
         * Tapping OK replaces the download path with the app-specific Downloads folder from
         * getExternalFilesDir and refreshes the screen; dismissing the dialog any other way leaves
         * Configuration unchanged.
         */
        public final void warnInvalidDownloadPath() {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.misc_settings_download_destination_access_error_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File downloadDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            Configuration.getInstance(getActivity().getApplicationContext())
                                    .setLocalDownloadPath(Uri.fromFile(downloadDir));
                            configurePreferences();
                        }
                    })
                    .show();
        }

        /**
         * Enabling or disabling the manifest alias turns the handling of HTTP download links on or
         * off; DONT_KILL_APP keeps the process alive while the package manager applies the change.
         */
        public final void setHttpDownloadsEnabled(boolean enable) {
            ComponentName name = new ComponentName(getActivity().getPackageName(),
                    "fr.evlevel.android.compagnon.downloads.DownloadsActivity.alias.handleHttp");
            int enabledState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            getActivity().getPackageManager().setComponentEnabledSetting(name, enabledState, PackageManager.DONT_KILL_APP);
        }

        /**
         * Only an explicit COMPONENT_ENABLED_STATE_ENABLED counts here, so an alias still in its
         * manifest default state reads as off, unlike the launcher checks in getShortcutList.
         */
        public final boolean getHttpDownloadsEnabled() {
            ComponentName name = new ComponentName(getActivity().getPackageName(),
                    "fr.evlevel.android.compagnon.downloads.DownloadsActivity.alias.handleHttp");
            int enabledState = getActivity().getPackageManager().getComponentEnabledSetting(name);
            return enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        // fixed initialization vector of earlier exports; imports still decrypt with it
        public final byte[] IV = new byte[]{16, '8', 'a', 'p', 'p', 'l', 'e', 's', 'u', 'c', 'k', 's', 'a', 'l', 'o', 't'};

        // classes that may appear in a serialized SharedPreferences map
        private static final Set<String> PREFERENCES_BACKUP_CLASSES = new HashSet<>(Arrays.asList(
                "java.util.HashMap",
                "java.util.LinkedHashMap",
                "java.util.HashSet",
                "java.util.LinkedHashSet",
                "java.lang.String",
                "java.lang.Boolean",
                "java.lang.Number",
                "java.lang.Integer",
                "java.lang.Long",
                "java.lang.Float"));

        /**
         * Writes a file named "default" for the default preferences plus one file per id from
         * getRegisteredFreeboxes into the public EvlevelCompagnonBackup folder, overwriting
         * earlier files with the same names. Without write permission it only parks the key, and
         * onRequestPermissionsResult calls it again once the permission is granted.
         */
        public final void saveSettings(String key) {
            if (!checkWriteStoragePermission()) {
                mTmpKey = key;
            } else {
                FbxLog.d("SAVE", "--- SAVE SETTINGS");
                File saveFolder = Environment.getExternalStoragePublicDirectory("EvlevelCompagnonBackup/");
                // mkdirs returns false when the folder already exists, so a logged false does not
                // by itself mean the export will fail.
                FbxLog.d("SAVE", "create dir ? " + saveFolder.mkdirs());

                // save default preferences
                SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                File defaultSaveFile = new File(saveFolder, "default");
                boolean saved = saveSharedPreferencesToFile(defaultSharedPrefs, defaultSaveFile, key);

                // save preferences for each evlevel
                Configuration configuration = Configuration.getInstance(getActivity().getApplicationContext());
                Set<String> evlevelIds = configuration.getRegisteredFreeboxes();
                for (String evlevelId : evlevelIds) {
                    SharedPreferences evlevelPrefs = configuration.getPreferences(evlevelId);
                    File evlevelSaveFile = new File(saveFolder, evlevelId);
                    // The non-short-circuit &= still runs the save for every id after a failure;
                    // any single failure leads to the error dialog once all files have been
                    // attempted.
                    saved &= saveSharedPreferencesToFile(evlevelPrefs, evlevelSaveFile, key);
                }
                if (saved) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.misc_export_preferences_toast, Toast.LENGTH_SHORT).show();
                } else {
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle(R.string.error_default_popup_title)
                            .setMessage(R.string.error_default_popup_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        }

        /**
         * Restores the files written by saveSettings, using the same permission parking through
         * mTmpKey. Reaching this point requires read permission; the default file must exist, and
         * afterwards the Configuration singleton is dropped so later readers see the restored
         * values.
         */
        public final void loadSettings(String key) {
            if (!checkReadStoragePermission()) {
                mTmpKey = key;
            } else {
                FbxLog.d("SAVE", "--- LOAD SETTINGS");
                Context context = getActivity().getApplicationContext();

                // first, stop all other services
                Intent serviceIntent = new Intent(context, PhotoSyncService.class);
                getActivity().stopService(serviceIntent);
                serviceIntent = new Intent(context, UploadService.class);
                getActivity().stopService(serviceIntent);
                serviceIntent = new Intent(context, VideoOverlayService.class);
                getActivity().stopService(serviceIntent);
                serviceIntent = new Intent(context, FileOperationsService.class);
                getActivity().stopService(serviceIntent);
                serviceIntent = new Intent(context, MusicPlayerService.class);
                getActivity().stopService(serviceIntent);

                SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                File saveFolder = Environment.getExternalStoragePublicDirectory("EvlevelCompagnonBackup/");
                File defaultSaveFile = new File(saveFolder, "default");
                final Configuration configuration = Configuration.getInstance(context);

                try {
                    // Only the default file decides whether an import starts. A missing file for a
                    // registered id later throws FileNotFoundException, which lands in the catch
                    // below after the default preferences have already been committed.
                    if (!defaultSaveFile.exists()) {
                        FbxLog.w("SAVE", "No save files found");
                        (new AlertDialog.Builder(getActivity()))
                                .setTitle(R.string.error_default_popup_title)
                                .setMessage(R.string.misc_import_preferences_no_file_popup_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // load default preferences
                        loadSharedPreferencesFromFile(defaultSharedPrefs, defaultSaveFile, key);

                        // load all freeboxes preferences
                        Set<String> evlevelIds = configuration.getRegisteredFreeboxes();
                        FbxLog.d("SAVE", "found " + evlevelIds.size() + " freeboxes");
                        for (String evlevelId : evlevelIds) {
                            SharedPreferences evlevelPrefs = configuration.getPreferences(evlevelId);
                            File evlevelSaveFile = new File(saveFolder, evlevelId);
                            loadSharedPreferencesFromFile(evlevelPrefs, evlevelSaveFile, key);
                        }
                        // refresh all token before clearing the configuration
                        FirebaseMessagingTokenManager.INSTANCE.refreshAllBoxes(context);
                        Configuration.clearInstance(); // will force configuration to be reloaded
                        Toast.makeText(context, R.string.misc_import_preferences_toast, Toast.LENGTH_SHORT).show();
                        // The same needExit result used for simple mode tells the caller to react,
                        // since the whole configuration has just been replaced.
                        final Intent intent = new Intent();
                        intent.putExtra("needExit", true);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                    }
                } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IOException | InvalidKeyException | ClassNotFoundException e) {
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle(R.string.error_default_popup_title)
                            .setMessage(R.string.misc_import_preferences_error_popup_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        }

        /**
         * saves all the parameters stored in a SharedPreferences object to a file.
         * the whole map of values is serialized and encrypted with AES,
         * behind the random IV written at the start of the file
         *
         * @param sharedPreferences the object to save
         * @param saveFile          the destination file where it should be saved
         * @param key               the key to encode saved values.
         * @return true if it was saved successfully. false otherwise
         */
        public final boolean saveSharedPreferencesToFile(SharedPreferences sharedPreferences, File saveFile, String key) {
            boolean res = false;
            FbxLog.d("SAVE", "save settings to " + saveFile.getPath());

            ObjectOutputStream output = null;
            FileOutputStream fileStream = null;
            try {
                // sha returns a 32-byte SHA-256 digest, so the passphrase yields an AES-256 key;
                // the same passphrase always produces the same key on import.
                SecretKeySpec keySpec = new SecretKeySpec(
                        sha(key), "AES");
                // A fresh random IV is drawn for every file; only the length of the IV field (16
                // bytes, the AES block size) is taken from it.
                byte[] iv = new byte[IV.length];
                new SecureRandom().nextBytes(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

                fileStream = new FileOutputStream(saveFile);
                // The IV goes out in clear ahead of the ciphertext, so the file is 16 IV bytes
                // followed by a CBC ciphertext whose length is a multiple of 16.
                // loadSharedPreferencesFromFile does not parse it as an IV; it decrypts the whole
                // file and drops the first block.
                fileStream.write(iv);
                CipherOutputStream encryptedStream = new CipherOutputStream(
                        fileStream, cipher);
                output = new ObjectOutputStream(encryptedStream);
                output.writeObject(sharedPreferences.getAll());
                // res is set before closing because the last padded cipher block is only produced
                // when the stream is closed, and a failure during that close sets res back to
                // false.
                res = true;
            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } finally {
                // Closing the ObjectOutputStream closes CipherOutputStream and the file in turn;
                // when the ObjectOutputStream was never created, the raw file stream is closed
                // directly so the handle is not leaked.
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        res = false;
                    }
                } else if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return res;
        }

        /**
         * reads all the parameters from a file
         * and set them to a SharedPreferences object
         *
         * @param sharedPreferences the object the values are stored to
         * @param saveFile          the file to load
         * @param key               the encryption key to use
         * @return true if it was loaded successfully
         * @throws NoSuchPaddingException
         * @throws InvalidAlgorithmParameterException
         * @throws NoSuchAlgorithmException
         * @throws IOException
         * @throws InvalidKeyException
         * @throws ClassNotFoundException
         */
        public final boolean loadSharedPreferencesFromFile(SharedPreferences sharedPreferences, File saveFile, String key)
                throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, InvalidKeyException, ClassNotFoundException {
            ObjectInputStream input = null;
            FileInputStream fileStream = null;

            try {
                // Derives the key with sha exactly as saveSharedPreferencesToFile does, so a file
                // only decodes with the passphrase it was exported with.
                SecretKeySpec keySpec = new SecretKeySpec(
                        sha(key), "AES");
                // Every file is decrypted with the fixed IV field. With CBC this only alters the
                // first decrypted block, which is what allows both file layouts to be read.
                IvParameterSpec ivSpec = new IvParameterSpec(IV);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

                fileStream = new FileInputStream(saveFile);
                CipherInputStream cipherInputStream = new CipherInputStream(
                        fileStream, cipher);
                // In CBC the IV only touches the first block: a file that starts with its own IV
                // decrypts to one block of noise and then the values, while an earlier export
                // starts right with the serialization header.
                DataInputStream plainStream = new DataInputStream(new BufferedInputStream(cipherInputStream));
                // Trace: STREAM_MAGIC and STREAM_VERSION are the first four bytes of every Java
                // serialization stream. For a file that starts with its random IV, the first 16
                // decrypted bytes are noise, the check fails, and reading continues at byte 16,
                // where the real header lies. For an older file the check matches and reset
                // rewinds so ObjectInputStream sees the header; a mark limit of 16 suffices since
                // exactly 16 bytes are read before the reset.
                byte[] firstBlock = new byte[IV.length];
                plainStream.mark(IV.length);
                plainStream.readFully(firstBlock);
                ByteBuffer header = ByteBuffer.wrap(firstBlock);
                // The && short-circuits, so the second getShort only runs when the magic number
                // matched.
                if (header.getShort() == ObjectStreamConstants.STREAM_MAGIC && header.getShort() == ObjectStreamConstants.STREAM_VERSION) {
                    plainStream.reset();
                }
                // resolveClass is consulted for every class descriptor in the stream, superclasses
                // included, which is why Number must be listed to accept Integer, Long and Float.
                // Any other name throws InvalidClassException, an IOException, before an instance
                // of that class is created, and loadSettings reports it like any read failure.
                input = new ObjectInputStream(plainStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!PREFERENCES_BACKUP_CLASSES.contains(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // clear only takes effect at commit: if readObject or the loop throws, commit is
                // never reached and the stored preferences remain as they were.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();

                @SuppressWarnings("unchecked")
                Map<String, ?> entries = (Map<String, ?>) input.readObject();
                FbxLog.d("SAVE", "decrypted " + entries.size() + " preferences");

                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    Object value = entry.getValue();
                    String prefKey = entry.getKey();
                    FbxLog.d("SAVE", ".  {" + prefKey + "}");

                    if (value == null) {
                        // actually null values are the same as no value
                        // so we simply skip them
                        continue;
                    }

                    // The branches follow the value types SharedPreferences can store; a value of
                    // any other type is logged and skipped.
                    if (value instanceof Boolean) {
                        editor.putBoolean(prefKey, (Boolean) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(prefKey, (Float) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(prefKey, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(prefKey, (Long) value);
                    } else if (value instanceof String) {
                        editor.putString(prefKey, (String) value);
                    } else if (value instanceof Set<?>) {
                        // Sets are stored as string sets; the elements are taken to be strings
                        // without being checked.
                        @SuppressWarnings("unchecked")
                        Set<String> stringsSet = (Set<String>) value;
                        editor.putStringSet(prefKey, stringsSet);
                    } else {
                        FbxLog.w("SAVE", "Unknown preference type " + value.getClass()); // should probably not happen
                    }
                }

                // After a successful commit the file holds exactly the backup's non-null entries,
                // because every key previously present was cleared.
                editor.commit();
            } catch (IOException | ClassNotFoundException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
                // The exception is rethrown so that loadSettings shows the import error dialog;
                // failures are signalled by throwing, never by returning false.
                throw e;
            } finally {
                // Closing the ObjectInputStream closes the cipher and file streams beneath it; the
                // raw file stream is closed on its own only when the object stream was never
                // created.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when the whole map was read and committed without an exception.
            return true;
        }

        /**
         * Encodes the text as ISO-8859-1, one byte per character, so text.length() equals the byte
         * count and the whole text is digested. Returns the 32-byte SHA-256 digest, or null when
         * the algorithm or encoding is unavailable.
         */
        public static byte[] sha(String text) {
            MessageDigest digest;
            try {
                digest = java.security.MessageDigest.getInstance("SHA-256");
                digest.update(text.getBytes("iso-8859-1"), 0, text.length());

                return digest.digest();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Below Android M, storage permission is granted at install, so the result is true. From M
         * on, a missing grant triggers a request and returns false; the caller then waits for
         * onRequestPermissionsResult. Only the granted path records storage access in Analytics as
         * true.
         */
        public final boolean checkReadStoragePermission() {
            // check if we need to ask for permission (API >= 23)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // if we don't have permission, ask for it and return as we don't know yet if we'll be granted the permission
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            READ_STORAGE_PERMISSION_REQUEST_CODE);
                    return false;
                }
            }
            Analytics.INSTANCE.setStorageAccess(true);
            return true;
        }

        /**
         * Same pattern as checkReadStoragePermission for write access, but without recording
         * anything in Analytics.
         */
        public final boolean checkWriteStoragePermission() {
            // check if we need to ask for permission (API >= 23)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // if we don't have permission, ask for it and return as we don't know yet if we'll be granted the permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_STORAGE_PERMISSION_REQUEST_CODE);
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
            // Each request asks for a single permission, so only grantResults[0] is checked; an
            // empty array, which occurs when the prompt is interrupted, is treated as a denial. On
            // a grant the parked passphrase is replayed into the same save or load call and then
            // cleared; on a denial it stays in mTmpKey.
            switch (requestCode) {
                case WRITE_STORAGE_PERMISSION_REQUEST_CODE: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveSettings(mTmpKey);
                        mTmpKey = null;
                    } else {
                        ((AbstractBaseActivity) getActivity()).displayPermissionDeniedMessage(getString(R.string.permissions_denied_popup_storage_message));
                    }
                    break;
                }
                case READ_STORAGE_PERMISSION_REQUEST_CODE: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Analytics.INSTANCE.setStorageAccess(true);
                        loadSettings(mTmpKey);
                        mTmpKey = null;
                    } else {
                        Analytics.INSTANCE.setStorageAccess(false);
                        ((AbstractBaseActivity) getActivity()).displayPermissionDeniedMessage(getString(R.string.permissions_denied_popup_storage_message));
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
