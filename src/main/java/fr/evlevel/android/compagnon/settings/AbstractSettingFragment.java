package fr.evlevel.android.compagnon.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference screen that edits one settings object.
 *
 * Subclasses set mSettings in onCreate; the screen is filled from it (configurePreferences) once
 * its view exists, and getSettingsEditObject builds the object to save.
 */
public abstract class AbstractSettingFragment<T> extends PreferenceFragmentCompat {
    /**
     * The settings shown; null when the screen has none.
     */
    public T mSettings;

    /**
     * The host activity when it listens to changes; null otherwise. When none is set, the change
     * is accepted.
     */
    public Preference.OnPreferenceChangeListener mOnPreferenceChangeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Preference.OnPreferenceChangeListener) {
            mOnPreferenceChangeListener = (Preference.OnPreferenceChangeListener) context;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs inside super.onCreate, before the subclass has set mSettings.
        addPreferencesFromResource(getPreferencesResource());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSettings != null) {
            configurePreferences();
        }
    }

    /**
     * Fill the preferences from mSettings and set their listeners.
     */
    public abstract void configurePreferences();

    /**
     * @return the settings to save, built from the preferences
     */
    public abstract Object getSettingsEditObject();

    /**
     * @return the XML preference screen
     */
    public abstract int getPreferencesResource();
}
