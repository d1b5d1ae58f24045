/*
 * Shows a set of named permission flags fetched from a remote service as checkboxes, and sends the
 * edited flags back together with a salted password. On start, the activity requests the
 * permission map, wraps it in a Parcelable so it can travel in fragment arguments, and adds a
 * preference fragment that builds one checkbox per entry. On save, the activity reads the password
 * from the fragment. If it is empty, a dialog asks for one and writes it into the fragment before
 * sending. Saving and sending do nothing unless that fragment sits in the fragment container.
 */
package fr.evlevel.android.compagnon.settings

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import fr.evlevel.android.compagnon.Analytics
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.ui.PasswordPreference
import fr.evlevel.android.compagnon.utils.Utils
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.Permission
import fr.evlevel.android.fbxosapi.requestdata.RequestPermissionsData

class PermissionSettingActivity : AbstractEvlevelSettingActivity() {

    /**
     * Parcelable holder for the permission map. Its parcel layout is the entry count followed by
     * key/value pairs, and createFromParcel must read them back in exactly that order.
     */
    class PermissionsWrapper(val permissions: Map<String, Permission>) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            // The count goes first so that createFromParcel knows how many pairs follow; with two
            // entries the parcel holds 2, key, value, key, value.
            out.writeInt(permissions.size)
            for ((key, value) in permissions) {
                out.writeString(key)
                out.writeParcelable(value, flags)
            }
        }

        /**
         * Equality and hashCode both delegate to the map, so two wrappers holding equal entries
         * are equal even if the maps are different Map implementations.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PermissionsWrapper) return false
            if (permissions != other.permissions) return false
            return true
        }

        override fun hashCode(): Int {
            return permissions.hashCode()
        }

        override fun toString(): String {
            return "PermissionsWrapper(permissions=$permissions)"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PermissionsWrapper> = object : Parcelable.Creator<PermissionsWrapper> {
                @Suppress("UNCHECKED_CAST")
                override fun createFromParcel(source: Parcel): PermissionsWrapper {
                    return PermissionsWrapper(source.run {
                        val count = readInt()
                        // A LinkedHashMap keeps the pairs in the order they were written. The
                        // nullable types match what readString and readParcelable return.
                        val permissions = LinkedHashMap<String?, Permission?>(count).apply {
                            for (i in 0 until count) {
                                put(
                                    readString(),
                                    readParcelable(PermissionsWrapper::class.java.classLoader),
                                )
                            }
                        }
                        // This unchecked cast assumes every key and value was non-null when
                        // written.
                        permissions as Map<String, Permission>
                    })
                }

                override fun newArray(size: Int): Array<PermissionsWrapper?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class PermissionsConfigurationFragment : AbstractSettingFragment<PermissionsWrapper>() {

        override fun getPreferencesResource() = R.xml.permissions

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Reads the wrapper stored under "config" by newInstance.
            mSettings = arguments?.getParcelable<PermissionsWrapper>("config")
        }

        override fun configurePreferences() {
            val category = findPreference<PreferenceCategory>(getString(R.string.pref_key_permissions_category))

            // For each entry, an existing checkbox with the same key is reused. Otherwise a new
            // one is created and added, and only new checkboxes get the shared change listener.
            for ((key, value) in mSettings.permissions) {
                var preference = category?.findPreference<CheckBoxPreference>(key)
                if (preference == null) {
                    preference = CheckBoxPreference(context)
                    preference.key = key
                    category?.addPreference(preference)
                    preference.onPreferenceChangeListener = mOnPreferenceChangeListener
                }

                // Title and checked state are refreshed for both reused and new checkboxes.
                preference.title = value.desc
                preference.isChecked = value.granted
            }

            // The password field starts empty on each configuration, so savePreferences will
            // prompt for it unless the user types one. Its summary shows a fixed mask when a value
            // is set and the default text when it is cleared.
            findPreference<PasswordPreference>(getString(R.string.pref_key_permissions_password))?.let {
                it.text = null
                it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, value ->
                    if (value.toString().isEmpty()) {
                        pref.summary = getString(R.string.preference_permissions_password_summary)
                    } else {
                        pref.summary = "******"
                    }
                    true
                }
            }
        }

        /**
         * Builds the request from the current UI state rather than from mSettings, so unsaved
         * checkbox changes are included.
         */
        override fun getSettingsEditObject(): RequestPermissionsData {
            val category = findPreference<PreferenceCategory>(getString(R.string.pref_key_permissions_category))
                ?: throw Exception("Missing preference")
            val permissions = HashMap<String, Boolean>(category.preferenceCount)

            for (i in 0 until category.preferenceCount) {
                // Every child of the category is cast to CheckBoxPreference, so any other
                // preference type placed there would throw.
                val pref = category.getPreference(i) as CheckBoxPreference
                permissions[pref.key] = pref.isChecked
            }

            // This is null when the password preference is missing or holds no text. It is passed
            // to saltPassword together with two fixed strings.
            val password = findPreference<PasswordPreference>(getString(R.string.pref_key_permissions_password))?.text
            val configuration = Configuration.getInstance(context)
            return RequestPermissionsData(
                permissions,
                configuration.evlevel.saltPassword(
                    "BS>@45D7=.0&",
                    "%3]4vXy24",
                    password,
                ),
            )
        }

        /**
         * Called by the password dialog before sendPreferences, so that getSettingsEditObject then
         * sees the typed value.
         */
        fun setPassword(password: String) {
            findPreference<PasswordPreference>(getString(R.string.pref_key_permissions_password))?.let { pref ->
                pref.text = password
            }
        }

        /**
         * Returns null when the password preference cannot be found.
         */
        val password: String?
            get() = findPreference<PasswordPreference>(getString(R.string.pref_key_permissions_password))?.let { pref ->
                pref.text
            }

        companion object {

            /**
             * Puts the wrapper into the arguments bundle, where onCreate reads it back under the
             * same key.
             */
            fun newInstance(settings: PermissionsWrapper): PermissionsConfigurationFragment {
                val fragment = PermissionsConfigurationFragment()
                val args = Bundle()
                args.putParcelable("config", settings)
                fragment.arguments = args
                return fragment
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.setCurrentScreen(this@PermissionSettingActivity, Analytics.Screen.Evlevel_Settings_Permissions)
    }

    /**
     * The fragment is only added after the permissions arrive. Until then, savePreferences and
     * sendPreferences find no fragment and do nothing.
     */
    override fun startConfigurationRequest() {
        showBackgroundProgress()

        EvlevelOsService.getInstance().permissions
            .enqueue(this@PermissionSettingActivity, object : FbxCallback<Map<String, Permission>> {
                override fun onSuccess(result: Map<String, Permission>) {
                    hideBackgroundProgress()

                    // On success, the progress indicator is hidden and the fetched map is handed
                    // to a new fragment.
                    val fragment = PermissionsConfigurationFragment.newInstance(PermissionsWrapper(result))
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commit()
                }

                // On failure, no fragment is added and the error is shown with the extra flag set
                // to true.
                override fun onFailure(exception: ApiException) {
                    displayError(exception, true)
                }
            })
    }

    /**
     * Returns true whether or not anything was sent, because sending happens asynchronously
     * through the dialog or sendPreferences.
     */
    override fun savePreferences(): Boolean {
        val fragment = supportFragmentManager
            .findFragmentById(R.id.fragment_container) as? PermissionsConfigurationFragment

        if (fragment != null) {
            val password = fragment.password
            // A null or empty password opens the dialog instead of sending immediately.
            if (password.isNullOrEmpty()) {
                askPassword()
            } else {
                sendPreferences()
            }
        }
        return true
    }

    /**
     * Prompts for the password in a dialog whose field hides the typed characters. Cancel closes
     * the dialog without sending.
     */
    fun askPassword() {
        val editText = AppCompatEditText(this@PermissionSettingActivity)

        // The edit text is given a text input of the password variation, and the transformation
        // method hides the characters as they are typed.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        editText.transformationMethod = PasswordTransformationMethod.getInstance()

        AlertDialog.Builder(this@PermissionSettingActivity)
            .setMessage(R.string.preference_permissions_password_category_summary)
            .setTitle(R.string.error_require_permissions_popup_title)
            .setView(Utils.makeDialogCustomView(editText))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val password = editText.text.toString()
                // The fragment is looked up again when OK is tapped. If it is gone, the password
                // is not stored, but sendPreferences is still called and does nothing.
                val fragment = supportFragmentManager
                    .findFragmentById(R.id.fragment_container) as? PermissionsConfigurationFragment
                fragment?.setPassword(password)
                sendPreferences()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Sends the checkbox states and salted password built by the fragment. On success, the
     * activity closes.
     */
    fun sendPreferences() {
        val fragment = supportFragmentManager
            .findFragmentById(R.id.fragment_container) as? PermissionsConfigurationFragment

        if (fragment != null) {
            showProgress()
            val permissions = fragment.settingsEditObject
            EvlevelOsService.getInstance().requestPermissions(permissions)
                .enqueue(this@PermissionSettingActivity, object : FbxCallback<Void> {
                    override fun onSuccess(v: Void?) {
                        dismissProgress()
                        finish()
                    }

                    // On failure, the activity stays open, so the user can change the settings and
                    // save again.
                    override fun onFailure(exception: ApiException) {
                        dismissProgress()
                        displayError(exception)
                    }
                })
        }
    }
}
