/*
 * Robolectric tests of the app's settings screen, opened from the dashboard menu with a paired box
 * that is stopped after each test. Each test opens the screen with open(), changes preferences
 * through set() so the screen's change listener judges the value as with a user edit, and then
 * reopens the screen or reads the configuration to check what stayed. Tests cover the theme,
 * simple mode restarting the dashboard, the download folder picker, and export and import of the
 * settings encrypted under a key the user types.
 */
package fr.evlevel.android.compagnon;

import static fr.evlevel.android.compagnon.Launcher.configuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.settings.MiscSettingActivity;
import fr.evlevel.android.standin.Box;

/**
 * The app's own settings, opened from the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Box box;
    private MainEvlevelActivity main;

    @Before
    public void setUp() throws Exception {
        // Called before the dashboard is built, so the activity starts from the paired state this
        // sets up.
        box = Launcher.box();
        Launcher.pairedBefore(box);
        main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts its own box in setUp, so each one is stopped here.
        box.stop();
    }

    private MiscSettingActivity.MiscSettingsFragment open() {
        // Launcher.next returns the settings activity that the menu click started; its fragment
        // sits in fragment_container.
        shadowOf(main).clickMenuItem(R.id.menu_app_settings);
        MiscSettingActivity settings = Launcher.next(main, MiscSettingActivity.class);
        return (MiscSettingActivity.MiscSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Preference pref(MiscSettingActivity.MiscSettingsFragment settings, int key) {
        // Preference keys are string resources, so the int id is resolved to its string first.
        return settings.findPreference(settings.getString(key));
    }

    /**
     * As the user picks, ticks or types a value: kept when the screen accepts it.
     */
    private static void set(Preference preference, Object value) {
        // A listener that returns false rejects the value, which is then not stored.
        if (!preference.callChangeListener(value)) {
            return;
        }
        // The cast follows the preference type: lists and text fields take a String, check boxes a
        // Boolean; any other type must be an EditTextPreference.
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        } else {
            ((EditTextPreference) preference).setText((String) value);
        }
    }

    @Test
    public void aChangedThemeIsStillSetWhenTheSettingsOpenAgain() {
        MiscSettingActivity.MiscSettingsFragment settings = open();
        set(pref(settings, R.string.pref_key_app_theme), "dark");
        // The confirmation toast shows the listener accepted the theme before the screen is
        // closed.
        assertEquals(main.getString(R.string.misc_settings_theme_confirmation_toast), ShadowToast.getTextOfLatestToast());
        settings.getActivity().finish();

        // A newly opened screen reads the stored value, so this checks it was kept rather than
        // only held in memory.
        settings = open();
        assertEquals("dark", ((ListPreference) pref(settings, R.string.pref_key_app_theme)).getValue());
        // The screens now open in the dark variant.
        assertEquals(R.style.V3ThemeDark_Red, configuration().getThemeVariant(main.getTheme()));
    }

    @Test
    public void simpleModeRestartsTheDashboardWithOneTileARow() {
        MiscSettingActivity.MiscSettingsFragment settings = open();
        // The settings activity is kept so its result can be handed back after it finishes.
        Activity screen = settings.getActivity();
        set(pref(settings, R.string.pref_key_misc_simple_mode), true);
        screen.finish();
        // Robolectric does not pass the result back by itself, so the finished screen's result
        // code and intent are given to the dashboard here.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The dashboard finishes itself and starts a new copy, which Launcher.next picks up.
        assertTrue(main.isFinishing());
        MainEvlevelActivity restarted = Launcher.next(main, MainEvlevelActivity.class);
        // The new dashboard may build its grid later, so the looper runs until the grid exists.
        Wait.until(() -> restarted.findViewById(R.id.dashboard_tiles) != null);
        // Simple mode shows one tile per row.
        assertEquals(1, ((GridView) restarted.findViewById(R.id.dashboard_tiles)).getNumColumns());
    }

    @Test
    public void httpLinksAndTheDownloadFolderAreKept() {
        MiscSettingActivity.MiscSettingsFragment settings = open();
        set(pref(settings, R.string.pref_key_misc_handle_http_downloads), true);
        Preference folder = pref(settings, R.string.pref_key_misc_download_path);
        // Clicking the folder preference starts the system folder picker for a result.
        folder.getOnPreferenceClickListener().onPreferenceClick(folder);
        Intent picker = shadowOf(settings.getActivity()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri downloads = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        // The picker's answer goes to the settings screen, which stores the Uri string as given.
        shadowOf(settings.getActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(downloads));
        assertEquals(downloads.toString(), configuration().getLocalDownloadPath());
        settings.getActivity().finish();

        settings = open();
        assertTrue(((CheckBoxPreference) pref(settings, R.string.pref_key_misc_handle_http_downloads)).isChecked());
        // The summary shows the tree's document id: primary%3ADownload becomes primary:Download.
        assertEquals("primary:Download", pref(settings, R.string.pref_key_misc_download_path).getSummary().toString());
    }

    @Test
    public void exportedSettingsComeBackOnlyWithTheirKey() {
        // Export and import use a file in public external storage, so both storage permissions are
        // granted first.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MiscSettingActivity.MiscSettingsFragment settings = open();
        set(pref(settings, R.string.pref_key_misc_export_preferences), "cle secrete");
        assertEquals(main.getString(R.string.misc_export_preferences_toast), ShadowToast.getTextOfLatestToast());

        // Changed after the export so that a successful import shows up as the saved name coming
        // back.
        configuration().setEvlevelName("Autre nom");
        set(pref(settings, R.string.pref_key_misc_import_preferences), "mauvaise cle");
        Launcher.close(Launcher.dialog(main.getString(R.string.misc_import_preferences_error_popup_message)));
        assertEquals("Autre nom", configuration().getEvlevelName());

        set(pref(settings, R.string.pref_key_misc_import_preferences), "cle secrete");
        assertEquals(main.getString(R.string.misc_import_preferences_toast), ShadowToast.getTextOfLatestToast());
        // The right key restores the name saved at export time.
        assertEquals("Evlevel Server", configuration().getEvlevelName());
        // After an import the screen's result carries needExit as true for its caller.
        assertTrue(shadowOf(settings.getActivity()).getResultIntent().getBooleanExtra("needExit", false));
        assertFalse(configuration().isSimpleMode());
    }

    /**
     * Backups live in a folder of public external storage, one file per name; the app-wide
     * settings go to default.
     */
    private static File backup(String name) {
        return new File(Environment.getExternalStoragePublicDirectory("EvlevelCompagnonBackup/"), name);
    }

    @Test
    public void eachExportIsItsOwnAndAnEarlierExportStillComesBack() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MiscSettingActivity.MiscSettingsFragment settings = open();
        set(pref(settings, R.string.pref_key_misc_export_preferences), "cle");
        byte[] first = Files.readAllBytes(backup("default").toPath());
        set(pref(settings, R.string.pref_key_misc_export_preferences), "cle");
        // Two exports with the same key and settings give different bytes, so an export is not the
        // same file twice.
        assertFalse(Arrays.equals(first, Files.readAllBytes(backup("default").toPath())));

        // The app-wide settings as an earlier export wrote them, with the fixed IV.
        Map<String, Object> earlier = new HashMap<>(PreferenceManager.getDefaultSharedPreferences(main).getAll());
        // The theme is changed in this copy only, so finding it stored after import shows the
        // older file was read.
        earlier.put(main.getString(R.string.pref_key_app_theme), "dark");
        // The older format: AES in CBC mode with PKCS5 padding, keyed by sha of the user key,
        // holding a serialized Map.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MiscSettingActivity.MiscSettingsFragment.sha("cle"), "AES"), new IvParameterSpec(settings.IV));
        // Closing the object stream closes the CipherOutputStream, which writes the final padded
        // block.
        try (ObjectOutputStream output = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(backup("default")), cipher))) {
            output.writeObject(earlier);
        }
        configuration().setEvlevelName("Autre nom");
        set(pref(settings, R.string.pref_key_misc_import_preferences), "cle");
        assertEquals(main.getString(R.string.misc_import_preferences_toast), ShadowToast.getTextOfLatestToast());
        // dark can only come from the written map, not from the later exports.
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.pref_key_app_theme), null));
        assertEquals("Evlevel Server", configuration().getEvlevelName());
    }

    @Test
    public void aBackupThatCannotBeWrittenIsNotReportedAsExported() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A folder holds the place of the settings' file.
        assertTrue(backup("default").mkdirs());
        // Writing the settings onto a directory has to fail.
        MiscSettingActivity.MiscSettingsFragment settings = open();
        set(pref(settings, R.string.pref_key_misc_export_preferences), "cle");
        // The failed write shows the generic error dialog.
        Launcher.close(Launcher.dialog(main.getString(R.string.error_default_popup_message)));
        // No toast appeared, so the export was not reported as done.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
