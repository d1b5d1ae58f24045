package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static fr.evlevel.android.compagnon.settings.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.CheckBoxPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;

/**
 * The app's rights on the box: taking one away and granting it back with the admin password.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingsTest {
    private Box box;
    /**
     * The box's rights for this app's id, keyed by permission name. Tests write to it to set a
     * starting state and read it to see what a save changed.
     */
    private Map<String, Boolean> permissions;
    /**
     * Set by openAt, so the menu clicks and dialogs act on the screen opened last.
     */
    private PermissionSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // The only password the box accepts in these tests.
        box.adminPassword = "secret";
        permissions = box.permissions("fr.evlevel.android.compagnon");
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Opens a new permissions screen from the dashboard and returns the checkbox whose key is the
     * permission's name.
     */
    private CheckBoxPreference openAt(String permission) {
        activity = Robolectric.buildActivity(PermissionSettingActivity.class, Screens.fromDashboard(R.string.settings_permissions_title)).setup().get();
        PermissionSettingActivity.PermissionsConfigurationFragment fragment = Screens.fragment(activity);
        return fragment.findPreference(permission);
    }

    @Test
    public void revokesThenGrantsWithTheAdminPassword() {
        CheckBoxPreference tv = openAt("tv");
        assertTrue(tv.isChecked());
        assertEquals("Accès à la télévision", tv.getTitle());
        tv.performClick();
        // No password typed: it is asked for.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The password field is found by walking the dialog's view tree down to its first
        // EditText.
        Screens.editText(Screens.dialog().getWindow().getDecorView()).setText("secret");
        Screens.ok();
        Wait.until(activity::isFinishing);
        assertFalse(permissions.get("tv"));

        // Reopening reads the revoked state back from the box.
        tv = openAt("tv");
        assertFalse(tv.isChecked());
        tv.performClick();
        // This time the admin password is typed into its preference before saving, and the save
        // finishes without any dialog.
        type(pref((PermissionSettingActivity.PermissionsConfigurationFragment) Screens.fragment(activity), R.string.pref_key_permissions_password), "secret");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Wait.until(activity::isFinishing);
        assertTrue(permissions.get("tv"));
    }

    @Test
    public void aWrongPasswordGrantsNothing() {
        // pvr starts off, so the click asks to grant it.
        permissions.put("pvr", false);
        CheckBoxPreference pvr = openAt("pvr");
        pvr.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Screens.editText(Screens.dialog().getWindow().getDecorView()).setText("guess");
        Screens.ok();
        // After a wrong password a new dialog appears with the error message, the screen stays
        // open, and pvr stays off on the box.
        Wait.until(() -> Screens.dialog() != null);
        assertEquals("Mot de passe administrateur incorrect", Screens.message());
        assertFalse(activity.isFinishing());
        assertFalse(permissions.get("pvr"));
    }
}
